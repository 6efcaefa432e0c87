/*
 * Wraps one XMPP conversation, a multi-user room or a one-to-one chat named by its JID, and turns
 * user actions into outgoing stanzas plus local history events. The constructor looks up the
 * ChatTarget held by ChatEngine and keeps its chat handle, which the group methods later cast to
 * MultiUserChat. Text and file sends build a stanza through createMessage, send it through
 * ChatEngine and return an NgnHistorySMSEvent for the caller to store. Invites, notices, leaving
 * and missed-call commands instead block on a stanza collector until the server echoes or answers
 * the same stanza id. Static helpers gather room affiliates and make synthetic system events for
 * the history.
 */
package com.pelnerio.norlevan.messaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.EventMessage;
import com.pelnerio.norlevan.messaging.Utils.IqRoomLeave;
import com.pelnerio.norlevan.messaging.Utils.payload.ImPayload;
import com.pelnerio.norlevan.im.mgroup.CommandExtensionProvider;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupHelper;
import com.pelnerio.norlevan.im.mgroup.RoomInfoCache;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.util.StringParts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.PinyinUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroupChatSession {
    private static final String TAG = GroupChatSession.class.getCanonicalName();
    /**
     * Shared by every thumbnail decode in this session; each decode overwrites outWidth and
     * outHeight, which the callers read straight after.
     */
    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private ChatEngine chatEngine = ChatEngine.getInstance();
    private String roomJid = null;
    private boolean active = false;
    /**
     * Null when ChatEngine had no session for the room at construction; it is never refreshed
     * afterwards, so later sessions opened in ChatEngine are not seen.
     */
    private Object chatHandle = null;
    private boolean isGroup = false;
    private Bundle extras = null;
    /**
     * Either "chat" or "ptt" as passed in; only "ptt" changes behaviour, in the constructor and in
     * hasPttConference.
     */
    private String chatType = "chat";
    /**
     * Holds the internal history-updating subject listener once it is registered, so later
     * addSubjectListener calls skip registering another.
     */
    private SubjectUpdatedListener historySubjectListener = null;

    private String localJid = null;
    private String localBareJid = null;

    public GroupChatSession(String roomJid) {
        this(roomJid,"chat");
    }

  /**
   * The order matters: localBareJid and chatHandle must be set before the ptt branch, because
   * sendMessage casts chatHandle and isGroup decides whether that branch runs at all.
   */
  public GroupChatSession(String roomJid, String chatType) {

        this.roomJid = roomJid;
        this.chatType = chatType;
        localJid = IMService.getUsername();
        localBareJid = ChatUtils.toUserJid(localJid);
        ChatTarget target = chatEngine.getChatSession(this.roomJid);
        if(null != target) {
            chatHandle = target.getChat();
        }
        isGroup = ChatEngine.isConferenceId(this.roomJid);
        // For a ptt group with a live handle, the push JID is passed to sendMessage, which hands
        // it to ChatUtils.inviteMember together with a time reason.
        if (isGroup && null != chatHandle && this.chatType.equals("ptt")) {
            sendMessage(PushConfig.getPushJid());
        }
        this.active = true;
    }

    /**
     * Runs the task on the caller's thread; it does not queue or switch threads.
     */
    public void runTask(Runnable task) {
        task.run();
    }

    public String getRoomJid() {
        return roomJid;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setExtras(Bundle data) {
        extras = data;
    }

    /**
     * setExtras must have been called first, since extras starts as null; a bundle without a
     * "code" entry yields -1.
     */
    public int getCode() {
        return extras.getInt("code", -1);
    }

    public void deactivate() {
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * 301 when the room was moved, 307 when the user was redirected out of it, else 0.
     */
    public int getStatus() {
        ChatTarget target = chatEngine.getChatSession(roomJid);
        if (target == null) {
            return 0;
        }
        return target.isMoved() ? 301 : (target.isRedirected() ? 307 : 0);
    }

    public boolean hasPttConference() {
        return "ptt".equals(chatType);
    }

    /**
     * In MCU mode the meeting is looked up by the display name of the room's short name; a found
     * meeting returns its participants' contacts, even an empty list. Otherwise, or when no
     * meeting is found, the stored group chat's members are used. Any exception from that lookup
     * ends in an empty list rather than null.
     */
    public List<NgnContact> getParticipantContacts() {
        if (EsfpProject.isMcuMode()) {
            String roomName = ChatUtils.toDisplayName(ChatUtils.getShortName(getRoomJid()));
            MCUMeeting meetingRoom = AppEngine.getInstance().getHistoryManager().findMeetingById(roomName);
            if (null != meetingRoom) {
                List<NgnContact> contacts = new ArrayList<>();
                List<MCUMeetingParticipant> list = meetingRoom.getParticipants().getData();
                if (null != list && list.size() > 0) {
                    for (MCUMeetingParticipant participant : list) {
                        contacts.add(participant.getContact());
                    }
                }
                return contacts;
            } else {
                try {
                    return ChatUtils.getGroupMembers(AppEngine.getInstance().getHistoryService().getGroupChat(getRoomJid()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else  {
            try {
                return ChatUtils.getGroupMembers(AppEngine.getInstance().getHistoryService().getGroupChat(getRoomJid()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Does nothing unless this is a group with a chat handle. The given listener is registered, and
     * an internal listener, registered once, updates the stored group chat named by the sender's
     * bare JID.
     */
    public void addSubjectListener(SubjectUpdatedListener listener) {
        if (isGroup && null != chatHandle) {
            SubjectUpdatedListener l = new SubjectUpdatedListener() {
                @Override
                public void subjectUpdated(String subject, EntityFullJid from) {
                    HistoryService service = AppEngine.getInstance().getHistoryService();
                    NgnGroupChat groupChat = service.getGroupChat(from.asEntityBareJidString());
                    if (null != groupChat) {
                        groupChat.setName(subject);
                        service.updateGroupChat(groupChat);
                    }
                }
            };
            if (null == historySubjectListener) {
                historySubjectListener = l;
                ((MultiUserChat) chatHandle).addSubjectUpdatedListener(l);
            }
            ((MultiUserChat) chatHandle).addSubjectUpdatedListener(listener);
        }
    }

    /**
     * Only isGroup is checked; with no chat handle the cast throws, and that exception is caught
     * and printed, so the call then does nothing.
     */
    public void removeSubjectListener(SubjectUpdatedListener listener) {
        if (!isGroup) {
            return;
        }
        try {
            ((MultiUserChat) chatHandle).removeSubjectUpdatedListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two round trips, both blocking: first a custom IQ set to the user's own bare JID names the
     * room (bare part of roomJid) as the reason, then an unavailable presence is sent to the room.
     * Returns true only when the presence reply carries a MUC item whose affiliation and role are
     * both none. A timeout or error from either collector, or a reply without an item, lands in
     * the catch and yields false.
     */
    public boolean leaveChat() {
        DebugLog.logGroupChat("IMMGR @leaveChat at " + getRoomJid());
        try {
            IqRoomLeave iq = new IqRoomLeave();
            iq.setType(IQ.Type.set);
            iq.setTo(localBareJid);
            IqRoomLeave.LeaveReason leaveReason = new IqRoomLeave.LeaveReason("none");
            leaveReason.setReason(StringParts.beforeSlash(roomJid));
            iq.setLeaveReason(leaveReason);
            if (null != IMService.getConnection()) {
                // nextResultOrThrow waits for the reply matching this IQ's id and throws on
                // timeout or an error reply, so a null check here rarely applies.
                IQ response = (IQ) IMService.getConnection().createStanzaCollectorAndSend(iq).nextResultOrThrow();
                if (null != response) {
                    final Presence p = new Presence(Presence.Type.unavailable, "leaving room", 0, null);
                    p.setTo(roomJid);
                    // The filter keeps only unavailable presences whose stanza id equals the one
                    // just sent, so presences from other occupants leaving are not mistaken for
                    // the reply.
                    AndFilter andFilter = new AndFilter(new StanzaTypeFilter(Presence.class),
                            PresenceTypeFilter.UNAVAILABLE, new StanzaIdFilter(p.getStanzaId()));
                    Presence rsp = (Presence) IMService.getConnection().createStanzaCollectorAndSend(andFilter, p).nextResultOrThrow();
                    if (null != rsp) {
                        ExtensionElement extension = rsp.getExtension(MUCUser.NAMESPACE.toString());
                        if (null != extension && extension instanceof MUCUser) {
                            MUCItem item = ((MUCUser) extension).getItem();
                            if (item.getAffiliation() == MUCAffiliation.none && item.getRole() == MUCRole.none) {
                                MultiUserChat muc = ChatUtils.findMultiUserChat(getRoomJid());
                                // The local MultiUserChat is left and the ChatEngine session
                                // removed only when the object is found; the group name is dropped
                                // and true returned either way.
                                if (null != muc) {
                                    muc.leave();
                                    chatEngine.removeChatSession(getRoomJid());
                                }
                                ChatUtils.logGroupError("LEAVE GROUP CHAT " + getRoomJid() + " SUCCESS!");
                                DebugLog.logGroupChat("IMMANAGER @leaveChat " + getRoomJid() + " SUCCESS");
                                ChatEngine.removeGroupName(getRoomJid());
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ChatUtils.logGroupError("LEAVE GROUP CHAT FAILED " + e.getMessage());
            DebugLog.logGroupChat("LEAVE GROUP CHAT FAILED " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Casts chatHandle without a null check. The JSON reason carries only the current time in
     * milliseconds under "time".
     */
    public void sendMessage(String content) {
        MultiUserChat chat = (MultiUserChat) chatHandle;
        Bundle data = new Bundle();
        data.putString("time", String.valueOf(new Date().getTime()));
        ChatUtils.inviteMember(chat, content, ChatUtils.bundleToJson(data));
    }

    public void inviteFriends(Collection<String> friends) {
        Bundle data = new Bundle();
        data.putString("time", String.valueOf(new Date().getTime()));
        String reason = ChatUtils.bundleToJson(data);

        inviteFriendsWithReason(friends, reason);
    }
    
    /**
     * Removes the user's own username from the caller's collection itself, so the passed
     * collection must be mutable and is changed for the caller. Each remaining id is turned into a
     * user JID before all are invited in one ChatUtils.inviteMembers call.
     */
    public void inviteFriendsWithReason(Collection<String> ids, String reason) {
        Log.e(TAG, "@inviteFriends, ids= " + ids.toString() + ", reason= " + reason);
        if (ids.contains(ChatEngine.getUsername())) {
            ids.remove(ChatEngine.getUsername());
        }

        MultiUserChat multiUserChat = (MultiUserChat) chatHandle;
        List<String> friends = new LinkedList<>();
        for (String id : ids) {
            friends.add(ChatUtils.toUserJid(id));
        }

        ChatUtils.inviteMembers(multiUserChat, friends, reason);
    }

    /**
     * Does its work on a new background thread and returns at once. The ids to invite are
     * existingIds minus the contacts' user ids, deduplicated and sorted by the TreeSet; for
     * example existing [c, a, b] with contacts [b] invites {a, c}. If nothing is left, nothing is
     * sent.
     */
    public void inviteMembersAsync(final List<String> existingIds, final List<NgnContact> contacts) {
        StringBuilder sb = new StringBuilder();
        for( NgnContact contact : contacts) {
            sb.append(contact.getUserId() + ", ");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> inviters = new TreeSet<>();
                inviters.addAll(existingIds);

                List<String> invitees = new LinkedList<>();
                for (NgnContact contact : contacts) {
                    invitees.add(contact.getUserId());
                }
                inviters.removeAll(invitees);

                if (inviters.isEmpty() ) {
                    return;
                }
                
                Bundle data = new Bundle();
                data.putString("time", String.valueOf(new Date().getTime()));
                // "more" marks these invites as additions to an existing group, next to the time
                // stamp in the JSON reason.
                data.putString("reason", "more");
                inviteFriendsWithReason(inviters, ChatUtils.bundleToJson(data));

                // invitees is reused to hold the ids actually invited; after
                // inviteFriendsWithReason the set no longer holds the user's own username, so self
                // never appears in the invite record.
                invitees.clear();
                invitees.addAll(inviters);

                String inviter = ChatUtils.toUserJid(AppEngine.getInstance().getImpi());
                String invitee = MeetingGroupHelper.normalizeMembers(TextUtils.join(",", invitees));

                // An empty-bodied message carries the invite command; storeMessageHistory sends it
                // and records the server's echo as a history event.
                EventMessage message = createMessage("");
                CommandExtensionProvider.InviteCommand.attachInvite(message, inviter, invitee);
                storeMessageHistory(message.getMessage());
            }
        }).start();
    }

    /**
     * Blocks until the server echoes a groupchat message with the same stanza id, or the collector
     * times out and throws. Only echoes that toHistoryEvent turns into an invite event are saved;
     * a null connection or a timeout is caught and nothing is stored.
     */
    public void storeMessageHistory(Message messageToSend) {
        AndFilter andFilter = new AndFilter(new StanzaTypeFilter(Message.class), MessageTypeFilter.GROUPCHAT,
                new StanzaIdFilter(messageToSend.getStanzaId()));

        try {
            Message messageEcho = (Message) IMService.getConnection().createStanzaCollectorAndSend(andFilter, messageToSend).nextResultOrThrow();
            if (null != messageEcho) {
                NgnHistorySMSEvent e = toHistoryEvent(messageEcho);
                if (null != e) {
                    MessageHistory.getInstance().saveMessage(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * from is one bare JID and to a comma-separated JID list. The sender shows as "you" when it is
     * the user; when the user is among the invitees, self is cut from the list and "you" is
     * appended after at most two other names instead of three.
     */
    public String buildInviteText(String from, String to) {
        boolean isFromMe = from.equals(localBareJid);
        boolean isToMe = to.contains(localBareJid);

        final Resources resources = AppConfig.getAppContext().getResources();
        String you = resources.getString(R.string.you);
        String eng = !isFromMe ? ChatUtils.joinDisplayNames(Arrays.asList(from), false) : you;

        int maxShow = 3;
        int imeCount = 0;
        if (isToMe) {
            // Picks the text to cut so no stray comma is left: "a,me,b" removes ",me" giving
            // "a,b"; "me,a" removes "me," giving "a"; "me" alone removes everything, giving the
            // empty list handled below. replace removes every occurrence, not only the first.
            String prefix =  !to.startsWith(localBareJid) ? ("," + localBareJid) : !to.equals(localBareJid) ? localBareJid + "," : localBareJid;
            to = to.replace(prefix, "");
            maxShow = 2;
            imeCount = 1;
        }
        String youReplaced = you.toLowerCase();
        String invite;
        // An empty list here means the user was the only invitee, so the sentence names just the
        // sender and "you".
        if (to == null || to.isEmpty() ) {
            invite = resources.getString(R.string.invite_x_to_group_chat, eng, youReplaced);
        } else {
            // Splitting "a,b" gives two names; a list without a comma becomes a single-element
            // array.
            String[] array = to.contains(",") ? to.split(",") : new String[]{to};
            String chn = ChatUtils.joinDisplayNames(Arrays.asList(array), maxShow);
            if (isToMe) {
                chn += (!TextUtils.isEmpty(chn) ? ", " : "") + youReplaced;
            }
            // Counts names past the first three, self included. Example: "me,a,b,c,d" leaves 4
            // names, so extra = 4+1-3 = 2. The suffix string is chosen only when more than three
            // names remain, self included.
            int extra = array.length + imeCount - 3;
            String extraStr = String.valueOf(extra);
            if (extra > 0) {
                invite = resources.getString(R.string.invite_x_to_group_chat1, eng, chn, extraStr);
            } else {
                invite = resources.getString(R.string.invite_x_to_group_chat, eng, chn);
            }
        }
        return invite;
    }

    /**
     * Always returns null unless the echo carries an InviteCommand, so only invite records come
     * out of this converter. The event's sender is the resource of the echo's from address, its
     * remote party the short name of that address, and its time comes from applyDelayStamp.
     */
    private NgnHistorySMSEvent toHistoryEvent(Message messageEcho) {
        NgnHistorySMSEvent historyEvent = new NgnHistorySMSEvent(null, NgnHistoryEvent.StatusType.Outgoing);
        applyDelayStamp(messageEcho, historyEvent);
        historyEvent.setUniqueId(messageEcho.getStanzaId());
        historyEvent.setSender(StringParts.afterSlash(messageEcho.getFrom().toString()));
        // Type 7 is the same system-notice type used by createDateEvent, recordMemberEvent and
        // sendNotice.
        historyEvent.setImType(7);
        historyEvent.setRemoteParty(ChatUtils.getShortName(messageEcho.getFrom().toString()));
        historyEvent.setSeen(true);

        CommandExtensionProvider.ActionCommand command = CommandExtensionProvider.ActionCommand.getFromMessage(messageEcho);
        if (command instanceof CommandExtensionProvider.InviteCommand) {
            CommandExtensionProvider.InviteCommand ic = (CommandExtensionProvider.InviteCommand) command;
            historyEvent.setContent(ChatUtils.buildInviteMoreUri(ic.getInviter(), ic.getInvitee()));
        } else {
            historyEvent = null;
        }

        return historyEvent;
    }

    /**
     * Sets the event's start time from, in this order: a delay extension (legacy jabber:x:delay
     * first, then urn:xmpp:delay), else a <timestamp> element in the message XML, else the current
     * time. A delayed message is marked offline with end time 0.
     */
    public static void applyDelayStamp(Message message, NgnHistorySMSEvent event) {
        long timestamp = ChatUtils.getCurrentTime();

        // The XML is parsed up front even though the document is only read when no delay extension
        // is found.
        String xml = message.toXML().toString();
        XmlDocumentParser docParser = new XmlDocumentParser();
        Document document = docParser.parse(String.valueOf(xml));

        ExtensionElement extension = message.getExtension("x", "jabber:x:delay");
        if (extension == null) {
            extension = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        }

        if (null != extension) {
            timestamp = ((DelayInformation) extension).getStamp().getTime();
            event.setEndTime(0);
            event.setOfflineMessage(true);
        } else if (xml.contains("<timestamp>")) {
            try {
                // The text is divided by 1000, so "123456" becomes 123. If parsing fails, the
                // exception is printed and timestamp keeps the current time, while end time is
                // left as it was.
                timestamp = Long.parseLong(((Element) ((Element) document.getElementsByTagName("message").item(0)).
                        getElementsByTagName("timestamp").item(0)).getTextContent()) / 1000;
                event.setEndTime(timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        event.setStartTime(timestamp);
    }

    /**
     * Both this and sendTextMessage pass alert as true; they differ only in whether a resource is
     * given.
     */
    public NgnHistorySMSEvent sendPrivateText(String content, String resource) {

        return dispatchText(content, true, resource);
    }

    public NgnHistorySMSEvent sendTextMessage(String content) {
        return dispatchText(content, true, null);
    }

    /**
     * Writes the line to the Android log and appends it, with a time prefix, to a per-day
     * "<day>_burning.txt" file. Formatting is done under a lock on DebugLog.class so concurrent
     * callers don't use the shared DebugLog formatters at the same time.
     */
    public static void logBurn(String content) {
        Log.e("burnmsg", content);
        Date now = new Date(System.currentTimeMillis());
        String day, time;
        synchronized (DebugLog.class) {
            day = DebugLog.dayFormat.format(now);
            time = DebugLog.timeFormat.format(now);
        }
        FileUtils.appendToLogFile(day + "_burning.txt", time + " " + content + "\n");
    }

    /**
     * Sends first, then builds the returned history event whatever the send outcome was; the
     * caller gets an event even if the private-chat JID was invalid and nothing went out. Rooms
     * whose JID starts with "sip" bypass XMPP and go through MessageContentParser.
     */
    private NgnHistorySMSEvent dispatchText(String content, boolean alert, String resource) {
        EventMessage eventMessage = createMessage(content, resource);
        logBurn("IM_MGR @sendTextMessage: msgId=" + eventMessage.getMessage().getStanzaId());

        if (this.roomJid.startsWith("sip")) {
            MessageContentParser.sendMessage(content, roomJid);
        } else {
            // isBurnEnabled always returns true, so notifications are requested whenever alert is
            // true.
            if (alert && isBurnEnabled()) {
                eventMessage.requestNotifications();
            }

            logBurn("@send TEXT msg, burn ? " + ChatSettings.getInstance().isBurn(getRoomJid()) + ", jid = " + getRoomJid());
            if (ChatSettings.getInstance().isBurn(getRoomJid())) {
                CommandExtensionProvider.BurnCommand.attachBurn(eventMessage);
            }
            // A private message to one occupant is sent only when a resource is given and the
            // handle is a MultiUserChat; the Smack private chat is addressed to roomJid/resource.
            // A bad JID is printed and the message is dropped.
            if ( !TextUtils.isEmpty(resource) && (this.chatHandle instanceof MultiUserChat)) {
                try {
                    EntityFullJid someOccupant = JidCreate.entityFullFrom(roomJid + "/" + resource);
                    Chat someOccupantChat = ((MultiUserChat) this.chatHandle).createPrivateChat(someOccupant, null);
                    if (null != someOccupantChat) {
                        chatEngine.sendChatMessage(someOccupantChat, eventMessage);
                    }
                } catch (XmppStringprepException e) {
                    e.printStackTrace();
                }
            } else {
                chatEngine.sendChatMessage(this.chatHandle, eventMessage);
            }
        }

        NgnHistorySMSEvent event = new NgnHistorySMSEvent(this.roomJid, NgnHistoryEvent.StatusType.Outgoing);
        // Falls back to the live IMService username when localJid was empty at construction.
        if (TextUtils.isEmpty(localJid)) {
            event.setSender(IMService.getUsername());
        } else {
            event.setSender(localJid);
        }

        event.setRemoteParty(this.roomJid);
        event.setContent(content);

        // Group sends start as Sending while one-to-one sends are Outgoing straight away. The
        // display name comes from ChatEngine's session status for the room and is set to "" rather
        // than left unset when empty.
        if (isGroup()) {
            try {
                String displayName = ChatEngine.getInstance().getSessionStatus(roomJid);
                if (!TextUtils.isEmpty(displayName)) {
                    event.setDisplayName(displayName);
                } else {
                    event.setDisplayName("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            event.setStatus(NgnHistoryEvent.StatusType.Sending);
        } else {
            event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        }

        // Type 1 marks a normal send and 0 a private send to one occupant.
        event.setImType(TextUtils.isEmpty(resource) ? 1 : 0);
        // Uses the stanza id of the message just sent, so the history event and the wire message
        // share one id.
        event.setUniqueId(eventMessage.getStanzaId());
        event.setStartTime(ChatUtils.getCurrentTime());
        event.setSeen(true);

        // 0 marks a burn-after-reading message and -1 a normal one.
        event.setBurningDelay(ChatSettings.getInstance().isBurn(getRoomJid()) ? 0 : -1);
        return event;
    }

    /**
     * For "sip" rooms the media goes through MessageContentParser and null is returned, so callers
     * must allow a null message; otherwise the overload with swapped parameter order builds and
     * sends the XMPP message.
     */
    public Message buildFileMessage(NgnHistorySMSEvent ev, String url) {
        if (this.roomJid.startsWith("sip")) {
            MessageContentParser.sendLocalMedia(ev, url);
            return null;
        }
        return buildFileMessage(url, ev);
    }

    public Message buildFileMessage(String url, NgnHistorySMSEvent event) {
        // The body is the event's content only when info is empty; a location event has info set,
        // so its body is empty and the content travels as the address element instead.
        EventMessage eventMessage = createMessage(TextUtils.isEmpty(event.getInfo()) ? event.getContent() : "");
        if (isBurnEnabled()) {
            eventMessage.requestNotifications();
        }

        // Type 10 sends the file's MIME type in place of the category name.
        String type = ChatUtils.getMediaCategoryName(event.getImType());
        if (event.getImType() == 10) {
            type = event.getFileMime();
        }

        final XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("file");
        xml.optElement("type", type);
        xml.optElement("src", url);
        // Types 10, 4, 3 and 2 are the file-bearing types that also carry name and size, matching
        // the set filled in by createOutgoingFileEvent and duplicateEvent. Types 4 and 2
        // additionally carry thumbnail and dimension.
        if (event.getImType() == 10
                || event.getImType() == 4
                || event.getImType() == 3
                || event.getImType() == 2) {
            String name = TextUtils.isEmpty(event.getFileName()) ? "" : event.getFileName();
            xml.optElement("name", name);
            xml.optElement("size", Long.valueOf(event.getFileSize()));
        }

        if (event.getImType() == 4 || event.getImType() == 2) {
            String thumb = TextUtils.isEmpty(event.getImageThumbnailRemote()) ? "" : event.getImageThumbnailRemote();
            xml.optElement("thumbnail", thumb);

            String dim = TextUtils.isEmpty(event.getImageDimension()) ? "" : event.getImageDimension();
            xml.optElement("dimension", dim);
        }

        // type must not be null here, since equals is called on it.
        if (type.equals("location")) {
            xml.optElement("location", event.getInfo());
            xml.optElement("address", event.getContent());
        }
        xml.closeElement("file");

        ExtensionElement ext  = new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                return xml;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }
        };
        eventMessage.getMessage().addExtension(ext);
        if (ChatSettings.getInstance().isBurn(getRoomJid())) {
            CommandExtensionProvider.BurnCommand.attachBurn(eventMessage);
        }
        // Unlike dispatchText there is no "sip" or private-chat branch here; the message always
        // goes to the chat handle.
        chatEngine.sendChatMessage(this.chatHandle, eventMessage);
        return eventMessage.getMessage();
    }

    public void sendStanza(Stanza s) {
        IMService.sendPacket(s);
    }

    /**
     * Sends the payload's command code in a chat message to its user (friend request or answer).
     */
    public void sendPayload(ImPayload payload) {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(ChatUtils.getShortName(payload.getTo()));
        message.addExtension(payload.toExtension());
        sendStanza(message);
    }

    private EventMessage createMessage(String messageText) {
        return createMessage(messageText, null);
    }

    /**
     * A resource in a group addresses one occupant as roomJid/resource and forces type chat;
     * otherwise groups get groupchat and one-to-one chats get chat. The from address is always the
     * local bare JID.
     */
    private EventMessage createMessage(String content, String resource) {
        EventMessage eventMessage = new EventMessage();
        logBurn("IM_MGR @generateMessagePacket: mid=" + eventMessage.getStanzaId());

        eventMessage.getMessage().setFrom(localBareJid);
        if (isGroup && !TextUtils.isEmpty(resource)) {
            eventMessage.getMessage().setTo(roomJid + "/" + resource);
        } else {
            eventMessage.getMessage().setTo(roomJid);
        }

        if (this.isGroup && !TextUtils.isEmpty(resource)) {
            eventMessage.getMessage().setType(Message.Type.chat);
        } else {
            eventMessage.getMessage().setType(this.isGroup ? Message.Type.groupchat : Message.Type.chat);
        }

        eventMessage.getMessage().setBody(content);

        return eventMessage;
    }

    /**
     * content is a local file path, optionally followed by the location marker:
     * "img.jpg<Location>12,34" gives path "img.jpg" and location "12,34". The id is random rather
     * than a stanza id, since no message has been built yet.
     */
    public NgnHistorySMSEvent createOutgoingFileEvent(String content, String body, String mime, String thumbFile) {
        // a location payload follows the "<Location>" marker in the content
        String locationToSend = null;
        if (content.contains("<Location>")) {
            locationToSend = content.substring(content.indexOf("<Location>") + "<Location>".length());
            content = content.substring(0, content.indexOf("<Location>"));
        }
        NgnHistorySMSEvent event = new NgnHistorySMSEvent(roomJid, NgnHistoryEvent.StatusType.Outgoing);
        event.setSender(IMService.getUsername());
        event.setRemoteParty(roomJid);
        event.setUniqueId(ChatUtils.generateRandomId());
        event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        event.setLocalPath(content);
        event.setContent(body);
        event.setStartTime(ChatUtils.getCurrentTime());
        event.setSeen(true);

        if (isGroup()) {
            try {
                String displayName = ChatEngine.getInstance().getSessionStatus(roomJid);
                if (!TextUtils.isEmpty(displayName)) {
                    event.setDisplayName(displayName);
                } else {
                    event.setDisplayName("");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (locationToSend == null) {
            // The media type is derived from the path alone; mime is stored only for file-bearing
            // types.
            int type = ChatUtils.getMediaTypeCode(content);
            event.setImType(type);
            File file = null;
            if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
                file = new File(content);
                event.setFileMime(mime);
                event.setFileSize(file.length());
                event.setFileName(file.getName());
                event.setOpened(true);
            }

            if (type == 4 || type == 2) {
                // "ignore" stands for no thumbnail. When a thumbnail path is given it is decoded
                // only to read its size into the shared decodeOptions, giving a dimension such as
                // "320x240".
                if (TextUtils.isEmpty(thumbFile)) {
                    event.setImageThumbnail("ignore");
                } else {
                    event.setImageThumbnail(thumbFile);
                    BitmapFactory.decodeFile(new File(thumbFile).getAbsolutePath(), decodeOptions);
                    event.setImageDimension(decodeOptions.outWidth + "x" + decodeOptions.outHeight);
                }
            }
        } else {
            // Type 5 is the location type; such events keep their coordinates in info and skip all
            // file fields.
            event.setImType(5);
            event.setInfo(locationToSend);
        }

        // Only burn rooms get a delay value here; otherwise the event's own default is kept,
        // unlike dispatchText which sets -1.
        if (ChatSettings.getInstance().isBurn(getRoomJid())) {
            event.setBurningDelay(0);
        }

        return event;
    }

    /**
     * Builds a fresh outgoing copy of an event for this room, with a new random id, the current
     * time and the current user as sender, keeping the file and image details. Location events
     * (type 5) are not copied: they throw a RuntimeException, so callers must filter them out.
     */
    public NgnHistorySMSEvent duplicateEvent(NgnHistorySMSEvent event) {
        NgnHistorySMSEvent newEvent = null;
        if (event.getImType() != 5) {
            newEvent = new NgnHistorySMSEvent(roomJid, NgnHistoryEvent.StatusType.Outgoing);
            newEvent.setSender(IMService.getUsername());
            newEvent.setRemoteParty(roomJid);
            newEvent.setUniqueId(ChatUtils.generateRandomId());
            newEvent.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            newEvent.setLocalPath(TextUtils.isEmpty(event.getLocalPath()) ? "" : event.getLocalPath());
            newEvent.setContent(TextUtils.isEmpty(event.getContent()) ? "" : event.getContent());
            newEvent.setStartTime(ChatUtils.getCurrentTime());
            newEvent.setSeen(true);

            newEvent.setRemoteUrl(TextUtils.isEmpty(event.getRemoteUrl()) ? "" : event.getRemoteUrl());

            if (isGroup()) {
                try {
                    String displayName = ChatEngine.getInstance().getSessionStatus(roomJid);
                    if (!TextUtils.isEmpty(displayName)) {
                        newEvent.setDisplayName(displayName);
                    } else {
                        newEvent.setDisplayName("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int type = event.getImType();
            newEvent.setImType(type);
            if (type == 10
                || type == 4
                || type == 3
                || type == 2) {
                newEvent.setFileMime(event.getFileMime());
                newEvent.setFileSize(event.getFileSize());
                newEvent.setFileName(event.getFileName());
                newEvent.setOpened(true);
            }

            if (type == 4 || type == 2) {
                if (TextUtils.isEmpty(event.getImageThumbnail())) {
                    newEvent.setImageThumbnail("ignore");
                } else {
                    newEvent.setImageThumbnail(event.getImageThumbnail());

                    // For received images the remote thumbnail is reused when known; otherwise a
                    // type 4 event falls back to its thumbnail field, and a type 2 event gets "".
                    if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming
                            || event.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload) {
                        String thumbRemote;
                        if( !TextUtils.isEmpty(event.getImageThumbnailRemote())) {
                            thumbRemote = event.getImageThumbnailRemote();
                        } else {
                            thumbRemote = (type == 4 ? event.getImageThumbnail() : "");
                        }
                        newEvent.setImageThumbnailRemote(thumbRemote);
                    } else {
                        newEvent.setImageThumbnailRemote(event.getImageThumbnailRemote());
                    }
                    
                    // Stored width and height win; otherwise a local thumbnail (not starting with
                    // "http") is decoded to read its size, and a failed decode leaves the
                    // dimension unset.
                    if (event.getImageWidth() > 0 && event.getImageHeight() > 0) {
                        newEvent.setImageDimension(event.getImageWidth() + "x" + event.getImageHeight());
                    } else if (!TextUtils.isEmpty(event.getImageThumbnail())
                            && !event.getImageThumbnail().startsWith("http")) {
                        try {
                            FileInputStream in = new FileInputStream(event.getImageThumbnail());
                            try {
                                Bitmap bm = BitmapFactory.decodeStream(in, null,
                                        decodeOptions);
                                if (null != bm) {
                                    newEvent.setImageDimension(bm.getWidth() + "x" + bm.getHeight());
                                }
                            } finally {
                                // The stream is closed in finally so it is released even when
                                // decoding throws.
                                in.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            throw new RuntimeException("NOT INCLUDE Message LOCATION");
        }

        if (ChatSettings.getInstance().isBurn(getRoomJid())) {
            newEvent.setBurningDelay(0);
        }

        return newEvent;
    }

    /**
     * Type 8 is a time separator whose content is the time as text. Its start time is one less
     * than that time, so when ordered by start time it comes just ahead of an event stamped
     * exactly timstamp.
     */
    public static NgnHistorySMSEvent createTimestampEvent(String userJid, long timstamp) {
        NgnHistorySMSEvent timestampEvent = new NgnHistorySMSEvent(userJid, NgnHistoryEvent.StatusType.Outgoing);
        timestampEvent.setImType(8);
        timestampEvent.setContent("" + timstamp);
        timestampEvent.setStartTime(timstamp - 1);
        timestampEvent.setUniqueId(ChatUtils.generateRandomId());
        timestampEvent.setSender(IMService.getUsername());
        timestampEvent.setSeen(true);
        return timestampEvent;
    }

    /**
     * A type 7 system event whose content is the end-meeting URI built from startTime, placed at
     * that same time.
     */
    public static NgnHistorySMSEvent createDateEvent(String chatId, long startTime) {
        NgnHistorySMSEvent event = new NgnHistorySMSEvent(chatId, NgnHistoryEvent.StatusType.Outgoing);
        event.setImType(7);
        event.setContent(ChatUtils.buildEndMeetingUri(startTime));
        event.setStartTime(startTime);
        event.setUniqueId(ChatUtils.generateRandomId());
        event.setSender(IMService.getUsername());
        event.setSeen(true);

         return event;
    }

    /**
     * Saves a system event straight away rather than returning it. A null resource shows as a
     * capitalised "you"; burnerId values other than "banned" and "kicked" leave the content null.
     * The status is set to Incoming after the constructor's Outgoing.
     */
    public static void recordMemberEvent(String roomJid, String burnerId, String resource) {
        Resources resources = AppConfig.getAppContext().getResources();

        if (resource == null) {
            String you = resources.getString(R.string.you);
            you = PinyinUtils.capitalize(you);
            resource = you;
        }

        String message = null;

        if ("banned".equals(burnerId)) {
            message = resources.getString(R.string.member_banned_by_x, resource);
        } else if ("kicked".equals(burnerId)) {
            message = resources.getString(R.string.member_kicked_by_x, resource);
        }

        NgnHistorySMSEvent event = new NgnHistorySMSEvent(roomJid, NgnHistoryEvent.StatusType.Outgoing);
        event.setSender(IMService.getUsername());
        event.setRemoteParty(roomJid);
        event.setContent(message);
        event.setStatus(NgnHistoryEvent.StatusType.Incoming);
        event.setImType(7);
        event.setUniqueId(ChatUtils.generateRandomId());
        event.setStartTime(ChatUtils.getCurrentTime());
        event.setDisplayName(roomJid);
        MessageHistory.getInstance().saveMessage(event);
    }


    /**
     * true sends a composing state and false a paused state; any failure, including a missing
     * handle, is printed and ignored.
     */
    public void sendChatState(boolean composing) {
        try {
            Message message = new Message();
            message.setTo(this.roomJid);
            message.setFrom(this.localBareJid);
            message.addExtension(new ChatStateExtension(composing ? ChatState.composing : ChatState.paused));
            chatEngine.dispatchMessage(this.chatHandle, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
    }

    /**
     * Returns owners, then admins, then members in one list. A server error reply on any of the
     * three requests returns null, discarding what was gathered, while any other exception only
     * skips that part. Callers must therefore handle both null and a partial list.
     */
    public static List<Affiliate> getAllAffiliates(MultiUserChat muc) {

        List<Affiliate> affiliateList = new ArrayList<>();
        try {
            Collection<Affiliate> owners = muc.getOwners();
            if (null != owners && !owners.isEmpty()) {
                affiliateList.addAll(owners);
            }
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Collection<Affiliate> admins = muc.getAdmins();
            if (null != admins && !admins.isEmpty()) {
                affiliateList.addAll(admins);
            }
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Collection<Affiliate> members = muc.getMembers();
            if (null != members && !members.isEmpty()) {
                affiliateList.addAll(members);
            }
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affiliateList;
    }

    /**
     * Same rules as getAllAffiliates for the owner list only: null on a server error reply,
     * possibly empty on any other failure.
     */
    public static List<Affiliate> getOwnerAffiliates(MultiUserChat muc) {
        List<Affiliate> affiliateList = new ArrayList<>();
        try {
            Collection<Affiliate> owners = muc.getOwners();
            if (null != owners && !owners.isEmpty()) {
                affiliateList.addAll(owners);
            }
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affiliateList;
    }

    public static List<String> toJidStrings(List<Affiliate> affiliates) {
        return toJidStringsFiltered(affiliates, true);
    }

    /**
     * Affiliates without a JID are skipped and the rest reduced to bare ids. With filterSelf,
     * List.remove drops only the first entry equal to the push node.
     */
    public static List<String> toJidStringsFiltered(List<Affiliate> affiliates, boolean filterSelf) {
        List<String> jids = new ArrayList<>();
        if (affiliates == null || affiliates.isEmpty()) return jids;
        for (Affiliate ai : affiliates) {
            if (!TextUtils.isEmpty(ai.getJid())) {
                String jid = ChatUtils.getBareId(ai.getJid().toString());
                jids.add(jid);
            }
        }

        if (filterSelf && jids.contains(PushConfig.getPushNode())) {
            jids.remove(PushConfig.getPushNode());
        }
        return jids;
    }

    /**
     * False for one-to-one chats and when there is no handle. Otherwise each occupant's full JID
     * is reduced with ChatUtils.getBareId and compared with the push node.
     */
    public boolean isSelfOccupant() {
        if (chatHandle == null) return false;
        if (!isGroup()) return false;
        List<EntityFullJid> occupants = ((MultiUserChat)chatHandle).getOccupants();
        List<String> occupantJids = occupantJids(occupants);
        for (String occupant : occupantJids) {
            String id = ChatUtils.getBareId(occupant);
            if (id.equals(PushConfig.getPushNode())) {
                return true;
            }
        }
        return false;
    }

    private List<String> occupantJids(List<EntityFullJid> occupants) {
        List<String> list = new ArrayList<>();
        for (EntityFullJid occupant : occupants) {
            list.add(occupant.toString());
        }
        return list;
    }

    /**
     * Any failure, including a missing handle or a server refusal, returns false instead of
     * throwing.
     */
    public boolean changeSubject(final String subject) {
        try {
            ((MultiUserChat)chatHandle).changeSubject(subject);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the notice to the room as a groupchat message and blocks for the server's echo with
     * the same stanza id. Only after the echo is the notice cached for the bare room and a type 7
     * history event saved; its sender is the echo's resource (the nick), and its time comes from
     * applyDelayStamp. A timeout, error or missing connection returns false.
     */
    public boolean sendNotice(final String notice) {
        Message message = new Message();
        message.setFrom(getRoomJid() + "/" + AppEngine.getInstance().getImpi());
        message.setTo(getRoomJid());
        message.setType(Message.Type.groupchat);

        // The extension writes a bare <notice> element with no namespace; optElement is used, so a
        // null notice writes nothing.
        ExtensionElement extensionElement = new ExtensionElement() {
            @Override
            public CharSequence toXML() {
                XmlStringBuilder xmlStringBuilder = new XmlStringBuilder();
                xmlStringBuilder.optElement("notice", notice);
                return xmlStringBuilder;
            }

            @Override
            public String getElementName() {
                return "";
            }

            @Override
            public String getNamespace() {
                return "";
            }
        };
        message.addExtension(extensionElement);

        try {
            Message messageEcho = null;
            AndFilter andFilter = new AndFilter(new StanzaTypeFilter(Message.class), MessageTypeFilter.GROUPCHAT,
                    new StanzaIdFilter(message.getStanzaId()));
            messageEcho = (Message) IMService.getConnection().createStanzaCollectorAndSend(andFilter, message).nextResultOrThrow();
            boolean success = null != messageEcho;
            if (success) {
                String bareRoomJid = messageEcho.getFrom().asBareJid().toString();
                String respondent = messageEcho.getFrom().getResourceOrEmpty().toString();

                RoomInfoCache.getInstance().setNotice(bareRoomJid, notice);

                NgnHistorySMSEvent historyEvent = new NgnHistorySMSEvent(bareRoomJid, NgnHistoryEvent.StatusType.Outgoing);
                historyEvent.setUniqueId(messageEcho.getStanzaId());
                historyEvent.setContent(ChatUtils.buildChangeNoticeUri(respondent, notice));
                historyEvent.setSender(respondent);
                historyEvent.setImType(7);
                historyEvent.setSeen(true);
                applyDelayStamp(messageEcho, historyEvent);

                MessageHistory.getInstance().saveMessage(historyEvent);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends a missed-call command of the given media type to the room as a chat message and waits
     * for a chat echo with the same stanza id. Returns true only if that echo arrives; a timeout,
     * error or missing connection returns false.
     */
    public boolean sendMediaMessage(NgnMediaType mediaType, String remoteParty) {
        Message message = new Message();
        message.setFrom(ChatUtils.toUserJid(AppEngine.getInstance().getImpi()));
        message.setTo(getRoomJid());
        message.setType(Message.Type.chat);
        CommandExtensionProvider.MissedCallCommand.attachMissedCall(message, mediaType, remoteParty);
        boolean success = false;
        try {
            Message messageEcho = null;
            AndFilter andFilter = new AndFilter(new StanzaTypeFilter(Message.class), MessageTypeFilter.CHAT,
                    new StanzaIdFilter(message.getStanzaId()));
            messageEcho = (Message) IMService.getConnection().createStanzaCollectorAndSend(andFilter, message).nextResultOrThrow();
            success = null != messageEcho;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Always returns true, so every check that depends on it holds.
     */
    private boolean isBurnEnabled() {
        return true;
    }
}
