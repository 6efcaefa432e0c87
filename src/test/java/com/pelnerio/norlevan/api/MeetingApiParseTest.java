/*
 * Feeds hand-written meeting records to MeetingApi.parseMeeting and checks the MCUMeeting it
 * builds. It covers the id, the status mapping, times in milliseconds, the duration cap, the
 * audio-only flag, chairman ordering and the name fallback. A record lacking participants must
 * throw JSONException. The JSON uses org.json's lenient syntax, with unquoted keys and
 * single-quoted strings.
 */
package com.pelnerio.norlevan.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The meeting record of x=740/760 replies as MeetingApi.parseMeeting reads it (HistoryManager reads pages through it). */
@RunWith(RobolectricTestRunner.class)
public class MeetingApiParseTest {
    @Test
    public void chairmanComesFirstIdsGetTheLeadingZeroAndOddValuesFallBack() throws Exception {
        MCUMeeting m = MeetingApi.parseMeeting(new JSONObject("{meeting_id:'810001', meeting_status:1, topic:'Review', start_time:1700000000,"
                + " duration:999999999, mcu_id:'m1', password:'', no_video:1, participants:["
                + "{id:'01002', name:'(NULL)', uid_type:0, role_id:0}, {id:'01003', name:'Carol', avatar:'a.png', uid_type:0, role_id:1}]}"));
        assertEquals("810001", m.getId());
        assertEquals(MCUMeeting.Status.Ongoing, m.getStatus());
        // start_time is in seconds: 1700000000 becomes 1700000000000 ms.
        assertEquals(1700000000000L, m.getDate().getTime());
        assertEquals(0L, m.getCreatedTime()); // no create_time
        // The 999999999 in the record comes back as 311040000.
        assertEquals(311040000, m.getDuration()); // capped
        // no_video:1 reads as audio only.
        assertTrue(m.getAudioOnly());
        // The chairman is the participant with role_id 1, here 01003.
        assertEquals("01003", m.getChairmanId());
        List<MCUMeetingParticipant> parts = m.getParticipants().getData();
        // Although the chairman is listed second in the JSON, it comes first in the parsed list.
        assertEquals("01003", parts.get(0).getContact().getUserId());
        assertEquals("Carol", parts.get(0).getContact().getDisplayName());
        assertEquals("01002", parts.get(1).getContact().getUserId());
        // The upper-case "(NULL)" gets the fallback too.
        assertEquals("01002", parts.get(1).getContact().getDisplayName()); // "(null)" names show the id
        // statuses other than 0, 1 and 1000 are history; a record without participants is refused
        assertEquals(MCUMeeting.Status.History, MeetingApi.parseMeeting(new JSONObject("{meeting_id:'2', meeting_status:7, topic:'', start_time:0,"
                + " duration:60, mcu_id:'', password:'', participants:[]}")).getStatus());
        try {
            // This record has the fields of a valid one but no participants key, so parsing must
            // throw; fail() catches the case where it returns.
            MeetingApi.parseMeeting(new JSONObject("{meeting_id:'3', meeting_status:0, topic:'', start_time:0, duration:60, mcu_id:'', password:''}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
