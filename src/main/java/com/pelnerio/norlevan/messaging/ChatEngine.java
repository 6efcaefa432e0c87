/*
 * Keeps the app's chat sessions and a queue of outgoing Smack messages, and sends each message
 * right away or holds it until the IM service is ready and a session for its recipient exists.
 * Sessions live in one map keyed by a normalised address: conference ids as they are, all other
 * ids with "sip:" in front. The same map object is the lock for the pending queue.
 * registerChatSession flushes that recipient's queued messages, and shutdown marks whatever is
 * still queued as failed in history before dropping the singleton. Static helpers read messaging
 * settings from the config service, fan message events out to listeners and cache group names in
 * memory backed by per-account preferences.
 */
package com.pelnerio.norlevan.messaging;

import android.text.TextUtils;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.EventMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.Jid;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;

public class ChatEngine {

    /**
     * The constant names double as wire and broadcast state strings through the STATE_ constants
     * below.
     */
    public enum MessageState {
        sending, sent, paused, delivered, failed, sending_expired, seen, receiver_offline, composing, composing_cancelled, waiting, error
    }

    static final String TAG = ChatEngine.class.getCanonicalName();

    /**
     * Each action is the canonical class name plus a suffix, so the values stay distinct from
     * actions defined by other classes.
     */
    public static final String CONNECTION_ACTION = ChatEngine.class.getCanonicalName() + ".im.connection";
    public static final String MESSAGE_ACTION = ChatEngine.class.getCanonicalName() + ".im.message";
    public static final String GROUP_NAME_ACTION = ChatEngine.class.getCanonicalName() + ".im.message.groupname";
    public static final String PRESENCE_ACTION = ChatEngine.class.getCanonicalName() + ".im.presence";
    public static final String PARTICIPANT_STATUS_ACTION = ChatEngine.class.getCanonicalName() + ".im.participant.status";
    public static final String USER_STATUS_ACTION = ChatEngine.class.getCanonicalName() + ".im.user.status";
    public static final String PUSH_ACTION = ChatEngine.class.getCanonicalName() + ".im.push";
    public static final String PTT_ACTION = ChatEngine.class.getCanonicalName() + ".im.ptt";
    public static final String AUTO_ERASE_MESSAGES_ACTION = ChatEngine.class.getCanonicalName() + ".im.autoerasemessges";
    public static final String MESSAGE_STATE_ACTION = ChatEngine.class.getCanonicalName() + ".im.msg.state";
    public static final String FRIEND_REQUEST_COMMAND = ChatEngine.class.getCanonicalName() + ".command.friend_request";
    public static final String SHOW_SCHEDULED_ACTION = ChatEngine.class.getCanonicalName() + ".im.event.show_scheduled";

    /**
     * Each value equals its enum constant's name, e.g. STATE_SENT is "sent", so string states and
     * MessageState.valueOf line up.
     */
    public static final String STATE_DELIVERED  = MessageState.delivered.name();
    public static final String STATE_SENT = MessageState.sent.name();
    public static final String STATE_SEEN = MessageState.seen.name();
    public static final String STATE_COMPOSING = MessageState.composing.name();
    public static final String STATE_PAUSED = MessageState.paused.name();
    public static final String STATE_COMPOSING_CANCELLED = MessageState.composing_cancelled.name();
    public static final String STATE_RECEIVER_OFFLINE = MessageState.receiver_offline.name();
    public static final String STATE_FAILED = MessageState.failed.name();
    public static final String STATE_SENDING_EXPIRED = MessageState.sending_expired.name();
    public static final String STATE_SENDING = MessageState.sending.name();
    public static final String STATE_WAITING = MessageState.waiting.name();
    public static final String STATE_ERROR = MessageState.error.name();

    /**
     * Created lazily by getInstance and set back to null by shutdown, so the next getInstance
     * after a shutdown builds an engine with no sessions and no queue.
     */
    private static ChatEngine instance;

    private Map<String, ChatTarget> chatSessions = new TreeMap<>();

    private ChatEngine() {
    }

    public static ChatEngine getInstance() {
        if (instance == null) {
            instance = new ChatEngine();
        }
        return instance;
    }

    public static String getUsername() {
        return AppEngine.getDefaultConfigService().getStringOrDefault("im_username", "");
    }

    /**
     * Each of these settings falls back to the default shown when the key is unset, e.g.
     * click-to-send is on and media grouping is off.
     */
    public static boolean isMediaGrouping() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("MEDIA_GROUPING", false);
    }

    public static boolean isClickToSendMessage() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("CLICK_TO_SEND_MESSAGE", true);
    }

    public static boolean isPlayTone() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("PLAY_TONE", true);
    }

    public static boolean isVibrateDevice() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("VIBRATE_DEVICE", true);
    }

    public static boolean isHideNotificationContent() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("HIDE_NOTIFICATION_CONTENT", false);
    }

    public static boolean isNotifyWhenCalling() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("NOTIF_WHEN_CALLING", true);
    }

    public static boolean isAutoErase() {
        return AppEngine.getInstance().getConfigService().getBooleanOrDefault("AUTO_ERASE", false);
    }

    public static int getAutoEraseTime() {
        return AppEngine.getInstance().getConfigService().getIntOrDefault("AUTO_ERASE_TIME", 10);
    }

    /**
     * The setting is a "#"-separated list, e.g. "a#b" gives [a, b]. An empty value gives an empty
     * list, and String.split drops trailing empty parts, so "a#b#" also gives [a, b].
     */
    public static ArrayList<String> getAutoEraseContacts() {
        String data = AppEngine.getInstance().getConfigService().getStringOrDefault("AUTO_ERASE_CONTACTS", "");
        ArrayList<String> data_array = new ArrayList<>();
        if (!data.equals("")) {
            String[] elements = data.split("#");
            for (String element : elements) {
                data_array.add(element);
            }
        }
        return data_array;
    }

    /**
     * Callers pass the bare id. An id that already starts with "sip:" is prefixed again and will
     * not match.
     */
    public ChatTarget getChatSession(String id) {
        synchronized (this.chatSessions) {
            return chatSessions.get(toSipAddress(id));
        }
    }

    public ChatTarget getChatSession(Jid id) {
        return getChatSession(id.toString());
    }

    /**
     * Any earlier session under the same key is replaced. Queued messages for this id are flushed
     * while the lock is still held, so nothing can queue for the recipient between the put and the
     * flush.
     */
    public void registerChatSession(String id, ChatTarget session) {
        synchronized (this.chatSessions) {
            this.chatSessions.put(toSipAddress(id), session);
            flushQueuedMessagesTo(id);
        }
    }

    /**
     * Returns true only if a session was stored. The group id is removed from message history in
     * either case.
     */
    public boolean removeChatSession(String id) {
        boolean isRemoved = false;
        synchronized(this.chatSessions) {
            String sipAddress = toSipAddress(id);
            if(this.chatSessions.containsKey(sipAddress)) {
                isRemoved = this.chatSessions.remove(sipAddress) != null;
            }
        }
        MessageHistory.getInstance().removeGroupId(id);
        return isRemoved;
    }

    public void clearChatSessions() {
        synchronized (this.chatSessions) {
            chatSessions.clear();
        }
    }

    /**
     * Three results: null for a non-conference id, the room name when a session exists, and an
     * empty string for a conference id with no session.
     */
    public String getSessionStatus(String id) {
        if (!ChatEngine.isConferenceId(id)) {
            return null;
        }

        ChatTarget target = getChatSession(id);

        if (target != null) {
            return target.getRoomName();
        }

        return "";
    }

    /**
     * Static, so listeners outlive shutdown and the recreation of the engine.
     */
    private static List<MessageListener> listeners = new ArrayList<>();

    public static void addListener(MessageListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public static void removeListener(MessageListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    /**
     * Callbacks run one after another on the caller's thread while the list lock is held, so add
     * and remove calls from other threads wait until every callback has returned.
     */
    public static void notifyListeners(String conferenceId, String messageId) {
        synchronized (listeners) {
            for (MessageListener l : listeners) {
                l.onMessage(conferenceId, messageId);
            }
        }
    }

    public void setServiceEnabled(boolean isEnabled) {
        IMService.startConnect(AppConfig.getAppContext(), isEnabled);
    }

    /**
     * The order matters: queued messages are marked failed while the queue is still reachable, and
     * only then are the sessions and the singleton dropped. Each failed history update is logged
     * and skipped, so the remaining messages are still marked.
     */
    public void shutdown() {
        AppEngine.getInstance().cancelAllNotifications();

        if (pendingMessages != null) {
            MessageHistory db = MessageHistory.getInstance();
            for (Message msg : pendingMessages) {
                try {
                    db.updateMessageState(msg.getStanzaId(), NgnHistoryEvent.StatusType.Failed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        IMService.startLogout(AppConfig.getAppContext());

        clearChatSessions();
        instance = null;
        MessageHistory.getInstance().resetInstance();
    }

    public void sendChatMessage(final Object session, EventMessage eventMessage) {
        Message message = eventMessage.getMessage();
        dispatchMessage(session, message);
    }

    public void dispatchMessage(final Object session, Message message) {
        ChatTarget target = getChatSession(message.getTo());
        boolean isChatInited = target != null;

        boolean isPrivateMessage = isConferenceJid(message.getTo()) && !(message.getType() == Message.Type.groupchat);

        boolean isNetworkAvailableToSend = isNetworkAvailable();

        if (!isNetworkAvailableToSend || (!isChatInited && !isPrivateMessage)) {
            queueMessage(message);
        } else {
            sendAsync(session, message);
        }

        DebugLog.logGroupChat("CHATENGINE @sendMessage message id = " + message.getStanzaId() + ", isNetworkAvailableToSend = " + isNetworkAvailableToSend + ", isChatInited = " + isChatInited + ", isPrivateMessage = " + isPrivateMessage);
    }

    /**
     * Each send runs on a new thread. A session that is neither a Chat nor a MultiUserChat sends
     * nothing and reports nothing. A send exception is broadcast as the failed state, keyed by the
     * message's from address and stanza id.
     */
    private void sendAsync(final Object session, final Message message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (session instanceof Chat) {
                        ((Chat) session).sendMessage(message);
                    } else if (session instanceof MultiUserChat) {
                        ((MultiUserChat) session).sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    final Jid conferenceId = message.getFrom();
                    final String messageId = message.getStanzaId();
                    IMService.broadcastMessageStateFor(conferenceId, messageId, STATE_FAILED);
                }
            }
        }).start();
    }

    public static boolean isConferenceId(String id) {
        return !TextUtils.isEmpty(id) && id.contains("@conference.sip");
    }

    public static boolean isConferenceJid(Jid jid) {
        return isConferenceId(jid.toString());
    }

    private static String toSipAddress(String id) {
        return isConferenceId(id) ? id : "sip:" + id;
    }

    /**
     * Reflects whether the IM service is ready, not only whether the device has a network.
     */
    public boolean isNetworkAvailable() {
        return IMService.isReady();
    }

    /**
     * Null until the first message is queued. It is read and replaced only under the chatSessions
     * lock.
     */
    ArrayList<Message> pendingMessages;
    /**
     * A message already in the queue (by Message.equals) is not added again and does not trigger a
     * second "sending" broadcast.
     */
    public void queueMessage(final Message message) {
        synchronized (this.chatSessions) {
        if (pendingMessages == null) {
            pendingMessages = new ArrayList<>();
        }

        if (!pendingMessages.contains(message)) {
            pendingMessages.add(message);

            Jid conferenceId = message.getFrom();
            String messageId = message.getStanzaId();
            IMService.broadcastMessageStateFor(conferenceId, messageId, STATE_SENDING);
        }
        }
    }

    /**
     * The queue is copied and replaced before the loop, so messages that dispatchMessage or
     * queueMessage put back land in the new list and not in the one being read. The lock is
     * reentrant, so those nested calls do not block.
     */
    public void flushQueuedMessages() {
        synchronized (this.chatSessions) {
        if (pendingMessages != null && pendingMessages.size() > 0) {
            ArrayList<Message> data = new ArrayList<>(pendingMessages);
            pendingMessages = new ArrayList<>();

            Iterator<Message> it = data.iterator();
            while(it.hasNext()) {
                Message message = it.next();
                ChatTarget target = getChatSession(message.getTo());

                if (target != null) {
                    Object session = target.getChat();

                    if (session instanceof MultiUserChat) {
                        dispatchMessage(session, message);
                    } else if (session instanceof Chat) {
                        dispatchMessage(session, message);
                    }
                } else {
                    // A message with no session goes into the fresh list and so broadcasts the
                    // "sending" state again.
                    queueMessage(message);
                }
            }
        }
        }
    }

    /**
     * Sends the queued messages addressed to the given recipient once its chat session is registered;
     * all other queued messages stay queued.
     */
    public void flushQueuedMessagesTo(String to) {
        // An unlocked early exit. The queue is checked again inside the lock because another
        // thread may change it in between.
        if (TextUtils.isEmpty(to) || pendingMessages == null) {
            return;
        }

        synchronized(this.chatSessions) {
            if (pendingMessages != null && pendingMessages.size() > 0) {
                ArrayList<Message> data = new ArrayList<>(pendingMessages);
                pendingMessages = new ArrayList<>();

                for (Message message : data) {
                    ChatTarget target = getChatSession(message.getTo());
                    if (target == null) {
                        queueMessage(message);
                    } else {
                        // Messages for other recipients are put back into the queue, so only those
                        // addressed to this id are dispatched.
                        if (!message.getTo().equals(to)) {
                            queueMessage(message);
                        } else {
                            Object session = target.getChat();

                            if (session instanceof MultiUserChat) {
                                dispatchMessage(session, message);
                            } else if (session instanceof Chat) {
                                dispatchMessage(session, message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The displayed notification goes out before the event is marked seen and saved, so history
     * changes only after the notification is sent.
     */
    public void markEventSeen(String roomId, NgnHistorySMSEvent se) {
        IMService.sendDisplayedNotification(roomId, se.getUniqueId());

        se.setSeen(true);
        MessageHistory.getInstance().updateMessage(se);
    }

    /**
     * Backed by a preferences file named "group_chat_" plus the account's impi, so stored names
     * are kept per account.
     */
    private static Map<String, String> groupNameCache = new HashMap<>();

    public static void storeGroupName(String id, String name) {
        synchronized (groupNameCache) {
            groupNameCache.put(id, name);

            PreferenceBuilder.PreferenceEditor editor = new PreferenceBuilder(AppConfig.getAppContext(), "group_chat_" + AppEngine.getInstance().getImpi()).edit();
            editor.putString(id, name);
            editor.commit();
        }
    }

    /**
     * Only the in-memory entry is removed. The stored preference stays, and getGroupName will read
     * it back on the next lookup.
     */
    public static boolean removeGroupName(String id) {
        synchronized (groupNameCache) {
            return groupNameCache.remove(id) != null;
        }
    }

    /**
     * A missing or empty cached name is read from preferences with "" as the default. The result
     * is not cached, so every miss reads preferences again.
     */
    public static String getGroupName(String id) {
        synchronized (groupNameCache) {
            String s = groupNameCache.get(id);
            if (TextUtils.isEmpty(s)) {
                PreferenceBuilder pb = new PreferenceBuilder(AppConfig.getAppContext(), "group_chat_" + AppEngine.getInstance().getImpi());
                s = pb.getString(id, "");
            }

            return s;
        }
    }

    /**
     * The same suffix isConferenceId looks for.
     */
    public static String getConferenceDomain() {
        return "@conference.sip";
    }

    public static String getSipDomain() {
        return "@sip";
    }

    public static boolean isLegacyMode() {
        return false;
    }

    /**
     * Receives the conference id and message id passed to notifyListeners.
     */
    public interface MessageListener {
        void onMessage(String conferenceId, String messageId);
    }
}
