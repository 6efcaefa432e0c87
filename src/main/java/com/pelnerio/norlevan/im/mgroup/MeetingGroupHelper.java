/*
 * Converts meeting groups between server vCard fields, MCU meetings and the group model, and
 * decides whether a stored group is still usable. It also computes member and name changes between
 * two versions of a group, and sends bookmark IQs that set room priorities. fromVCard and toVCard
 * are near-inverses: fields written by toVCard are read back by fromVCard, with defaults for an
 * empty status and for an unreadable creation time. isIncomplete, isDeleted and isNotMember
 * combine into isInvalid. Every method is static, and the only shared state is the constant
 * deleteStatus.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.norlevan.ngn.model.NgnMeetingGroup;

public class MeetingGroupHelper {

    /**
     * A second deleted spelling that isDeleted accepts besides "deleted". It is compared with the
     * lowercased status, so it must stay lowercase.
     */
    private static String deleteStatus = "delete";

    /**
     * Returns null unless the creator, members and group_name fields are all present. The other
     * fields get defaults or may stay unset.
     */
    public static NgnMeetingGroup fromVCard(VCard card) {
        if (card.getField("creator") == null
                || card.getField("members") == null
                || card.getField("group_name") == null) {
            return null;
        }
        NgnMeetingGroup group = new NgnMeetingGroup(card.getJabberId());
        group.setAvatar(card.getField("avatar"));
        try {
            String createdTime = card.getField("created_time");
            // A ten-digit value is read as seconds and padded to milliseconds, for example
            // "1234567890" becomes 1234567890000.
            if (createdTime.length() == 10) {
                createdTime += "000";
            }
            group.setCreatedTime(Long.parseLong(createdTime));
        } catch (Exception e) {
            group.setCreatedTime(System.currentTimeMillis());
        }
		group.setCreatorId(card.getField("creator"));
        group.setMembers(card.getField("members"));
        group.setName(card.getField("group_name"));
        String status = card.getField("status");
        if (TextUtils.isEmpty(status)) {
            status = "created_ok";
        } else if (status.equals("deleteed")) {  //handles a previously misspelled status
            status = "deleted";
        }
        group.setStatus(status);
        // A non-empty users field overrides the members value set above.
        if (!TextUtils.isEmpty(card.getField("users"))) {
            group.setMembers(card.getField("users"));
        }
        return group;
    }

    /**
     * Builds a set-type vCard IQ whose creator is converted to a user JID. status is written only
     * when non-empty, so fromVCard would then default it to created_ok.
     */
    public static VCard toVCard(NgnMeetingGroup group) {
        VCard card = new VCard();
        card.setType(IQ.Type.set);
        card.setJabberId(group.getId());
        card.setField("avatar", group.getAvatar());
        card.setField("created_time", String.valueOf(group.getCreatedTime()));
        card.setField("creator", ChatUtils.toUserJid(group.getCreatorId()));
        card.setField("members", group.getMembers());
        card.setField("group_name", group.getName());
        if (!TextUtils.isEmpty(group.getStatus())) {
            card.setField("status", group.getStatus());
        }
        return card;
    }

    public static NgnMeetingGroup fromMeeting(MCUMeeting meeting) {
        // The group id is the meeting id in group JID form. MeetingGroupManager later replaces it
        // with the real chat id.
        NgnMeetingGroup mgroup = new NgnMeetingGroup(ChatUtils.toGroupJid(meeting.getId()));
        mgroup.setCreatedTime(meeting.getCreatedTime());
        List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
        String members = "";
        // Each participant appends ",jid", so the leading comma is dropped by substring(1). Two
        // participants a and b give ",a,b" and then "a,b".
        for (MCUMeetingParticipant participant : participants) {
            members += "," + ChatUtils.toUserJid(participant.getContact().getUserId());
        }
        mgroup.setMembers(members.substring(1));
        mgroup.setCreatorId(meeting.getChairmanId());
        mgroup.setName(meeting.getMeetingGroupName());
        return mgroup;
    }

    /**
     * The comparison ignores case. A null or empty status counts as not deleted.
     */
    public static boolean isDeleted(NgnMeetingGroup group) {
        String status = group.getStatus();
        if (TextUtils.isEmpty(status)) {
            return false;
        }
        status = status.toLowerCase();
        if (status.equals("deleted") || status.equals(deleteStatus)) {
            return true;
        }
        return false;
    }

    /**
     * Exact match against each comma-separated entry, accepting either the bare id or its user JID form.
     */
    public static boolean isNotMember(NgnMeetingGroup group) {
        String myId = AppEngine.getInstance().getImpi();
        String myJId = ChatUtils.toUserJid(myId);
        String memberList = group.getMembers();
        // Entries are trimmed, so a stored list "x, me" still matches the own id "me".
        for (String member : memberList.split(",")) {
            String entry = member.trim();
            if (entry.equals(myId) || entry.equals(myJId)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIncomplete(NgnMeetingGroup group) {
        return TextUtils.isEmpty(group.getId()) || TextUtils.isEmpty(group.getName())
                || TextUtils.isEmpty(group.getCreatorId())
                || TextUtils.isEmpty(group.getMembers()) || TextUtils.isEmpty(String.valueOf(group.getCreatedTime()))
                || TextUtils.isEmpty(group.getStatus());
    }

    /**
     * isIncomplete runs first, so isNotMember only splits a member list that is not empty.
     */
    public static boolean isInvalid(NgnMeetingGroup group) {
        return isIncomplete(group) || isDeleted(group) || isNotMember(group);
    }

    /**
     * Both branches send priority 0 for every group in memberOf. In the manual case activeGroup is
     * sent last with its own priority, so it ends non-zero even when it is also in memberOf.
     */
    public static void sendPriorityUpdates(boolean manual, NgnMeetingGroup activeGroup, List<NgnMeetingGroup> memberOf) {
        if (manual) {
            for (NgnMeetingGroup mgroup : memberOf) {  //reset priorities in xmpp server
                sendGroupIQ(mgroup, false);
            }
            sendGroupIQ(activeGroup, true);
        } else {
            for (NgnMeetingGroup mgroup : memberOf) {  //reset priorities in xmpp server
                sendGroupIQ(mgroup, false);
            }
        }
    }

    /**
     * The first stored group with the same name (ignoring case) and the same member count decides
     * the result by comparing participant and member keys. Later groups are not checked.
     */
    public static boolean matchesExistingGroup(MCUMeeting meeting) {
        List<NgnMeetingGroup> mgroups =  AppEngine.getInstance().getHistoryService().getMeetingGroups();
        for (int i = 0, size = mgroups.size(); i < size; i++) {
            NgnMeetingGroup mgroup = mgroups.get(i);
            if (meeting.getMeetingGroupName().equalsIgnoreCase(mgroup.getName()) && meeting.getParticipants().size() == mgroup.getListMembers().size()) {
                return meeting.getParticipants().getKeyFromParticipantIds().equalsIgnoreCase(mgroup.getKeyFromMemberIds());
            }
        }
        return false;
    }

    //------------------------- private

    private static void sendGroupIQ(NgnMeetingGroup mgroup, boolean active) {
        // The IQ is addressed to the user's own JID. An inactive room gets priority "0", and an
        // active room gets the group's priority.
        BookmarkSetIQ iq = new BookmarkSetIQ();
        iq.setTo(ChatUtils.toUserJid(AppEngine.getInstance().getImpi()));
        iq.setConference(ChatUtils.toGroupJid(mgroup.getId()), active ? String.valueOf(mgroup.getPriority()) : "0");
        Log.e("bm", "SEND IQ: " + mgroup.getId() + ", priority = " + (active ?  String.valueOf(mgroup.getPriority()): "0"));
        IMService.sendPacket(iq);
    }

    public static boolean isNameChanged(NgnMeetingGroup oldGroup, NgnMeetingGroup newGroup) {
        return !oldGroup.getName().equals(newGroup.getName());
    }

    /**
     * A key appears only for a change, so an empty map means nothing changed. For old "a,b" and
     * new "b,c" the result is removed_members "a" and added_members "c".
     */
    public static Map<String, String> diffGroups(NgnMeetingGroup oldGroup, NgnMeetingGroup newGroup) {
        Map<String, String> info = new HashMap<>();
        if (MeetingGroupHelper.isNameChanged(oldGroup, newGroup)) {
            info.put("changed_title", newGroup.getName());
        }

        // Entries are compared exactly, without the trimming that isNotMember applies.
        String[] newList = newGroup.getMembers().split(",");
        String[] oldList = oldGroup.getMembers().split(",");
        List<String> removedList = missingFrom(oldList, newList); //(list = old - new)
        List<String> addedList = missingFrom(newList, oldList); //(list = new - old)

        if (removedList.size() > 0) {  //removed
            info.put("removed_members", joinMembers(removedList));
        }
        if (addedList.size() > 0) { //added
            info.put("added_members", joinMembers(addedList));
        }

        return info;
    }

    /** Returns the entries of a that are not in b */
    private static List<String> missingFrom(String[] a, String[] b) {
        // A nested linear scan that keeps a's order and keeps each duplicate of a that has no
        // match in b.
        List<String> diff = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            boolean unique = true;
            for (int j = 0; j < b.length; j++) {
                if (a[i].equals(b[j])) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                diff.add(a[i]);
            }
        }
        return diff;
    }

    private static String joinMembers(List<String> list) {
        return TextUtils.join(",", list);
    }

    /**
     * Returns the string unchanged if the SIP domain appears anywhere in it. Otherwise each
     * comma-separated entry becomes a user JID, so "a,b" becomes toUserJid(a),toUserJid(b).
     */
    public static String normalizeMembers(String memberList) {
        if (memberList.contains(ChatEngine.getSipDomain())) {
            return memberList;
        }
        if (!memberList.contains(",")) {
            memberList = ChatUtils.toUserJid(memberList);
        } else {
            String[] array = memberList.split(",");
            for (int i = 0; i < array.length; i++) {
                String imps = array[i];
                array[i] = ChatUtils.toUserJid(imps);
            }
            memberList = TextUtils.join(",", array);
        }
        return memberList;
    }
}
