/*
 * Extends the base engine with this app's push and notification handling. Push events are passed
 * on to a PushHelper. Call, chat, message, meeting, push and scheduled notifications are built by
 * buildNotification and posted through postNotificationFull, which picks flags, sound, LED,
 * vibration and the launch intent's action extra from the notification id. Message notifications
 * keep per-chat counts and ids, a list of pending senders and a current tag, and the cancel
 * methods reset these together. Project defaults from an XML resource are loaded in a static block
 * before getInstance creates the single engine, which also holds login, password and reload
 * helpers backed by the config service.
 */
package com.pelnerio.norlevan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.ContactLoader;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.service.remote.RosterSync;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norlevan.wifi.NgnEngine;
import org.norlevan.wifi.NgnNativeService;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.AudioService;
import org.norlevan.ngn.services.ConfigService;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.ConfigServiceImpl;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.Predicate;

/**
 * Singleton engine, obtained through getInstance(), that owns this app's notification state:
 * per-chat counts and ids, the senders behind the summary message notification, and its tag.
 */
public class AppEngine extends NgnEngine
{

    /**
     * Starting and stopping push delivery go to the PushHelper made in the constructor.
     */
    public void startServices()
    {
        pushHelper.startPushNotificationService();
    }

    public void stopServices()
    {
        pushHelper.stopPushNotificationService();
    }

    public void stopPushService(String name)
    {
        pushHelper.stopPushServiceByName(name);
    }

    public void onPushTokenReceived(int serviceId, String token)
    {
        // A null or empty token is dropped, so the helper hears of a connected service only when a
        // real token arrived.
        if(TextUtils.isEmpty(token))
            return;
        else
            pushHelper.onPushServiceConnected(serviceId, token);
        return;
    }

    public boolean isFirebasePushEnabled()
    {
        return pushHelper.isFirebasePushEnabled();
    }

    /**
     * The two overloads pass on either a raw payload string or a key-value map, unchanged,
     * together with the pass-through flag.
     */
    public void onPushMessageReceived(int serviceId, Context context, String payload, boolean passThrough)
    {
        pushHelper.onPushMessageReceived(serviceId, context, payload, passThrough);
    }

    public void onPushMessageReceived(int serviceId, Context context, Map<String, String> map, boolean passThrough)
    {
        pushHelper.onPushMessageReceived(serviceId, context, map, passThrough);
    }

    @Override
    public boolean start()
    {
        DebugLog.logSip("ENGINE @start");
        // The base start runs first, and its result is returned even when defaults are reapplied
        // below.
        boolean flag = super.start();
        SettingsStore configservice2 = getInstance().getConfigService();
        String s = configservice2.getStringOrDefault("default_configuration_version", "");
        String s1 = AppConfig.getAppContext().getString(R.string.settings_version);
        // This is a case-insensitive text comparison, not a numeric one: for example "2.10" sorts
        // below "2.9" because '1' comes before '9'. A stored version below the resource version
        // stores the new one and reapplies the config defaults.
        if(s.compareToIgnoreCase(s1) < 0)
        {
            SettingsStore configservice = getInstance().getConfigService();
            // The new version is committed before applyDefaults, so the next start compares equal
            // and skips the upgrade.
            configservice.putString("default_configuration_version", s1);
            configservice.commit();
            ConfigServiceImpl.applyDefaults();
        }
        return flag;
    }

    public static Notification buildNotification(int i, CharSequence charsequence, CharSequence charsequence1, CharSequence charsequence2)
    {
        Context context = AppConfig.getAppContext();
        // i is the drawable id used as the small icon; the time shown is the moment of the call.
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(context)).setTicker(charsequence).setContentTitle(charsequence1).setContentText(charsequence2).setSmallIcon(i).setWhen(System.currentTimeMillis());
        return builder.build();
    }

    /**
     * Uses the app name as title and s as both ticker and body, with no extras.
     */
    private void postNotification(int i, int j, String s)
    {
        postNotificationWithExtras(i, j, s, null);
    }

    private void postNotificationWithExtras(int i, int j, String s, Bundle bundle)
    {
        Context context = AppConfig.getAppContext();
        // The app name becomes the title, and the message is both ticker and content text.
        String s1 = context.getString(R.string.app_name);
        postNotificationFull(i, j, s, s1, s, bundle);
    }

    private void postNotificationFull(int i, int j, CharSequence charsequence, CharSequence charsequence1, CharSequence charsequence2, Bundle bundle)
    {
        // Nothing is posted before the engine has started; started is inherited from the base
        // engine.
        if(!started)
            return;
        // Paired with NorleVan.endNotification at the end of this method, and no return falls
        // between them.
        NorleVan.beginNotification();
        Notification notification = buildNotification(j, charsequence, charsequence1, charsequence2);
        Context context = AppConfig.getAppContext();
        Intent intent = new Intent(context, Main.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setData(Uri.parse((new StringBuilder("time://")).append(System.currentTimeMillis()).toString()));
        String meetingId = null;
    	// The bundle carries two private keys that are removed before the rest becomes intent
    	// extras. number sets the count shown only when above 1. tag becomes both a routing extra
    	// and the notification tag passed to notify.
    	if(bundle != null){
    		int number = bundle.getInt("number");
    		if(number > 1){
    			notification.number = number;
    		}
    		bundle.remove("number");
    		meetingId = bundle.getString("tag");
    		bundle.remove("tag");
            intent.putExtras(bundle);
    	}
        // The notification id selects the behaviour, and ids not listed are simply auto-cancelled.
        // Some cases replace i, which changes both the PendingIntent request code and the id given
        // to notify.
        switch(i)
        {

        default:
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            break;

        // Message and incoming-call notifications. Sound follows isLogEnabled. When
        // isNotificationEnabled, the pattern waits 200 ms and then vibrates 400 ms. With read
        // receipts disabled and a tag present, i becomes that chat's id from notificationIds.
        case 19933893:
            ChatSettings chatsettings = ChatSettings.getInstance();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            applyLedFlash(notification);
            if(chatsettings.isLogEnabled())
                applySound(notification);
            if(chatsettings.isNotificationEnabled())
                setVibration(notification, (new long[] {200L, 400L}));
            intent.putExtra("action", 4);
            if(meetingId != null)
            {
                intent.putExtra("remote_party", meetingId);
                if(!!ChatSettings.getInstance().isReadReceiptDisabled())
                    i = notificationIds.get(meetingId).intValue();
            }
            break;
        // Meeting notifications use the meeting id modulo 2147483647 as their id, so each meeting
        // gets its own notification, matching cancelMeetingNotification. For example "2147483650"
        // gives 3. A non-numeric id throws, leaves j1 at -1 and keeps the case id.
        case 19833905:
        case 19833898:
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            applySound(notification);
            intent.putExtra("action", 9);
            if(meetingId != null)
            {
                intent.putExtra("meetingId", meetingId);
                int j1 = -1;
				long l1;
				try {
					l1 = Long.parseLong(meetingId) % 2147483647L;
	                j1 = (int)l1;
				} catch (Exception e) {
					e.printStackTrace();
				}                
                if(j1 != -1)
                    i = j1;
            }
            break;

        // The ongoing call notification is not auto-cancelled, so it stays until
        // cancelCallNotification removes it.
        case 19833892:
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            applyLedFlash(notification);
            intent.putExtra("action", 2);
            break;

        case 19833907:
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            applyLedFlash(notification);
            applySound(notification);
            intent.putExtra("action", 15);
            if(meetingId != null)
                intent.putExtra("jid", meetingId);
            break;

        // The message text itself goes to the launch intent, with the optional tag under "tag".
        case 19833901:
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            applySound(notification);
            intent.putExtra("action", 11);
            intent.putExtra("message", charsequence);
            if(meetingId != null)
                intent.putExtra("tag", meetingId);
            break;

        // Push notifications always flash and vibrate with the 200/400 ms pattern, unlike message
        // notifications, where vibration depends on settings.
        case 19833899:
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            applyLedFlash(notification);
            setVibration(notification, (new long[] {200L, 400L}));
            intent.putExtra("action", 8);
            if(bundle != null)
            	intent.putExtras(bundle);
            break;
        }
        // FLAG_UPDATE_CURRENT lets a later post with the same request code replace the extras of
        // the existing pending intent.
        notification.contentIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The tag (null when none) and the id together identify the notification, so a cancel must
        // pass the same pair; cancel(id) matches only untagged ones.
        notificationManager.notify(meetingId, i, notification);
        NorleVan.endNotification();
    }

    static void applyLedFlash(Notification notification)
    {
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Opaque LED colour, blinking 300 ms on and 3000 ms off.
        notification.ledARGB = Color.argb(255, 66, 192, 251);
        notification.ledOnMS = 300;
        notification.ledOffMS = 3000;
    }

    static void setVibration(Notification notification, long al[])
    {
        notification.vibrate = al;
    }

    static void applySound(Notification notification)
    {
        // ORs in the default sound without clearing other default flags.
        notification.defaults |= Notification.DEFAULT_SOUND;
    }

    public void showPushNotification(Context context, String s, String s1, Bundle bundle)
    {
        DebugLog.logSip((new StringBuilder("ENGINE @showPushNotif ")).append(s).append(", ").append(s1).toString());
        // The push key goes in as the notification tag, which cancelPushNotification later matches
        // together with the push id.
        if(s != null){
        	if(bundle == null){
        		bundle = new Bundle();
        	}
            bundle.putString("tag", s);
        }
        postNotificationWithExtras(19833899, R.drawable.application_notification, s1, bundle);
    }

    public void cancelPushNotification(String s)
    {
        DebugLog.logSip((new StringBuilder("ENGINE @cancelPushNotif ")).append(s).toString());
        notificationManager.cancel(s, 19833899);
    }

    public static boolean isLoggedIn(){
    	// Logged in means the default config holds a non-empty logged-in user; logout blanks it.
    	return !TextUtils.isEmpty(getDefaultConfigService().getStringOrDefault("GLOBAL_GENERAL_LOGGEDIN_USER", ""));
    }

    /**
     * A meeting push with mcc_event 1 (started): the notification opens the meeting (action 9).
     */
    public void onLoginStateChanged(String s)
    {
        // The meeting id is sent as the tag, which also sets the notification id in the meeting
        // branch of postNotificationFull.
        Bundle bundle = new Bundle();
        bundle.putString("tag", s);
        postNotificationWithExtras(19833905, R.drawable.application_notification, AppConfig.getAppContext().getString(R.string.string_meeting_started), bundle);
    }

    /**
     * A meeting push with mcc_event 0 (added): the notification opens the meeting (action 9).
     */
    public void onLoginError(String s)
    {
        Bundle bundle = new Bundle();
        bundle.putString("tag", s);
        postNotificationWithExtras(19833898, R.drawable.application_notification, AppConfig.getAppContext().getString(R.string.string_incoming_meeting), bundle);
    }

    public void showCallNotification(NgnHistoryEvent.StatusType statustype, MeetingSession meetingsession)
    {
        Context context = AppConfig.getAppContext();
        Resources resources = context.getResources();
        String s = resources.getString(R.string.string_incall);
        int i = R.drawable.application_notification;
        int j = 0;
        // The text depends on direction. Incoming names the caller. Outgoing shows a conference
        // when isRemoteSet is true, a ptt conference when the remote party ends with the non-empty
        // ptt SIP property, and otherwise the callee's name.
        if(statustype == NgnHistoryEvent.StatusType.Incoming)
        {
            s = resources.getString(R.string.string_call_incoming_from, new Object[] {
                meetingsession.getRemotePartyDisplayName()
            });
        } else
        if(statustype == NgnHistoryEvent.StatusType.Outgoing)
        {
            if(meetingsession.isRemoteSet())
            {
                s = resources.getString(R.string.string_call_conference);
                j = R.drawable.application_notification;
            } else
            {
                String s1 = getSipService().getProperty("ptt");
                if(TextUtils.isEmpty(s1) || !meetingsession.getRemoteParty().endsWith(s1))
                {
                    String s2 = meetingsession.getRemotePartyDisplayName();
                    s = resources.getString(R.string.string_call_outgoing_to, new Object[] {
                        s2
                    });
                } else
                {
                    s = resources.getString(R.string.string_call_ptt_conference);
                    j = R.drawable.application_notification;
                }
            }
        }
        // A nonzero j, set only by the conference branches, replaces the icon.
        if(j == 0)
            NgnMediaType.isVideoType(meetingsession.getMediaType());
        else
            i = j;
        Bundle bundle = new Bundle();
        // The session id reaches the launch intent as the "session-id" extra.
        bundle.putLong("session-id", meetingsession.getId());
        postNotificationWithExtras(19833892, i, s, bundle);
    }

    public void cancelCallNotification()
    {
        notificationManager.cancel(19833892);
    }

    public void refreshCallNotification()
    {
    	// With no active meeting session the call notification is removed; otherwise a generic
    	// in-call text is reposted under the same id.
    	if(!MeetingSession.hasActiveSession())
        {
            cancelCallNotification();
        } else
        {
            Context context = AppConfig.getAppContext();
            String s = context.getString(R.string.string_incall);
            postNotification(19833892, R.drawable.application_notification, s);
        }
    }

    public void refreshChatNotification()
    {
    	// Looks for any SIP session with a chat media type; finding none cancels the chat
    	// notification.
    	if(!NgnSipSession.hasSessionMatching(new Predicate<NgnSipSession>() {
    		@Override
    		public boolean matches(NgnSipSession session) {
    			return session != null && NgnMediaType.isChat(session.getMediaType());
    		}
		})){
            notificationManager.cancel(19833896);
        } else
        {
            Context context = AppConfig.getAppContext();
            String s = context.getString(R.string.string_chat);
            postNotification(19833896, R.drawable.application_notification, s);
        }
    }

    public void showIncomingCall(String s, String s1)
    {
        // Limited builds post no incoming-call notification, and showMessageNotification returns
        // early for them in the same way.
        if (EsfpProject.isLimitedBuild())
            return;
        // Clears the summary message notification and pending senders first, because this post
        // uses the same id.
        cancelMessageNotifications();
        Bundle bundle = new Bundle();
        bundle.putString("remote_party", s1);
        Context context = AppConfig.getAppContext();
        String s2 = context.getString(R.string.app_name);
        // The caller is put under remote_party rather than tag, so the post is untagged and skips
        // the per-chat id lookup.
        postNotificationFull(19933893, R.drawable.application_notification, s, s2, s, bundle);
    }

    private void showMessageNotification(String s, NgnHistorySMSEvent ngnhistorysmsevent, String payload)
    {
        if (EsfpProject.isLimitedBuild())
            return;
        int i;
        int j;
        String s2;
        CharSequence s3;
        java.lang.CharSequence charsequence;
        // flag is true when read receipts are enabled: all chats then merge into one summary
        // notification. When they are disabled, each chat key keeps its own tagged notification.
        boolean flag = !ChatSettings.getInstance().isReadReceiptDisabled();
        // The count per chat key starts at 1 and grows by one per message: the third message in a
        // chat gives 3, which becomes the notification number.
        if(notificationCounts.get(payload) == null)
            i = -1;
        else
            i = notificationCounts.get(payload).intValue();
        if(i == -1)
            j = 1;
        else
            j = i + 1;
        notificationCounts.put(payload, Integer.valueOf(j));
        Context context = AppConfig.getAppContext();
        Resources resources = context.getResources();
        String s1;
        Bundle bundle = new Bundle();
        bundle.putInt("number", j);
        if(ngnhistorysmsevent != null)
        {
            // Group chats get highlighted text and the chat's name, or a name from ChatUtils when
            // that is empty. Other chats get plain formatted text and no title.
            final NgnGroupChat chat = historyService.getGroupChat(payload);
            if(chat != null)
            {
                charsequence = UiHelper.formatMessageHighlight(AppConfig.getAppContext(), ngnhistorysmsevent, s);
                s1 = chat.getName();
                if(TextUtils.isEmpty(s1))
                    s1 = ChatUtils.getContactChatName(payload);
            } else
            {
                charsequence = UiHelper.formatMessageNotification(AppConfig.getAppContext(), ngnhistorysmsevent);
                s1 = null;
            }
        } else
        {
            charsequence = resources.getString(R.string.string_new_message, new Object[] {
                s
            });
            s1 = null;
        }
        // Per-chat mode: the first message of a chat records id 19933894 for it, the chat key
        // becomes the tag, and the title is the chat name or else the sender s.
        if(!flag)
        {
            if(notificationIds.get(payload) == null)
                notificationIds.put(payload, Integer.valueOf(19933894));
            bundle.putString("tag", payload);
            s2 = TextUtils.isEmpty(s1) ? s : s1;
            s3 = charsequence;
        } else
        {
            // Summary mode: each sender is recorded once. With two or more senders, the tagged
            // summary is cancelled and this post is untagged. With one sender, the chat key stays
            // the tag, so the new post replaces the old one.
            if(!pendingParties.contains(s))
                pendingParties.add(s);
            if(pendingParties.size() > 1)
            {
                cancelNotification(currentTag, false);
                currentTag = null;
            } else
            {
                currentTag = payload;
                bundle.putString("tag", payload);
            }
            // This also clears the count just stored, so in summary mode each message starts again
            // at 1 and no number is shown.
            clearMessageNotifications();
            s2 = resources.getString(R.string.app_name);
            s3 = resources.getString(R.string.string_received_message);
        }
        // The message text is the ticker in both modes; inside postNotificationFull the shared id
        // is swapped for the chat's id in per-chat mode.
        postNotificationFull(19933893, R.drawable.application_notification, charsequence, s2, s3, bundle);
        return;
    }

    public void onMessageReceived(String payload, NgnHistorySMSEvent ngnhistorysmsevent, String s1)
    {
        // ngnhistorysmsevent is dereferenced below, so it must be non-null here, unlike the null
        // branch in showMessageNotification; s1 is the chat key checked for muting.
        if(!isLoggedIn())
            return;
        if(ChatSettings.getInstance().isMuted(s1))
            return;
        if(ngnhistorysmsevent.isOfflineMessage()) // skipping offline messages
            return;
        // The sender shown is the contact's display name when the number is known, and the raw
        // number otherwise.
        NgnContact ngncontact = getContactService().getContactByNumber(payload);
        String requestId = payload;
        if(ngncontact != null)
            requestId = ngncontact.getDisplayName();
        showMessageNotification(requestId, ngnhistorysmsevent, s1);
    }

    public void cancelMessageNotifications()
    {
        // Cancels the tagged summary and resets summary state; per-chat counts and ids are left
        // alone.
        notificationManager.cancel(currentTag, 19933893);
        currentTag = null;
        pendingParties.clear();
        pendingCount = 0;
    }

    public void cancelNotification(String s, boolean flag)
    {
        int i;
        // Uses the chat's stored id only when read receipts are disabled and one exists, and
        // otherwise the shared message id. flag true also forgets the chat's count and id.
        if(ChatSettings.getInstance().isReadReceiptDisabled() && notificationIds.get(s) != null)
            i = notificationIds.get(s).intValue();
        else
            i = 19933893;
        notificationManager.cancel(s, i);
        if(flag)
        {
            notificationCounts.remove(s);
            notificationIds.remove(s);
        }
    }

    public void clearMessageNotifications()
    {
        // Passes false so nothing is removed from the map while its key set is iterated, which
        // would throw ConcurrentModificationException; both maps are cleared afterwards.
        for(String key : notificationCounts.keySet())
            cancelNotification(key, false);

        notificationCounts.clear();
        notificationIds.clear();
    }

    public void showScheduledMessage(String s)
    {
        // Any earlier untagged scheduled notification is removed first, so only the latest one
        // shows.
        notificationManager.cancel(19833904);
        postNotificationFull(19833904, R.drawable.application_notification, s, "Schedule Message", s, null);
    }

    public void showTaggedNotification(String message, String meetingId)
    {
        Bundle bundle = new Bundle();
        bundle.putString("tag", meetingId);
        postNotificationWithExtras(19833901, R.drawable.application_notification, message, bundle);
    }

    /**
     * A meeting call has ended: its meeting notification is removed, and pushes for it are no
     * longer skipped as pushes for the active meeting.
     */
    public void endMeeting(String meetingId)
    {
        cancelMeetingNotification(meetingId);
        // meetingId must be non-null because equals is called on it; the shared active id is
        // cleared only when it matches.
        if(meetingId.equals(McuUtils.activeMeetingId))
            McuUtils.activeMeetingId = null;
    }

    public void removeConference(String meetingId)
    {
        endMeeting(meetingId);
    }

    public void cancelMeetingNotification(String meetingId)
    {
        try {
            // Recomputes the id as postNotificationFull does (value modulo 2147483647), with the
            // meeting id as tag. A non-numeric id throws and is only logged, so nothing is
            // cancelled.
            long l = Long.parseLong(meetingId);
            long l2 = l % 0x7fffffffL;
            int requestId = (int)l2;
            notificationManager.cancel(meetingId, requestId);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    public void onReminderCancelled(String s)
    {
        cancelReminderNotification();
    }

    public void cancelReminderNotification()
    {
        notificationManager.cancel(19833903);
    }

    public void cancelAllNotifications()
    {
        // Removes every notification this app posted, tagged or not, without resetting the message
        // maps or pending senders.
        notificationManager.cancelAll();
    }

    @Override
    public Class<? extends NgnNativeService> getServiceClass()
    {
        return NativeService.class;
    }

    public static boolean isServiceRunning(Class<? extends Service> class1)
    {
        Context context = AppConfig.getAppContext();
        // getRunningServices is capped at Integer.MAX_VALUE entries, so the whole returned list is
        // scanned for a matching class and package name.
        List<ActivityManager.RunningServiceInfo> list = ((ActivityManager)context.getSystemService("activity")).getRunningServices(0x7fffffff);
        String s = class1.getName();
        String s1 = context.getPackageName();
        for(ActivityManager.RunningServiceInfo runningserviceinfo : list)
        {
            if(s.equals(runningserviceinfo.service.getClassName()) && s1.equals(runningserviceinfo.service.getPackageName()))
                return true;
        }
        return false;
    }

    // True when the activity is missing, finishing or (API 17+) already destroyed
    public static boolean isActivityFinished(Activity activity)
    {
        if(activity == null)
            return true;
        return activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    // Short getters for the engine's helpers and stores.
    public RosterSync getFriendList() { return RosterSync.getInstance(); }
    public HistoryManager getHistoryManager() { return historyManager; }
    public PushHelper getPushHelper() { return pushHelper; }
    public boolean isUiActive() { return NorleVan.isForeground(); }

    /**
     * A screen came to the front: SIP is registered again if it is not (e.g. after the screen-off
     * unregister), through NativeService action 2 (start and register).
     */
    public void onScreenResumed(String screenId)
    {
        if(!getSipService().isRegistered())
            NativeService.startWithAction(AppConfig.getAppContext(), 2);
    }

    public static AppEngine getInstance() {
    	// instance is the base engine's static field, hence the cast. A new engine is made when
    	// there is none or initialized is still false; initialized is set here, so later calls
    	// reuse the same engine.
    	if (instance == null || !initialized) {
			instance = new AppEngine();
			DebugLog.logSip("#ENGINE new instance now! => "+initialized);
			initialized = true;
		}
		return (AppEngine) instance;
	}

	private AppEngine() {
		// Notification state starts empty, and the history manager and push helper are created
		// here, so push calls work right after getInstance.
		currentTag = null;
        pendingParties = new ArrayList<String>();
        pendingCount = 0;
        paused = false;
        notificationCounts = new HashMap<String, Integer>();
        notificationIds = new HashMap<String, Integer>();
        historyManager = new HistoryManager(this);
        pushHelper = new PushHelper();
	}

	private final boolean paused;
    private static final String TAG2 = AppEngine.class.getCanonicalName();
    /**
     * Tag of the current summary message notification; null once several senders are pending or
     * after cancellation.
     */
    private String currentTag;
    /**
     * Distinct sender names since the last cancelMessageNotifications; a second entry switches the
     * summary to untagged.
     */
    private ArrayList<String> pendingParties;
    /**
     * Per chat key, the number of messages counted for its current notification.
     */
    private Map<String, Integer> notificationCounts;
    /**
     * Per chat key, the notification id used when read receipts are disabled.
     */
    private Map<String, Integer> notificationIds;
    private HistoryManager historyManager;
    private PushHelper pushHelper;
    private int pendingCount;
	private static boolean initialized;
    /**
     * Registers each item element of the projectdefaults XML as a config default, converted by its
     * type attribute to string, int or boolean; other types are ignored. Event 1 is END_DOCUMENT
     * and 2 is START_TAG. A bad int is logged and skipped, but a missing type attribute throws and
     * ends the whole parse through the outer catch.
     */
    private static void loadProjectDefaults()
    {
        try
        {
            XmlResourceParser xmlresourceparser = AppConfig.getAppContext().getResources().getXml(R.xml.projectdefaults);
            try
            {
                int i = xmlresourceparser.getEventType();
                do
                {
                    if(i == 1)
                        break;
                    String s = xmlresourceparser.getName();
                    if(i == 2 && s.equals("item"))
                    {
                        String s1 = xmlresourceparser.getAttributeValue(null, "name");
                        String s2 = xmlresourceparser.getAttributeValue(null, "value");
                        String s3 = xmlresourceparser.getAttributeValue(null, "type");
                        if(s3.equalsIgnoreCase("string"))
                        	ConfigServiceImpl.setDefault(s1, (Object) s2);
                        else
                        if(s3.equalsIgnoreCase("int"))
                            try
                            {
                            	ConfigServiceImpl.setDefault(s1, Integer.valueOf(Integer.parseInt(s2)));
                            }
                            catch(NumberFormatException numberformatexception)
                            {
                                Log.e(TAG2, (new StringBuilder("Invalid int value")).append(s2).append("for ").append(s1).toString());
                            }
                        else
                        if(s3.equalsIgnoreCase("boolean"))
                        	ConfigServiceImpl.setDefault(s1, Boolean.valueOf(Boolean.parseBoolean(s2)));
                    }
                    i = xmlresourceparser.next();
                } while(true);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                // The parser is closed whether parsing succeeds or fails.
                xmlresourceparser.close();
            }
        }
        catch(android.content.res.Resources.NotFoundException notfoundexception)
        {
            notfoundexception.printStackTrace();
        }
    }

    static 
    {
        // Runs once when the class is loaded, so defaults exist before the first getInstance().
        loadProjectDefaults();
    }

	/**
	 * Reloads state. It detaches the group manager, starts a background thread that syncs the
	 * profile from the server, then reloads chat settings, accounts, contacts and history on the
	 * calling thread before restarting SIP.
	 */
	public void stopEngine(boolean restart) {		
		ContactGroupManager.getInstance().detach();
        Thread t = new Thread() {
            public void run() {
            	ProfileManager.createInstance().syncFromServer();
            }
        };
        t.start();
        ChatSettings.getInstance().refreshSettings();
		getAccountStore().loadAccounts();
		getContactService().loadContacts(true);
		getHistoryService().load();
		getSipService().restart();
		EsfpProject.isNorlevanProject();
	}

    public void logout() {
		// Blanks both password keys and commits, then empties the logged-in user so isLoggedIn
		// turns false, and finally stops chat, contacts and history.
		getConfigService().putString("IDENTITY_PASSWORD", "");
		getConfigService().putString("OAUTH_PASS", "");
		getConfigService().commit();
		getDefaultConfigService().putString("GLOBAL_GENERAL_LOGGEDIN_USER",
				"", true);
		ChatEngine.getInstance().shutdown();
		getContactService().stop();
		getHistoryService().stop();
		ContactLoader.getInstance().reset();
	}
    
	public String getRealm() {
		// Falls back to "sip.example" when no realm has been stored.
		return getConfigService().getStringOrDefault("NETWORK_REALM",
				"sip.example");
	}

	public String getImpi() {
		return getConfigService().getStringOrDefault("IDENTITY_IMPI", "");
	}

	public String getPassword() {
		// The password is read from the key named by PASSWORD_KEY, or from IDENTITY_PASSWORD when
		// none is named; setPassword writes both.
		String key = getConfigService().getStringOrDefault("PASSWORD_KEY", "");
		if (TextUtils.isEmpty(key)) {
			key = "IDENTITY_PASSWORD";
		}
		return getConfigService().getStringOrDefault(key, "");
	}

	public boolean isSameNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return false;
		}
		// Adds a leading 0 when missing before a case-insensitive compare with the IMPI, e.g.
		// "123" becomes "0123".
		if (!number.startsWith("0")) {
			number = "0" + number;
		}
		return number.equalsIgnoreCase(getImpi());
	}
	
	public void setPassword(String password) {
		String key = getConfigService().getStringOrDefault("PASSWORD_KEY", "");
		// Skipped when the key is empty or IDENTITY_PASSWORD itself, since that key is always written next.
		// The SIP credentials are updated afterwards.
		if (!TextUtils.isEmpty(key) && !key.equals("IDENTITY_PASSWORD")) {
			getConfigService().putString(key, password, true);
		}
		getConfigService().putString("IDENTITY_PASSWORD", password, true);
		getSipService().updateCredentials();
	}
}
