/*
 * Static helpers that talk to a meeting web service over HTTP and turn its JSON replies into app
 * objects, flags or result codes. Most requests are flat key/value parameter sets with an "x"
 * entry, built by buildParams. They are sent either through HttpUtil (postForJson,
 * requestJson(int, ...)) or through WebServiceClient at its base URL plus a path (postJson,
 * requestJson(String, ...)), and several methods pick between the two with
 * WebServiceClient.isNewWsEnabled(). A reply whose "code" is 1 counts as success, and failures
 * mostly come back as null, false or -1 rather than exceptions. parseMeeting turns one meeting
 * record into an MCUMeeting, the list methods group those records by status, and
 * getMeetingsByStatus stores the server's record total in the shared static recTotal for paging.
 */
package com.pelnerio.norlevan.api;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.feature.OAuthClient;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeeting.Status;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant.Role;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant.UserType;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.util.WebServiceClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.HttpUtil.GetBuilder;
import org.norlevan.ngn.utils.HttpUtil.PostBuilder;
import org.norlevan.ngn.utils.StringUtils2;

/**
 * Every member is static, and recTotal is the only mutable state the class keeps between calls.
 */
public class MeetingApi {
  /** 
   * Keeps the total number of meeting records reported by the last meeting list request 
   */
  public static int recTotal = 0;
    
  /**
   * Returns null when the post throws or the reply is not a JSON object.
   */
  public static JSONObject postForJson(ContentValues params) {
    // Both failure paths below end in null, so callers must null-check before reading fields.
    JSONObject json = null;
    String response = null;

    // Any exception from the post ends the call with null, not only I/O errors.
    try {
      response = HttpUtil.post(params);
    } catch (Exception ioe) {
      ioe.printStackTrace();
      return null;
    }

    // A reply that is not a JSON object is logged and leaves json null, which is what gets
    // returned.
    try {
      json = new JSONObject(response);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * The api argument is appended to WebServiceClient.getBaseUrl(), so it is a path such as
   * "/meeting/info"; unlike postForJson, a null or empty reply returns null before any parsing is
   * tried.
   */
  public static JSONObject postJson(String api, ContentValues params) {
    JSONObject json = null;
    String response = null;
    
    try{
      response = WebServiceClient.post(WebServiceClient.getBaseUrl() + api, params);
    } catch(Exception e){
      e.printStackTrace();
      return null;
    }
    if(TextUtils.isEmpty(response)){
      return null;
    }
    
    try{
      json = new JSONObject(response);
    } catch(JSONException e){
      e.printStackTrace();
      // The raw reply text is logged so a malformed server answer can be inspected.
      Log.e("api", "Exception when trying to postParameterGetJSON at parsing response = ["+response+"]");
    }
    return json;
  }
  
  /**
   * Sends the pairs from buildParams through postJson; an odd number of strings makes buildParams
   * throw, and the catch here turns that into null.
   */
  public static JSONObject requestJson(String api, int x, String... strings) {
    ContentValues values = null;
    try {
      values = buildParams(x, strings);
      return postJson(api, values);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The parser receives whatever postForJson returned, including null; an exception thrown while
   * parsing, for example from reading a field of a null object, is caught and yields null.
   */
  public static <T> T execute(ContentValues values, ResponseParser<T> parser) {
    try {
      JSONObject json = postForJson(values);
      return parser.parse(json);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Same as the path-based overload, except that it posts through HttpUtil instead of
   * WebServiceClient.
   */
  public static JSONObject requestJson(int x, String... strings) {
    JSONObject json = null;
    try {
      ContentValues values = buildParams(x, strings);
      json = postForJson(values);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Returns the field as a string only when the reply has code 1 and contains the field; a null
   * reply fails at json.has, and the catch turns that into null.
   */
  public static String getStringField(ContentValues values, String field) {
    String value = null;
    try {
      JSONObject json = postForJson(values);
      if (json.has("code") && json.getInt("code") == 1) {
        if (json.has(field)) {
          value = json.getString(field);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }

  /**
   * buildParams runs outside any try here, so an odd number of strings throws
   * InvalidParameterException to the caller.
   */
  public static String requestStringField(String field, int x, String... strings) {
    ContentValues values = buildParams(x, strings);
    return getStringField(values, field);
  }

  /**
   * Maps a reply to an int: code 1 gives 0, otherwise the "err" value; a reply with neither, no
   * reply, or a parse failure gives -1. For example {"code":0,"err":5} gives 5, and a null reply
   * gives -1 through the caught exception.
   */
  public static int getResultCode(ContentValues values) {
    Integer result = execute(values, new ResponseParser<Integer>() {

      @Override
      public Integer parse(JSONObject json) throws JSONException {
        return parseCode(json);
      }

      // Returning null when neither code 1 nor err is present lets the caller below fall back to
      // -1.
      public Integer parseCode(JSONObject json) throws JSONException {
        if (json.has("code") && json.getInt("code") == 1) {
          return Integer.valueOf(0);
        }
        if (json.has("err")) {
          return Integer.valueOf(json.getInt("err"));
        }
        return null;
      };

    });
    // A returned err of -1 cannot be told apart from the failure result.
    return result == null ? -1 : result;
  }

  /**
   * As with requestStringField, an odd number of strings throws to the caller instead of returning
   * -1.
   */
  public static int requestResultCode(int x, String... strings) {
    ContentValues values = buildParams(x, strings);
    return getResultCode(values);
  }

  /**
   * Strings are read as alternating key/value pairs after "x" is put first, and a repeated key
   * keeps its last value, which also lets a pair named "x" replace the x argument. For example
   * buildParams(3070, "user_id", "42") gives {x="3070", user_id="42"}.
   */
  public static ContentValues buildParams(int x, String... strings) {
    int stringNum = strings.length;
    // The low bit tests for an odd count: three strings give 3 & 1 = 1, so the call is rejected
    // before any value is put.
    if ((stringNum & 1) != 0) {
      throw new InvalidParameterException("Argument number must be even");
    }
    ContentValues values = new ContentValues();
    values.put("x", Integer.toString(x));
    for (int i = 0; i < stringNum; i += 2) {
      values.put(strings[i], strings[i + 1]);
    }
    return values;
  }

  /**
   * True only when the reply had code 1, which getResultCode reports as 0.
   */
  public static boolean isContactAvailable(String vmeetId) {
    if (vmeetId == null)
      return false;

    int code = requestResultCode(3070, "user_id", vmeetId, "uid_type", "0");
    return code == 0;
  }

  /**
   * Uses the same x value as isContactAvailable but sends no uid_type.
   */
  public static JSONObject getUserInfo(String vmeetId) {
    return requestJson(3070, "user_id", vmeetId);
  }

  /**
   * Asks the server for the user_id under uid_type 1 and uses it when non-empty, else keeps the
   * argument; either way a leading "0" is ensured. For example "12345" with no server value gives
   * "012345". If the server returns nothing, vmeetId must not be null, since startsWith is called
   * on it.
   */
  public static String normalizeUserId(String vmeetId) {
    String user_id = requestStringField("user_id", 3070, "user_id", vmeetId, "uid_type", "1");
    if (!StringUtils2.isEmpty(user_id)) {
      vmeetId = user_id;
    }
    if (!vmeetId.startsWith("0")) {
      vmeetId = "0" + vmeetId;
    }
    return vmeetId;
  }

  /**
   * The fields meeting_id, meeting_status, topic, start_time, duration, mcu_id, password and
   * participants are required, as are id, uid_type and role_id for each participant; a missing one
   * throws JSONException. create_time, no_video, name and avatar are optional.
   */
  public static MCUMeeting parseMeeting(JSONObject rec) throws JSONException {
    String id = rec.getString("meeting_id");
    int mstatus = rec.getInt("meeting_status");
    String topic = rec.getString("topic");
    // The server sends seconds and Date needs milliseconds, so 1000 seconds become 1,000,000 ms.
    long millis = rec.getLong("start_time") * 1000L;
    // create_time is converted the same way, and 0 stands for an absent value.
    long uidtxtlen = rec.has("create_time") ? rec.getLong("create_time") * 1000L : 0L;
    long duration_ = rec.getLong("duration");
    String mcu_id = rec.getString("mcu_id");
    String password = rec.getString("password");
    int no_video = rec.has("no_video") ? rec.getInt("no_video") : 0;
    MCUMeeting mcuMeeting = new MCUMeeting(topic, "", password);
    mcuMeeting.setDate(new Date(millis));
    mcuMeeting.setCreatedTime(uidtxtlen);
    // Because of the clamp below, the int cast only ever sees values under 311040000.
    int duration = (int) duration_;
    if (duration_ >= 311040000L) {
      duration = 311040000; // cap overly long durations
    }
    mcuMeeting.setDuration(duration);
    mcuMeeting.setId(id);
    mcuMeeting.setMcuId(mcu_id);
    mcuMeeting.setSmsNotifier(false);
    mcuMeeting.setStatus(Status.fromCode(mstatus));
    mcuMeeting.setAudioOnly(no_video == 1);
    MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();
    JSONArray names = rec.getJSONArray("participants");

    for (int i = 0; i < names.length(); ++i) {
      JSONObject name = names.getJSONObject(i);
      String pvmeetid = name.getString("id");
      // An empty name, or "null" or "(null)" in any letter case, falls back to the participant id.
      String pname = name.has("name") ? name.getString("name") : "";
      if (TextUtils.isEmpty(pname) || pname.equalsIgnoreCase("null")
          || pname.equalsIgnoreCase("(null)")) {
        pname = pvmeetid;
      }
      String avatar = name.has("avatar") ? name.getString("avatar") : "";
      int type = name.getInt("uid_type");
      int role = name.getInt("role_id");
      // The "0" prefix is added after the name fallback, so an id "123" with no name gives the
      // name "123" but the contact id "0123".
      if (!pvmeetid.startsWith("0")) {
        pvmeetid = "0" + pvmeetid;
      }
      NgnContact contact = new NgnContact(pvmeetid, pname);
      contact.setAvatarRemoteUrl(avatar);
      MCUMeetingParticipant participant = new MCUMeetingParticipant(contact);
      participant.setType(UserType.getTypeByCode(type));
      participant.setRole(Role.getRoleFromCode(role));
      // Chairman and NewChairman participants go through addParticipantTop and set chairmanId; if
      // several appear, the last one read sets chairmanId.
      if (participant.getRole() == Role.Chairman || participant.getRole() == Role.NewChairman) {
        mcuMeeting.setChairmanId(pvmeetid);
        participantList.addParticipantTop(participant);
      } else {
        participantList.addParticipant(participant);
      }
    }
    mcuMeeting.setParticipantList(participantList);
    return mcuMeeting;
  }

  /**
   * Needs a non-empty current impi. The new service asks /meeting/listbyparticipant for 10 records
   * from recFrom, and the old one sends vMeetId with a to_date 30 days back. The result is keyed
   * by status code and holds only non-empty groups, so a reply with no meetings gives an empty
   * map. A missing id, no reply, a code other than 1, or a JSON error gives null.
   */
  public static Map<Integer, List<MCUMeeting>> getMeetingsByStatus(int recFrom) {
    JSONObject json = null;
    String vmeetId = AppEngine.getInstance().getImpi();
    if (StringUtils2.isEmpty(vmeetId)) {
      return null;
    }
    try {
      if(WebServiceClient.isNewWsEnabled()){
        json = requestJson("/meeting/listbyparticipant", 740, 
            "user_id", vmeetId, 
            "also_participants", "1", 
            "status", "1", 
            "rec_from", String.valueOf(recFrom), 
            "rec_size", String.valueOf(10), 
            "page_state", "", 
            "recent_meeting", "1", 
            "participants", "1");
      } else {
        json = requestJson(
            740, "vMeetId", vmeetId, "recent_meeting", "0",
            "rec_from", String.valueOf(recFrom), "rec_size", String.valueOf(10), "to_date",
            dateBefore(30), "participants", "1");
      }
      
      if (json == null) {
        return null;
      }

      if (json.has("code") && json.getInt("code") == 1) {
        List<MCUMeeting> pending = new LinkedList<MCUMeeting>();
        List<MCUMeeting> incoming = new LinkedList<MCUMeeting>();
        List<MCUMeeting> history = new LinkedList<MCUMeeting>();
        JSONArray meetings = json.getJSONArray("meetings");
        // recTotal is set before any record is parsed, so it changes even if a later record fails;
        // a non-numeric rec_total throws NumberFormatException, which the JSONException catch
        // below does not handle.
        recTotal = Integer.parseInt(json.getString("rec_total"));

        for (int i = 0; i < meetings.length(); ++i) {
          JSONObject rec = meetings.getJSONObject(i);
          // One malformed record throws JSONException, which discards the whole page and returns
          // null.
          MCUMeeting mcuMeeting = parseMeeting(rec);

          // Ongoing meetings go to pending, Incoming ones to incoming, and every other status to
          // history.
          switch (mcuMeeting.getStatus()) {
            case Ongoing:
              pending.add(mcuMeeting);
              break;

            case Incoming:
              incoming.add(mcuMeeting);
              break;

            default:
              history.add(mcuMeeting);
              break;
          }

        }

        // A TreeMap keeps the groups in ascending order of their numeric status codes.
        Map<Integer, List<MCUMeeting>> allMeetings =
            new TreeMap<Integer, List<MCUMeeting>>();
        if (incoming.size() > 0) {
          // Incoming and ongoing meetings are sorted earliest first.
          Collections.sort(incoming, new Comparator<MCUMeeting>() {

            @Override
            public int compare(MCUMeeting lhs, MCUMeeting rhs) {
              return lhs.getDate().compareTo(rhs.getDate());
            }

          });
          allMeetings.put(Status.Incoming.getCode(), incoming);
        }
        if (pending.size() > 0) {
          Collections.sort(pending, new Comparator<MCUMeeting>() {

            @Override
            public int compare(MCUMeeting lhs, MCUMeeting rhs) {
              return lhs.getDate().compareTo(rhs.getDate());
            }

          });
          allMeetings.put(Status.Ongoing.getCode(), pending);
        }
        if (history.size() > 0) {
          // History is sorted the other way, newest first, by swapping the comparator's operands.
          Collections.sort(history, new Comparator<MCUMeeting>() {

            @Override
            public int compare(MCUMeeting lhs, MCUMeeting rhs) {
              return rhs.getDate().compareTo(lhs.getDate());
            }

          });
          allMeetings.put(Status.History.getCode(), history);
        }
        return allMeetings;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Always uses the old HttpUtil request with only vMeetId and recent_meeting=1, whatever
   * isNewWsEnabled says; it keeps only Ongoing and Incoming meetings and does not touch recTotal.
   */
  public static Map<Integer, List<MCUMeeting>> getIncomingOngoing(int recFrom) {
    JSONObject json = null;
    String vmeetId = AppEngine.getInstance().getImpi();
    if (StringUtils2.isEmpty(vmeetId)) {
      return null;
    }
    try {
      json =
          requestJson(740, "vMeetId", vmeetId, "recent_meeting", "1"
              );
      if (json == null) {
        return null;
      }

      if (json.has("code") && json.getInt("code") == 1) {
        List<MCUMeeting> pending = new LinkedList<MCUMeeting>();
        List<MCUMeeting> incoming = new LinkedList<MCUMeeting>();
        JSONArray meetings = json.getJSONArray("meetings");

        for (int i = 0; i < meetings.length(); ++i) {
          JSONObject rec = meetings.getJSONObject(i);
          MCUMeeting mcuMeeting = parseMeeting(rec);

          switch (mcuMeeting.getStatus()) {
            case Ongoing:
              pending.add(mcuMeeting);
              break;

            case Incoming:
              incoming.add(mcuMeeting);
              break;

            // Meetings with any other status are dropped.
            default:
              break;
          }

        }

        Map<Integer, List<MCUMeeting>> allMeetings =
            new TreeMap<Integer, List<MCUMeeting>>();
        if (incoming.size() > 0) {
          Collections.sort(incoming, new Comparator<MCUMeeting>() {

            @Override
            public int compare(MCUMeeting lhs, MCUMeeting rhs) {
              return lhs.getDate().compareTo(rhs.getDate());
            }

          });
          allMeetings.put(Status.Incoming.getCode(), incoming);
        }
        if (pending.size() > 0) {
          Collections.sort(pending, new Comparator<MCUMeeting>() {

            @Override
            public int compare(MCUMeeting lhs, MCUMeeting rhs) {
              return lhs.getDate().compareTo(rhs.getDate());
            }

          });
          allMeetings.put(Status.Ongoing.getCode(), pending);
        }
        return allMeetings;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Returns the raw reply rather than parsed meetings, and only when its code is 1: ended
   * meetings, 30 per page from recFrom, up to 30 days back.
   */
  public static JSONObject getHistoryJson(int recFrom) {
    JSONObject json = null;
    String vmeetId = AppEngine.getInstance().getImpi();
    if (StringUtils2.isEmpty(vmeetId)) {
      return null;
    }
    try {
      json =
          requestJson(740, "vMeetId", vmeetId, "ended_meeting", "1",
              "rec_from", String.valueOf(recFrom), "rec_size", String.valueOf(30), "to_date",
              dateBefore(30), "participants", "1");

      if (json == null) {
        return null;
      }

      if (json.has("code") && json.getInt("code") == 1) {
        return json;

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Counts back in the device's default time zone; Locale.US keeps the digits in the yyyy-MM-dd
   * text ASCII whatever the device locale is.
   */
  private static String dateBefore(int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, -1 * days);
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    return formatter.format(calendar.getTime());
  }

  /**
   * Synchronized on the class, so concurrent getMeeting calls run one at a time; the new service
   * is asked at /meeting/info and the old one through HttpUtil, both with x 760.
   */
  public static synchronized MCUMeeting getMeeting(String meetingId) {
    JSONObject json = null;

    try {
      if(WebServiceClient.isNewWsEnabled()){
        json = requestJson("/meeting/info", 760, 
            "meeting_id", meetingId,
            "also_participants", "1");
      } else {
        json = requestJson(760, "meeting_id", meetingId);
      }

      if (json == null) {
        return null;
      }

      if (json.has("code") && json.getInt("code") == 1) {
        // The meeting record sits under "meeting" and goes through the same parser as the list
        // calls.
        JSONObject rec = json.getJSONObject("meeting");
        return parseMeeting(rec);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Mutates the argument: the chairman becomes the current impi and, when the participant string
   * is built here, every listed participant's role is set to Normal. Returns the parsed reply, or
   * null when posting or parsing fails.
   */
  public static JSONObject saveMeeting(MCUMeeting meeting, boolean isUpdate) {
    meeting.setChairmanId(AppEngine.getInstance().getImpi());

    String participantsStr = meeting.getPartiesSequence();
    String valuesParticipants = "";

    // Only when getPartiesSequence is empty are the two lists built here. Two participants with
    // ids "01" and "02" give "01,r,02,r", where r is Normal's role id, and "01,7,02,7". A pre-set
    // sequence leaves valuesParticipants empty.
    if (TextUtils.isEmpty(participantsStr)) {
      participantsStr = "";
      List<MCUMeetingParticipant> data =
          new ArrayList<MCUMeetingParticipant>(meeting.getParticipants().getData());
      String myVMeetId = ProfileManager.getInstance().getContact().getUserId();
      for (MCUMeetingParticipant p : data) {
        // Self is matched on getUserId while the lists use getVMeetId.
        if (p.getContact().getUserId().equalsIgnoreCase(myVMeetId)) {
          continue;
        }
        p.setRole(Role.Normal);
        participantsStr += "," + p.getContact().getVMeetId() + "," + p.getRole().getRoleId();
        valuesParticipants += "," + p.getContact().getVMeetId() + ",7";
      }
      // Each entry was added with a leading comma, so the first character is dropped.
      if (!TextUtils.isEmpty(participantsStr)) {
        participantsStr = participantsStr.substring(1);
      }
      if (!TextUtils.isEmpty(valuesParticipants)) {
        valuesParticipants = valuesParticipants.substring(1);
      }
    }

    String topic = meeting.getTitle();
    // A blank or whitespace-only title is replaced by the default topic built from the profile
    // name.
    if (TextUtils.isEmpty(topic) || topic.trim().equals("")) {
      AccountInfo info = ProfileManager.getInstance().getProfile();
      topic = McuUtils.getDefaultTopic(AppConfig.getAppContext(), info.getName(), false);
    }

    if(WebServiceClient.isNewWsEnabled()){
      Bundle params = new Bundle();
      // x is "191" or "190" depending on EsfpProject.isNewVersion(); the same choice is repeated
      // in the old path and in cancel and delete.
      params.putString("x", EsfpProject.isNewVersion() ? "191" : "190");
      // act names the URL path, so a force_create request is still posted to "/meeting/create".
      String act = "update";  // for method
      if(!isUpdate){
        act = "create";
        if (EsfpProject.isForceCreate()) {
          params.putString("act", "force_create");
        } else {
          params.putString("act", "create");
        }
      } else {
        params.putString("act", "update");
        params.putString("meeting_id", meeting.getId());
      }
      
      params.putString("user_id", meeting.getChairmanId());
      params.putString("user_secret", ProfileManager.getInstance().getUserSecret());
      params.putString("topic", topic);
      params.putString("password", meeting.getPassword());
      params.putString("description", meeting.getDescription());
      params.putString("duration", String.valueOf(meeting.getDuration()));
      // Date.getTimezoneOffset gives minutes behind UTC, so multiplying by -60 gives seconds
      // ahead: a zone two hours ahead gives -120, which becomes 7200.
      params.putString("timezone", String.valueOf(meeting.getDate().getTimezoneOffset() * -60));
      // start_now is 1 only for a meeting whose status is Ongoing.
      params.putString("start_now", String.valueOf(meeting.getStatus() == Status.Ongoing ? 1 : 0));
      params.putString("start_time", McuUtils.formatDateTime(meeting.getDate()));
      params.putString("vmeetid_list", participantsStr);
      params.putString("quit_on_chairman_left", "1");
      // meeting_mode is "1" only when the topic text contains "111".
      params.putString("meeting_mode", topic.contains("111")?"1":"0");
      params.putString("participant_ids", valuesParticipants);
      
      try {
        return postJson("/meeting/"+ act, bundleToValues(params));
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }            
    } else {
      // The old path sends chairman_vmeetid only on create, skips an empty password or
      // description, and sends no participant_ids.
      PostBuilder params = new PostBuilder();
      if (!isUpdate) {
        if (EsfpProject.isForceCreate()) {
          params.addParam("x", EsfpProject.isNewVersion() ? "191" : "190").addParam("act",
              "force_create");
        } else {
          params.addParam("x", EsfpProject.isNewVersion() ? "191" : "190").addParam("act", "create");
        }
        params.addParam("chairman_vmeetid", meeting.getChairmanId());
      } else {
        params.addParam("x", EsfpProject.isNewVersion() ? "191" : "190").addParam("act", "update").
            addParam("meeting_id", meeting.getId());
      }
      params.addParam("topic", topic);

      if (!TextUtils.isEmpty(meeting.getPassword())) {
        params.addParam("password", meeting.getPassword());
      }

      if (!TextUtils.isEmpty(meeting.getDescription())) {
        params.addParam("description", meeting.getDescription());
      }

      params.addParam("duration", String.valueOf(meeting.getDuration()))
          .addParam("timezone", String.valueOf(meeting.getDate().getTimezoneOffset() * -60))
          .addParam("start_now", String.valueOf(meeting.getStatus() == Status.Ongoing ? 1 : 0))
          .addParam("start_time", McuUtils.formatDateTime(meeting.getDate()))
          .addParam("vmeetid_list", participantsStr).addParam("quit_on_chairman_left", "1");

      try {
        String s = HttpUtil.post(params);
        // An empty reply falls through to the null at the end; a reply that fails to parse is
        // caught the same way.
        if (!TextUtils.isEmpty(s)){
          return new JSONObject(s);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }    
    }
    return null;
  }

  /**
   * Returns mcu_id only from a reply with code 1, else null.
   */
  public static String getMcuId(String meetingId) {
    return requestStringField("mcu_id", 750, "meeting_id", meetingId, "user_id",
        AppEngine.getInstance().getImpi());
  }
  
  /**
   * Every value in the bundles built here is put with putString, so getString returns each one as
   * it was set.
   */
  public static ContentValues bundleToValues(Bundle bundle){
    ContentValues values = new ContentValues();
    Set<String> keys = bundle.keySet();
    if(keys != null && !keys.isEmpty()){
      for(String key : keys){
        values.put(key, bundle.getString(key));
      }
    }
    return values;
  }

  /**
   * True only when the reply has code 1. The new service gets /meeting/cancel with x 760, and the
   * old one a post with act=cancel.
   */
  public static boolean cancelMeeting(String meetingId) {
    String userId = AppEngine.getInstance().getImpi();
    String secret = ProfileManager.getInstance().getUserSecret();
    JSONObject json = null;
    
    if(WebServiceClient.isNewWsEnabled()){
      json = requestJson("/meeting/cancel", 760, 
          "user_id", userId,
          "user_secret", secret,
          "meeting_id", meetingId);
    } else {
      PostBuilder params = new PostBuilder();
      params.addParam("x", EsfpProject.isNewVersion() ? "191" : "190").addParam("act", "cancel")
          .addParam("user_id", userId)
          .addParam("user_secret", secret)
          .addParam("meeting_id", meetingId);
      try {
        String s = HttpUtil.post(params);
        if (!TextUtils.isEmpty(s)){
          json = new JSONObject(s);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    // A non-numeric code or any other read failure gives false.
    try {
      if (json != null) {
        if (json.has("code")) {
          int code = json.getInt("code");
          return code==1;
        }
      }
    } catch (Exception e) {
      return false;
    }
    
    return false;
  }

  /**
   * Always uses the old HttpUtil post with act=delete, whatever isNewWsEnabled says; an empty
   * reply, a missing code or any exception gives false.
   */
  public static boolean deleteMeeting(String meetingId) {
    String userId = AppEngine.getInstance().getImpi();
    String secret = ProfileManager.getInstance().getUserSecret();
    PostBuilder params = new PostBuilder();
    params.addParam("x", EsfpProject.isNewVersion() ? "191" : "190").addParam("act", "delete").addParam("user_id", userId).addParam("user_secret", secret)
        .addParam("meeting_id", meetingId);
    JSONObject json = null;
    try {
      String s = HttpUtil.post(params);
      if (!TextUtils.isEmpty(s)) {
        json = new JSONObject(s);
      } else {
        return false;
      }
      if (json != null) {
        if (json.has("code")) {
          int code = json.getInt("code");
          return code == 1;
        }
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  public static boolean inviteParticipants(String meetingId, ArrayList<String> contacts,
      String msisdn) {
    String inviterId = ProfileManager.getInstance().getProfile().getUserId();
    String userSecret = ProfileManager.getInstance().getUserSecret();
    // Each contact becomes an "id,0" pair joined by commas, so ["a","b"] gives "a,0,b,0" and an
    // empty list gives "".
    StringBuilder contactSb = new StringBuilder();
    for (int n = 0; n < contacts.size(); ++n) {
      if (n == contacts.size() - 1) {
        contactSb.append(contacts.get(n)).append(",0");
      } else {
        contactSb.append(contacts.get(n)).append(",0,");
      }
    }
    
    JSONObject json = null;
    if(WebServiceClient.isNewWsEnabled()){
      Bundle params = new Bundle();
      params.putString("x", "780");
      params.putString("user_id", inviterId);
      params.putString("uid_type", "0");
      params.putString("meeting_id", meetingId);
      params.putString("user_secret", userSecret);
      // The new path sends participant_ids even when a phone number is invited.
      params.putString("participant_ids", contactSb.toString());
      if(!TextUtils.isEmpty(msisdn)){
        // Strips '*', '+', '-', spaces and parentheses, then prefixes "sip:", so "+12 (34) 56-78"
        // becomes "sip:12345678"; invitee fields are sent only when there is no number.
        params.putString("invited_mobilephone", ("sip:" + msisdn.replace("*", "").replace("+", "")
              .replace("-", "").replace(" ", "").replace("(", "").replace(")", "")));
      } else {
        params.putString("invitee", contactSb.toString());
        params.putString("invitee_type", "0");
      }
      try {
        json = postJson("/meeting/invite",bundleToValues(params));
      } catch (Exception e) {
        e.printStackTrace();
      }      
    }else{
      // The old path sends a GET through HttpUtil.fetch; an unparsable result is caught and leaves
      // json null, giving false.
      GetBuilder params = new GetBuilder();
      params.addParam("x", "780").addParam("meeting_id", meetingId).addParam("user_id", inviterId)
              .addParam("uid_type", "0").addParam("user_secret", userSecret);
      if (!TextUtils.isEmpty(msisdn)) {
        params.addParam("invited_mobilephone", ("sip:" + msisdn.replace("*", "").replace("+", "").replace("-", "").replace(" ", "").replace("(", "").replace(")", "")));
      } else {
        params.addParam("invitee", contactSb.toString());
        params.addParam("invitee_type", "0");
      }
      try{
        String s = HttpUtil.fetch(params);
        json = new JSONObject(s);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    try {
      if (json != null) {
        if (json.has("code")) {
          int code = json.getInt("code");
          return code==1;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return false;
    }
    return false;
  }

  /**
   * Expects str to contain value=" followed later by a closing quote, and splits the quoted text
   * on commas: 'a value="x,y"' gives ["x","y"]. Without a closing quote, substring throws
   * StringIndexOutOfBoundsException.
   */
  public static String[] extractValues(String str) {
    int vstart = str.indexOf("value=\"");
    String vstr = str.substring(vstart + 7);
    int vend = vstr.indexOf("\"");
    String valstr = vstr.substring(0, vend);
    String[] vals = valstr.split(",");

    return vals;
  }

  /**
   * filter_no_email is always 1; an empty reply or any exception, including a parse failure, gives
   * null.
   */
  public static JSONObject searchContacts(int from, int n_return, String keyword) {
    JSONObject json = null;
    PostBuilder params = new PostBuilder();
    params.addParam("x", "120").addParam("from", String.valueOf(from))
        .addParam("n_return", String.valueOf(n_return)).addParam("search", keyword)
        .addParam("filter_no_email", String.valueOf(1));

    String jsonText = null;

    try {
      jsonText = HttpUtil.post(params);
      if (TextUtils.isEmpty(jsonText)) {
        return null;
      }

      json = new JSONObject(jsonText);

    } catch (Exception e) {
      return null;
    }

    return json;
  }

  /**
   * Posts to the /account/reg.php path with x "verification", sending the language under the key
   * "Lang"; an empty reply gives null and a failure is caught.
   */
  public static JSONObject registerByEmail(String uid, String pwd, String fname, String lname,
      String lang) {
    PostBuilder params = new PostBuilder("/account/reg.php?");
    params.addParam("x", "verification")
        .addParam("email", uid).addParam("password", pwd).addParam("first_name", fname)
        .addParam("last_name", lname).addParam("Lang", lang);

    JSONObject json = null;

    try {
      String s = HttpUtil.post(params);
      if (TextUtils.isEmpty(s)) {
        return null;
      }

      json = new JSONObject(s);

    } catch (Exception e) {
      e.printStackTrace();
    }

    return json;
  }

  /**
   * Returns the server's code as-is, or -1 for an empty reply, a missing code or any exception.
   */
  public static int resetPassword(String uid) {
    PostBuilder params = new PostBuilder("/account/pwd.php?");
    params.addParam("x", "SFC").addParam("uid",
        uid);
    JSONObject json = null;
    try {
      String s = HttpUtil.post(params);
      if (TextUtils.isEmpty(s)) {
        return -1;
      }
      json = new JSONObject(s);

      if (json != null && json.has("code")) {
        return json.getInt("code");
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return -1;
  }

  /**
   * Three modes: with pwd, x 180 sends verify_code and password; with only vcode, x 170 sends
   * check_code; with neither, x 170 sends just user_id. Code 1 gives 1, otherwise err when
   * present, otherwise -1, and every exception is swallowed into -1.
   */
  public static int verifyCode(String uid, String vcode, String pwd) {
    JSONObject json = null;
    PostBuilder params = new PostBuilder();
    String x = "170";
    params.addParam("user_id", uid);
    if (pwd != null) {
      params.addParam("verify_code", vcode).addParam("password", pwd);
      x = "180";
    } else if (vcode != null) {
      params.addParam("check_code", vcode);
    }
    params.addParam("x", x);
    try {
      String s = HttpUtil.post(params);
      json = new JSONObject(s);
      if (json != null && json.has("code")) {
        int code = json.getInt("code");
        if (code == 1) {
          return 1;
        }

        if (json.has("err")) {
          return json.getInt("err");
        }
      }
    } catch (Exception e) {
    }
    return -1;
  }

  /**
   * The OAuth server comes from config with "" as default, and the result is the reply's "c"
   * value, or -1 when absent or unreadable.
   */
  public static int requestSmsCode(String uid) {
    OAuthClient auth = new OAuthClient();
    String api = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
    String oauthUrl = auth.buildOAuthUrl(api);
    JSONObject json = auth.sendUserCheck(oauthUrl, uid);
    if (json != null && json.has("c")) {
      try {
        return json.getInt("c");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return -1;
  }

  /**
   * Makes no network call: after a one-second sleep it builds a reply locally with c set to 0 and
   * fixed extra fields.
   */
  public static JSONObject requestGuestAccount() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    JSONObject json = new JSONObject();
    try {
      json.put("c", 0);

      JSONObject extra = new JSONObject();
      extra.put("token", "123456");
      extra.put("vmeet_id", "0104625");
      extra.put("sip_svr", "sip.server.example");
      json.put("extra", extra);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Returns the OAuth client's reply unchanged, so a null from requestApi reaches the caller.
   */
  public static JSONObject loginWithSmsCode(String uid, String pwd) {
    OAuthClient auth = new OAuthClient();
    String api = AppEngine.getDefaultConfigService().getStringOrDefault("OAUTH_SERVER", "");
    String oauthUrl = auth.buildOAuthUrl(api);
    return auth.requestApi(oauthUrl, uid, pwd);
  }

  /**
   * The pass code is sent by SMS like the login code.
   */
  public static int requestPassCode(String phoneNumber) {
    return requestSmsCode(phoneNumber);
  }

  /**
   * The pass code is checked like a login code; the reply carries c and extra.
   */
  public static JSONObject verifyPassCode(String phoneNumber, String passCode) {
    return loginWithSmsCode(phoneNumber, passCode);
  }

  /**
   * Sets the new password with the verified code; 0 on success, else the server's error or -1.
   */
  public static int changePassword(String phoneNumber, String passCode, String newPassword) {
    // verifyCode reports success as 1, which is mapped to 0 here; a null newPassword sends
    // verifyCode down its x 170 check path instead.
    int result = verifyCode(phoneNumber, passCode, newPassword);
    return result == 1 ? 0 : result;
  }

  public static String buildRegistrationUrl(String email) {
    String url = null;
    String uid = email;
    try {
      // If encoding fails the raw email is used as uid.
      uid = URLEncoder.encode(email, "utf-8");
    } catch (Exception ignore) {
    }
    GetBuilder builder = new GetBuilder("/account/reg.php?");
    builder.addParam("x", "SFC").addParam("uid", uid)
        .addParam("h", StringUtils2.md5("YOUR_REGISTRATION_SALT" + email));
    url = builder.build();
    return url;
  }

  public static JSONObject fetchVersionInfo(String pkg, String major, String minor, String build,
      String lang) {

    try {
      // Each value keeps its original text if encoding fails, before everything goes through
      // requestJson with x 3300.
      pkg = URLEncoder.encode(pkg, "UTF-8");
    } catch (UnsupportedEncodingException ignore) {}

    try {
      lang = URLEncoder.encode(lang, "UTF-8");
    } catch (UnsupportedEncodingException ignore) {}

    return requestJson(3300, "name", pkg, "ver_major", major, "ver_minor", minor,
        "ver_build", build, "lang", lang);
  }

  /**
   * execute hands parse whatever postForJson returned, which may be null, and treats a thrown
   * exception as a null result.
   */
  public interface ResponseParser<T> {
    public T parse(JSONObject json) throws JSONException;
  }
}
