package com.pelnerio.norlevan.messaging.Utils;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.FileLogger;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.PushConfig;
import com.pelnerio.norlevan.service.remote.UploadManager;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.StringParts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.DebugLog;

public class ChatUtils {
    /**
     * Filled by putChatTarget and read by getChatTarget and hasChatTarget; a later put for the
     * same recipient replaces the earlier manager.
     */
    private static HashMap<String, UploadManager> chatTargets= new HashMap<>();
    /**
     * Outstanding schedule requests keyed by stanza id; an entry lives from putScheduleMessage
     * until a message with the same stanza id reaches onScheduleSent.
     */
    private static Map<String, ScheduleMessage> pendingSchedules = new TreeMap<>();

    /**
     * Appends the SIP domain unless the id already ends with it, so applying it twice gives the
     * same result; a null or empty id gives an empty string.
     */
    public static String toUserJid( String sipId ) {
        if( TextUtils.isEmpty(sipId) ) {
            return "";
        }
        if( !sipId.endsWith(ChatEngine.getSipDomain()) ) {
            return sipId + ChatEngine.getSipDomain();
        }
        return sipId;
    }

    /**
     * Same rule as toUserJid, but with the conference domain.
     */
    public static String toGroupJid( String chatJid ) {
        if( TextUtils.isEmpty(chatJid) ) {
            return "";
        }
        if( !chatJid.endsWith(ChatEngine.getConferenceDomain()) ) {
            return chatJid + ChatEngine.getConferenceDomain();
        }
        return chatJid;
    }

    /**
     * Reduces any id to its user part. Room ids keep what follows the first slash, so
     * room@conf/alice gives alice, and a room id with no slash comes back whole because indexOf
     * returns -1. PTT addresses lose their domain; other ids are cut at the first occurrence of
     * the SIP domain, wherever it sits in the string.
     */
    public static String getBareId( String uid ) {
        if( TextUtils.isEmpty(uid) ) {
            return "";
        }
        // If it's a room, then we strip off the stuff before /
        if( ChatEngine.isConferenceId(uid) ) {
            int start = uid.indexOf("/");
            return uid.substring(start + 1);
        } else if(isPttAddress(uid)){
            return StringParts.stripDomain(uid);
        } 

        int end = uid.indexOf(ChatEngine.getSipDomain());
        if( end >= 0 ) {
            return uid.substring(0, end);
        }
        return uid;
    }

    /**
     * Plain substring test, so the marker counts anywhere in the address.
     */
    public static boolean isPttAddress(String address){
        return address.contains("@ptt");
    }

    /**
     * True only when the bare form of uid equals the push node from PushConfig.
     */
    public static boolean isCurrentUser( String uid ) {
        String notPushUser = getBareId(uid);
        String imPush = PushConfig.getPushNode();
        if( notPushUser.equals(imPush) ) {
            return true;
        }

        return false;
    }

    /**
     * Ids without @ and empty ids come back as given.
     */
    public static String toDisplayName(String imId){
        if(!TextUtils.isEmpty(imId) && imId.contains("@") ){
            return StringParts.stripDomain(imId);
        }

        return imId;
    }

    public static String getShortName(String fullName){

        return StringParts.beforeSlash(fullName);
    }

    /**
     * Gives the username, an underscore and the local time as yyMMdd_hhmmss, where hh is the
     * 12-hour clock.
     */
    public static String createFileName() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_hhmmss");
        java.util.Date currentDate = now.getTime();
        String dateStr = formatter.format(currentDate);
        return IMService.getUsername() + "_" + dateStr;
    }

    /**
     * Matches on the lowercased ending, so type may be a full path: Clip.MP4 returns 4. A location
     * payload is recognised by the <location> tag anywhere in the text, and anything unmatched
     * gets 10. getMediaCategoryName maps the codes 1 to 6 back to category words.
     */
    public static int getMediaTypeCode(String type) {
        type = type.toLowerCase();
        // todo: support more type.
        if (type.endsWith(".jpg") || type.endsWith(".jpeg") || type.endsWith(".png") || type.endsWith(".bmp") || type.endsWith(".gif")) {
            return 2;
        } else if (type.endsWith(".3gp") || type.endsWith(".mp4") || type.endsWith(".mpg") || type.endsWith(".wmv") || type.endsWith(".avi")) {
            return 4;
        } else if (type.endsWith(".m4a") || type.endsWith(".amr") || type.endsWith(".mp3") || type.endsWith(".aac") || type.endsWith(".wav")) {
            return 3;
        } else if (type.endsWith(".vcf")) {
            return 6;
        } else if (type.contains("<location>")) {
            return 5;
        }
        return 10;
    }

    /**
     * Lowercases first like getMediaTypeCode but checks a different set of endings: .mov counts as
     * video here, while .gif falls through to text.
     */
    public static String getMediaCategory(String type) {
        type = type.toLowerCase();
        // todo: support more type.
        if (type.endsWith(".jpg") || type.endsWith(".jpeg") || type.endsWith(".png") || type.endsWith(".bmp")) {
            return "photo";
        } else if (type.endsWith(".3gp") || type.endsWith(".mp4") || type.endsWith(".mpg") || type.endsWith(".mov")) {
            return "video";
        }else if (type.contains("<location>")) {
            return "location";
        }else if (type.endsWith(".m4a") || type.endsWith(".amr") || type.endsWith(".mp3") || type.endsWith(".aac") || type.endsWith(".wav") || type.endsWith(".wma") || type.endsWith(".pcm")) {
            return "audio";
        } else if (type.endsWith(".vcf")) {
            return "vcard";
        }
        return "text";
    }

    public static boolean isGroupEvent(NgnHistorySMSEvent event){

        return isGroupEventType(event.getImType());
    }

    public static boolean isChatMessage(NgnHistorySMSEvent event) {
        return isChatMessageType(event.getImType());
    }

    /**
     * Types 0 and 1 and the group event types 7, 8 and 9 are not chat messages; every other value
     * is.
     */
    public static boolean isChatMessageType(int type) {
        return (type != 1) && (type != 0) && !isGroupEventType(type);
    }

    public static boolean isGroupEventType(int type) {
        return (type == 9) || (type == 7) || (type == 8);
    }

    /**
     * Seven random characters from Smack; also used as the stanza id of each new ScheduleMessage.
     */
    public static String generateRandomId(){
        return StringUtils.randomString(7);
    }

    /**
     * With no slash, lastIndexOf gives -1 and the whole input is returned.
     */
    public static String getLastSegment(String input){
        return input.substring(input.lastIndexOf("/") + 1);
    }

    public static long getCurrentTime(){
        return System.currentTimeMillis();
    }

    /**
     * Builds a flat JSON object by hand, writing every value through its string form inside
     * quotes, so numbers and booleans come back as strings. An empty bundle gives an empty string
     * rather than {}.
     */
    public static String bundleToJson(Bundle bundle){

        StringBuilder sb = new StringBuilder();
        Set<String> keys = bundle.keySet();
        if(keys == null || keys.isEmpty())
            return "";

        boolean first = true;

        sb.append("{");
        for (String key: keys){
            if(!first){
                sb.append(",");
            }else{
                first = false;
            }

            sb.append("\"").append(key).append("\":")
              .append("\"").append(bundle.get(key)).append("\"");
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Inverse of bundleToJson: every value is read with getString and stored as a string. If the
     * text does not parse, the error is logged and an empty bundle is returned.
     */
    public static Bundle jsonToBundle(String jsonString){
        Bundle bundle = new Bundle();

        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            if(keys != null)
            {
                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.putString(key, json.getString(key));
                }
            }
        }catch(JSONException ignored){
            Log.e("UTILS", "FAILED to parse invitation-reason = " + jsonString);
        }

        return bundle;
    }

    public static List<NgnContact> getGroupMembers(NgnGroupChat group){
        // A null group is treated as having no members.
        String raw_members = group != null? group.getMembers() : "";
        // Strips the SIP domain and spaces so that splitting on commas yields bare ids for
        // findContactsByArray.
        raw_members = raw_members.replaceAll(ChatEngine.getSipDomain(), "");
        raw_members = raw_members.replaceAll(" ","");

        String[] users = raw_members.split(",");

        return AppEngine.getInstance().getContactService().findContactsByArray(users);
    }


    public static void putChatTarget(String to, UploadManager sender){

        chatTargets.put(to, sender);
    }

    public static UploadManager getChatTarget(String to){

        return chatTargets.get(to);
    }

    public static boolean hasChatTarget(String to){
        if(chatTargets.containsKey(to))
            return true;
        return false;
    }

    public static void putScheduleMessage(ScheduleMessage msg){
        pendingSchedules.put(msg.getStanzaId(), msg);
    }

    /**
     * Called for incoming messages; only a stanza id registered by putScheduleMessage does
     * anything. The entry is removed before the reply is parsed, so a rejected or unreadable reply
     * still clears it, and no notice is shown in that case.
     */
    public static void onScheduleSent(Message message){
        String id = message.getStanzaId();

        if(pendingSchedules.containsKey(id)) {
            ScheduleMessage schedule = pendingSchedules.remove(id);

            // handle schedule confirmation message
            if(!handleScheduleReply(message))
                return;

            // notify the user that the schedule was accepted
            String number = getBareId(schedule.getRecipient());
            // Looks up the recipient by bare id to name them in the confirmation text.
            NgnContact contact = AppEngine.getInstance().getContactService().getContactByNumber(number);
            String displayName = contact.getDisplayName();
            AppEngine.getInstance().showScheduledMessage(String.format(AppConfig.getAppContext().getString(R.string.schedule_message_scheduled_successfully), displayName));
        }
    }

    /**
     * Undoes &quot; escaping in the body, then reads it as JSON. A code other than 1, or JSON that
     * fails to parse, returns false. Otherwise the server's id is passed with the stanza id to
     * MessageHistory.confirmSent, whose result decides. A body with an id but no code counts as
     * accepted.
     */
    private static boolean handleScheduleReply(Message message){
        String body = message.getBody();

        body = body.replace("&quot;", "\"");
        JSONObject obj = null;
        try {
            obj = new JSONObject(body);
            if(obj.has("code") && obj.getInt("code") != 1)
                return false;

            String id = obj.getString("id");
            return MessageHistory.getInstance().confirmSent(message.getStanzaId(), id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Counts the entries in the members string plus one for the creator: "a,b" gives 3 and "a"
     * gives 2. With no members it gives 1 if a creator id is set, else 0.
     */
    public static int countGroupMembers(NgnGroupChat group){

        String raw_members = group.getMembers();
        String creatorId = toUserJid(AppEngine.getInstance().getImpi());
        if(TextUtils.isEmpty(raw_members)){
            return TextUtils.isEmpty(group.getCreatorId()) ? 0 : 1;
        }

        if(raw_members.contains(","))
            return raw_members.split(",").length + 1;//1 for creator
        else
            return 2;//creator + friend

    }

    /**
     * Uses all participants and appends the current user's name.
     */
    public static String joinDisplayNames(List<String> participants)
    {
        return joinDisplayNames(participants, participants.size(), true);
    }

    /**
     * Uses all participants; appendMe chooses whether the current user's name is added.
     */
    public static String joinDisplayNames(List<String> participants, boolean appendMe)
    {
        return joinDisplayNames(participants, participants.size(), appendMe);
    }


    /**
     * Uses at most max participants and never appends the current user.
     */
    public static String joinDisplayNames(List<String> participants, int max)
    {
        return joinDisplayNames(participants, max, false);
    }

    /**
     * Takes the first max entries, capped at the list size, reduces each to its bare id and
     * fetches the contacts in one call. Names are read by position, so findContacts must return
     * one contact per id in the same order. For [a, b, c] with max 2 the result is "A, B", plus ",
     * Me" when appendMe is set.
     */
    public static String joinDisplayNames(List<String> participants, int max, boolean appendMe)
    {

        if (participants == null || participants.isEmpty())
            return "";

        if (participants.size() < max)
            max = participants.size();

        List<String> ids = new ArrayList<String>();
        for(int i=0; i<max; i++)
            ids.add(getBareId(participants.get(i)));
        List<NgnContact> contacts = AppEngine.getInstance().getContactService().findContacts(ids);

        StringBuilder names = new StringBuilder();
        for(int i=0; i<max; i++)
        {

            final String displayName = contacts.get(i).getDisplayName();
            if(i == 0)
            {
                names.append(displayName);
            }
            else
            {
                names.append(", ");
                names.append(displayName);
            }
        }

        if(appendMe){
            NgnContact me = ProfileManager.getInstance().getContact();
            names.append(", " + me.getDisplayName());
        }

        return names.toString();
    }

    /**
     * Finds the group chat stored in history for member and names it.
     */
    public static String getContactChatName(String member){
        NgnGroupChat chat = AppEngine.getInstance().getHistoryService().getGroupChat(member);
        return getGroupChatName(chat);
    }

    /**
     * Joins the members' display names with the current user appended; a null chat or an empty
     * member list gives the generic group chat string.
     */
    public static String getGroupChatName(NgnGroupChat chat){
        if(chat != null) {
            String raw_members = chat.getMembers();
            if (!TextUtils.isEmpty(raw_members)) {
                List<String> users;
                if (raw_members.contains(","))//More than 1 member except owner
                    users = Arrays.asList(raw_members.split(","));
                else
                    users = Arrays.asList(raw_members);//single member

                return joinDisplayNames(users);
            }
        }

        return AppConfig.getAppContext().getString(R.string.group_chat);
    }

    /**
     * Returns null, after logging, when no session exists for the handle.
     */
    public static MultiUserChat findMultiUserChat(String roomhandler){

        ChatTarget target = ChatEngine.getInstance().getChatSession(roomhandler);
        MultiUserChat muc = target != null ? (MultiUserChat)target.getChat() : null;

        if(muc == null){

            DebugLog.logGroupChat("COULD NOT find any chat have " + roomhandler);
        }

        return muc;
    }

    /**
     * Membership is a comma-separated string. With "a,b,c", leaving "b" removes ",b" to give
     * "a,c". Leaving "a" removes "a," to give "b,c", and "a" leaving alone gives "". Joining "d"
     * gives "a,b,c,d", or just "d" on an empty string. Presence means an equal entry, so "b" joining
     * "ab,c" gives "ab,c,b", and leaving removes the first match only.
     */
    public static String computeNewMemberList(String memberString, String updateUserList, boolean isLeave){
        DebugLog.logGroupChat("CHATUTILS @getNewGroupChatMember isLeave?" + isLeave + ", updateMember = " + updateUserList);
        StringBuilder sb = new StringBuilder();

        // leaving removes an existing member, joining appends a missing one
        if(Arrays.asList(memberString.split(",")).contains(updateUserList)){
            if(isLeave) {
                String prefix;
                String subfix;
                String postfix;
                // A name at the start is removed together with its trailing comma; anywhere else,
                // together with its leading comma.
                if (memberString.startsWith(updateUserList)) {

                    prefix = "";
                    subfix = "";

                    if (memberString.equals(updateUserList))
                        postfix = "";
                    else
                        //more users exist, so a ',' follows the name
                        postfix = ",";

                } else {

                    prefix = ",";
                    subfix = "";
                    postfix = "";
                }

                // Pattern.quote makes replaceFirst match the text literally, so dots or other
                // regex characters in ids have no special meaning. subfix is always empty, so the
                // match is simply deleted.
                sb.append(memberString.replaceFirst(Pattern.quote(prefix + updateUserList + postfix), subfix));
            }else{
                sb.append(memberString);//Nothing to do here.
            }
        }
        else
        {

            // Joining onto an empty string adds no leading comma.
            if(!isLeave){

                boolean memberEmpty = TextUtils.isEmpty(memberString);

                sb.append(memberEmpty ? "" : memberString);
                sb.append(memberEmpty ? "" : ",").append(updateUserList);
            }else{

                // Leaving when not a member returns the string unchanged.
                sb.append(memberString);
            }
        }

        DebugLog.logGroupChat("CHATUTILS @getNewGroupChatMember before memberfield =" + memberString);
        DebugLog.logGroupChat("CHATUTILS @getNewGroupChatMember after memberfield =" + sb.toString());

        return sb.toString();
    }

    /**
     * Reads text as a URI built by the build methods below and uses its last path segment as the
     * event name. Plain message text without a path, or an unknown event, is returned unchanged.
     * Each event reads its own query parameters and picks a localized string.
     */
    public static String describeChatEvent(String text){

        String msg = text;
        Uri uri = Uri.parse(text);
        String action = uri.getLastPathSegment();
        if(!TextUtils.isEmpty(action))
        {
            Resources res = AppConfig.getAppContext().getResources();
            switch (action) {
                case "creategroup":
                    msg = res.getString(R.string.string_you_created_group_chat);
                    break;

                case "leaveChat":
                    String leaver = uri.getQueryParameter("leftUser");
                    msg = res.getString(R.string.x_leave_group_chat, ChatUtils.joinDisplayNames(Arrays.asList(leaver), false));
                    break;

                case "invite_more":
                    String from = uri.getQueryParameter("inviter");
                    String to = uri.getQueryParameter("invitee");
                    // A throwaway session with an empty id is created only to reuse its invite
                    // wording.
                    msg = new GroupChatSession("").buildInviteText(from, to);
                    break;

                case "endChatMeeting":
                    // The value is the endTime written by buildEndMeetingUri.
                    long time = Long.valueOf(uri.getQueryParameter("endTime"));
                    msg = res.getString(R.string.string_meeting_terminated_at, String.format("%s %s", DateTimeUtils.formatDate(time, false), DateTimeUtils.formatTime(time)));
                    break;

                case "changenotice":
                    String chnager = uri.getQueryParameter("changeNoticeUser");
                    String notice = uri.getQueryParameter("notice");
                    msg = describeNoticeChange(chnager, notice);
                    break;
            }
        }

        return msg;
    }

    public static String buildLeaveChatUri(String leftUser){

        Uri.Builder builder = newChatUriBuilder();
        builder.appendPath("leaveChat");
        builder.appendQueryParameter("leftUser", leftUser);

        return builder.toString();
    }

    public static String buildInviteMoreUri(String inviter, String invitee){

        Uri.Builder builder = newChatUriBuilder();
        builder.appendPath("invite_more");
        builder.appendQueryParameter("inviter", inviter);
        builder.appendQueryParameter("invitee", invitee);

        return builder.toString();
    }

    public static String buildCreateGroupUri(){
        Uri.Builder builder = newChatUriBuilder();
        builder.appendPath("creategroup");

        return builder.toString();
    }

    public static String buildChangeNoticeUri(String user, String notice){
        Uri.Builder builder = newChatUriBuilder();
        builder.appendPath("changenotice");
        builder.appendQueryParameter("changeNoticeUser", user);
        builder.appendQueryParameter("notice", notice);

        return builder.toString();
    }

    public static String buildEndMeetingUri(long endTime) {
        Uri.Builder builder = newChatUriBuilder();
        builder.appendPath("endChatMeeting");
        builder.appendQueryParameter("endTime", String.valueOf(endTime));

        return builder.toString();
    }

    /**
     * Sets the shared groupchat scheme and message authority for every event URI, so each builder
     * only adds its action segment and parameters.
     */
    private static Uri.Builder newChatUriBuilder() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("groupchat");
        builder.authority("message");
        return builder;
    }

    /**
     * Shows the localized word for you when the changer, with its domain removed, equals the
     * current user's IMPI; otherwise shows the changer's display name. The notice text itself is
     * not used.
     */
    public static String describeNoticeChange(String notice_changer, String notice){

        String displayChanger = toDisplayName(notice_changer).equals(AppEngine.getInstance().getImpi()) ? AppConfig.getAppContext().getResources().getString(R.string.you) : joinDisplayNames(Arrays.asList(notice_changer), false);

        return AppConfig.getAppContext().getResources().getString(R.string.string_x_change_group_chat_notice, displayChanger);
    }

    /**
     * Null or empty input gives an empty list, never null.
     */
    public static List<String> toUserIds( List<NgnContact> contacts ) {
        ArrayList<String> ids = new ArrayList<String>();
        if( contacts != null && !contacts.isEmpty() ) {
            for( NgnContact contact : contacts ) {
                ids.add( contact.getUserId() );
            }
        }
        return ids;
    }

    /**
     * Writes to logcat under the meetinggroup tag and to the file log, unless logging is turned
     * off project-wide.
     */
    public static void logGroupError( String text ) {
        if( !EsfpProject.disableLogging ) {
            Log.e( "meetinggroup", text );
            FileLogger.logMeetingGroup(text);
        }
    }

    public static void inviteMember(MultiUserChat muc, String memberId, String reason){

        List<String> members = new LinkedList<>();
        members.add(memberId);
        inviteMembers(muc,members,reason);
    }

    /**
     * Each invite has its own try, so one bad id or failed send is printed and the remaining
     * members are still invited.
     */
    public static void inviteMembers(MultiUserChat muc, List<String> members, String reason){
        for(String member : members){
            try {
                muc.invite(JidCreate.entityBareFrom(member), reason);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inverse of getMediaTypeCode for codes 1 to 6; any other code, including 10, gives text.
     */
    public static String getMediaCategoryName(int type){
        String category = "text";

        switch (type){
            case 1:
                category = "text";
                break;
            case 2:
                category = "photo";
                break;
            case 3:
                category = "audio";
                break;
            case 4:
                category = "video";
                break;
            case 6:
                category = "vcard";
                break;
            case 5:
                category = "location";
                break;
        }

        return category;
    }

}
