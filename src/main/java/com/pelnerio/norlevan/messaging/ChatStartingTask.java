/*
 * Opens or reuses a one-to-one or group (MUC) chat session in the background and reports a result
 * code to a listener on the UI thread. doInBackground first checks for a session already
 * registered in ChatEngine; only when that gives code 0 does it bind to IMService, wait up to
 * timeout ms for BindingConnection to hand over the service, then build a ChatTarget and register
 * it. For groups, initMuc then joins the room and, when the extras mark the user as owner,
 * configures the room and invites members. Set the fields with the setters before execute(), since
 * doInBackground reads them on a worker thread.
 */
package com.pelnerio.norlevan.messaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.FileLogger;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.StringParts;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.parts.Resourcepart;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.utils.DebugLog;

public class ChatStartingTask extends AsyncTask<Void, Void, Integer> {
	static String TAG = ChatStartingTask.class.getCanonicalName();

	/**
	 * Broadcast action sent by subjectListener, with the new subject in the "group" extra.
	 */
	public static String roomChangeAction = "room_change";
	public static String roomNoticeChangeAction = "room_notice_change";

	public interface ChatCreateListener {
		public void onCreated(String jid, int result);
	}

	private ProgressDialog progressDialog;

	private Activity activity;
	private ChatEngine chatEngine;
	/**
	 * Session built by doInBackground for either chat kind; buildOutgoingEvent reads its room
	 * name, so it must run after a session was built.
	 */
	private ChatTarget mucSession;

	private IMService imService;
	private String jid;
	private List<String> members;
	private Bundle extras;
	private boolean showDialog;
	/**
	 * Derived from jid by setJid; decides group versus one-to-one handling throughout the task.
	 */
	private boolean isMuc;

	private boolean silenced = false;
	private boolean autoInvite = true;

	/**
	 * Monitor the worker waits on; BindingConnection sets its value to 1 when the service arrives.
	 */
	private ResultHolder waiter = new ResultHolder();
	/**
	 * Maximum wait for the service binding, in milliseconds.
	 */
	private final int timeout = 7000;
	private ChatCreateListener listener;


	public ChatStartingTask(Activity activity, String jid) {
		this.activity = activity;
		this.chatEngine = ChatEngine.getInstance();
		setJid(jid);
	}

	public void setJid(String jid) {
		this.jid = jid;
		// Kept in step with jid, so the constructor and any later setJid call both update the chat
		// kind.
		this.isMuc = ChatEngine.isConferenceId(jid);
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	public void setMembers(List<String> members) {
		// Sorts the caller's list in place, and inviteMembers may later remove from that same
		// list; a null list throws.
		Collections.sort(members);
		this.members = members;
	}

	public List<String> getMembers() {
		return this.members;
	}

	public void setListener(ChatCreateListener listener) {
		this.listener = listener;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}

	public boolean isOwner() {
		if (extras != null) {
			// Ownership comes only from the "owner" flag in extras, and it gates room
			// configuration and invites in initMuc.
			return extras.getBoolean("owner", false);
		}
		return false;
	}

	public void silence() {
		this.silenced = true;
	}

	public void setAutoInvite(boolean autoInvite) {
		this.autoInvite = autoInvite;
	}

	public void execute() {
		AsyncTaskUtil.executeParallel(this, new Void[0]);
	}


	@Override
	protected Integer doInBackground(Void... params) {
		DebugLog.logGroupChat("CHATSTARTINGTASK @doInBackground isLogged = " + IMService.isReady());
		if (!IMService.isReady() && NorleVan.getInstance() != null) {
			Log.e(TAG, "@SV ChatStartingTask > try to login now");
			connectXmpp();
		}
		// Result codes: 0 means no usable session yet, 1 ready, 307 redirected, 301 moved; for a
		// group a redirect or move overrides an earlier 1.
		int cc = 0;
		ChatTarget existingSession = chatEngine.getChatSession(jid);
		// A registered session with a live chat is reused; a one-to-one chat counts as ready
		// without further checks.
		if (existingSession != null && existingSession.getChat() != null) {
			if (isMuc) {
				if (((MultiUserChat) existingSession.getChat()).isJoined()) {
					cc = 1;
					FileLogger.logChat("Chat starting task > doInBackground > MUC - JOINED");
				}
				if (existingSession.isRedirected()) {
					cc = 307;
					FileLogger.logChat("Chat starting task > doInBackground > MUC - IS KICKED");
				} else if (existingSession.isMoved()) {
					cc = 301;
					FileLogger.logChat("Chat starting task > doInBackground > MUC - IS BANNED");
				}
			} else {
				cc = 1;
				FileLogger.logChat("Chat starting task, P2P");
			}
		} else if (isMuc) {
		}

		DebugLog.logGroupChat("CHATSTARTINGTASK @doInBackground result = " + cc);
		// Only code 0 builds a new session; 1, 307 and 301 are returned unchanged.
		if (cc == 0) {
			Context context = AppConfig.getAppContext();
			Intent intent = new Intent(context, IMService.class);
			ServiceConnection serviceConnection = new BindingConnection();

			// BIND_AUTO_CREATE creates the service if needed; the connection unbinds itself once
			// connected.
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			synchronized (waiter) {
				try {
					long deadline = System.currentTimeMillis() + timeout;
					long remaining = timeout;
					// Looping on both the flag and the remaining time means a spurious wakeup
					// neither ends the wait early nor restarts the full timeout; after 7000 ms
					// without a binding imService stays null and code 0 is returned.
					while (waiter.value == 0 && remaining > 0) {
						waiter.wait(remaining);
						remaining = deadline - System.currentTimeMillis();
					}
					if (imService != null) {
						try {
							if (isMuc) {
								mucSession = new ChatTarget(imService.getMultiUserChat(jid));
								mucSession.setParticipantList(members);
							} else {
								mucSession = new ChatTarget(imService.createChatWith(jid), jid);
							}
							// Registered before joining, so a later task finds this session even
							// when the join fails.
							chatEngine.registerChatSession(jid, mucSession);


							if (isMuc) {
								cc = initMuc((MultiUserChat) mucSession.getChat()) ? 1 : 0;
								try {
									((MultiUserChat) mucSession.getChat()).addSubjectUpdatedListener(subjectListener);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								cc = 1;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		return cc;
	}


	private SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {
		@Override
		public void subjectUpdated(String subject, EntityFullJid from) {
			StringParts.beforeSlash(from.toString());
			HistoryService history = AppEngine.getInstance().getHistoryService();
			NgnGroupChat group = history.getGroupChat(from.asEntityBareJidString());
			if (group != null) {
				group.setName(subject);
				history.updateGroupChat(group);
			}

			Intent intent = new Intent(roomChangeAction);
			intent.putExtra("group", subject);
			AppConfig.getAppContext().sendBroadcast(intent);
		}
	};

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DebugLog.logGroupChat("CHATSTARTINGTASK @onPreExecute showDialog = " + showDialog);
		// The dialog needs an activity to attach to; it cannot be cancelled, so it stays until
		// onPostExecute dismisses it.
		if (showDialog && activity != null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(R.string.string_creating_chat));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected void onPostExecute(Integer integer) {
		// Runs on the UI thread with the code from doInBackground; the dialog is dismissed before
		// the listener sees the result.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (listener != null) {
			FileLogger.logChat("mMUCCreateListener, jid = " + jid + ", result = " + integer);
			DebugLog.logGroupChat("CHATSTARTINGTASK @onPostExecute result = " + jid + ", result = " + integer);
			listener.onCreated(jid, integer);
		}
	}


	private class BindingConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keeps the service reference, then unbinds at once, so the binding is used for this
			// one handover.
			imService = ((IMService.LocalBinder) service).getService();
			AppConfig.getAppContext().unbindService(this);//only request 1 time.
			synchronized (waiter) {
				// Setting the flag under the monitor means the wait loop sees it even when this
				// runs before the worker starts waiting.
				waiter.setValue(1);
				waiter.notifyAll();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	}

	/**
	 * Returns false only when the join fails; configuration errors are logged and ignored, while
	 * invite errors propagate to doInBackground.
	 */
	private boolean initMuc(MultiUserChat mucChat) {
		DebugLog.logGroupChat("CHATSTARTINGTASK @initMUC > Start INIT");
		if (joinRoom(mucChat)) {
			DebugLog.logGroupChat("CHATSTARTINGTASK @initMUC > Joined");
			if (members != null && !members.isEmpty()) {
				// The room name comes from ChatUtils.joinDisplayNames over the sorted members, or
				// is empty when there are none.
				mucSession.setRoomName(ChatUtils.joinDisplayNames(members));
			} else {
				mucSession.setRoomName("");
			}
			MessageHistory.getInstance().addGroupId(jid);
			if (isOwner()) {
				DebugLog.logGroupChat("CHATSTARTINGTASK @initMUC > is Owner silence = "
						                      + silenced + ", autoInviteMembers =" + autoInvite);
				try {
					configureRoom(mucChat);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (silenced) {
				}

				if (autoInvite && members != null && !members.isEmpty()) {
					inviteMembers(mucChat, members);
				}
			}
			return true;
		} else {
			return false;
		}
	}


	private class ResultHolder {
		/**
		 * Stays 0 until the service binding completes.
		 */
		int value = 0;

		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * Prefers the reconnection manager when it is enabled; otherwise starts a fresh login with the
	 * stored impi and password.
	 */
	private void connectXmpp() {
		com.pelnerio.norlevan.messaging.Utils.XmppLogger.log("XMPP - MyReconnectionManager", "CHATSTARTINGTASK @connectXMPP isLogged = " + IMService
				.isReady() + ", isUseReconnect = " + ReconnectionManager.getInstance().isEnabled());
		if (!IMService.isReady()) {
			if (ReconnectionManager.getInstance().isEnabled()) {
				ReconnectionManager.getInstance().reconnect();
			} else {
				IMService.startLogin(AppConfig.getAppContext(), AppEngine
						.getInstance().getImpi(), AppEngine.getInstance().getPassword());
			}
		}
	}

	public boolean joinRoom(MultiUserChat muc) {
		if (muc.isJoined()) {
			return true;
		}
		FileLogger.logChat("BEGIN > Join MUC > " + muc.getRoom());
		DebugLog.logGroupChat("CHATSTARTINGTASK @joinMUC >BEGIN > Join MUC > " + muc
				.getRoom());
		try {
			// The group name is read as a millisecond timestamp: an empty name or 0 requests no
			// history, 5000 requests history since Date(5000), and a non-numeric name throws, so
			// the join returns false.
			String groupId = ChatEngine.getGroupName(muc.getRoom().toString());
			long lastTimeStamp = TextUtils.isEmpty(groupId) ? 0 : Long
					.valueOf(groupId);
			Date syncDate = (lastTimeStamp <= 0) ? null : new Date(lastTimeStamp);

			// The user's nickname in the room is the impi.
			MucEnterConfiguration.Builder builder = muc.getEnterConfigurationBuilder(Resourcepart.from(AppEngine
					.getInstance()
					.getImpi()));

			if (syncDate != null) {
				builder.requestHistorySince(syncDate);
			}
			muc.join(builder.build());

			return true;
		} catch (Exception e) {
			FileLogger.logChat("BEGIN > Join MUC > exception: " + e.toString());
			DebugLog.logGroupChat("CHATSTARTINGTASK @joinMUC > exception: " + e.toString());
		}
		return false;
	}

	/**
	 * Starts from the server's configuration form, takes the default answer for each visible field
	 * that has a variable, then overrides five settings: invites allowed, persistent, not
	 * members-only, public, and subject changes allowed. Errors propagate to initMuc.
	 */
	private void configureRoom(MultiUserChat mucChat) throws Exception {

		Form form = mucChat.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		// Add default answers to the form to submit
		List<FormField> fields = form.getFields();
		for (int i = 0; i < fields.size(); i++) {
			FormField field = fields.get(i);
			if (FormField.Type.hidden.equals(field.getType()) || field.getVariable() == null) {
				// Do not change the answer of the hidden field
				continue;
			}
			submitForm.setDefaultAnswer(field.getVariable());
		}

		submitForm.setAnswer("muc#roomconfig_allowinvites", true);
		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		submitForm.setAnswer("muc#roomconfig_membersonly", false);
		submitForm.setAnswer("muc#roomconfig_publicroom", true);

		submitForm.setAnswer("muc#roomconfig_changesubject", true);
		mucChat.sendConfigurationForm(submitForm);

	}

	/**
	 * Builds a local outgoing record addressed to jid, with content from
	 * ChatUtils.buildCreateGroupUri, a random id and the current time; it needs mucSession from a
	 * completed doInBackground.
	 */
	public NgnHistorySMSEvent buildOutgoingEvent() {

		NgnHistorySMSEvent outgoing = new NgnHistorySMSEvent(jid, NgnHistoryEvent.StatusType.Outgoing);
		outgoing.setSender(IMService.getUsername());
		outgoing.setContent(ChatUtils.buildCreateGroupUri());

		outgoing.setDisplayName(mucSession.getRoomName());
		outgoing.setImType(7);
		outgoing.setUniqueId(ChatUtils.generateRandomId());
		outgoing.setStartTime(ChatUtils.getCurrentTime());
		return outgoing;
	}

	/**
	 * Removes the own username from the caller's list in place, then turns each remaining name
	 * into a user JID. The invite reason carries the current time as JSON {"time": ms}.
	 */
	public static void inviteMembers(MultiUserChat muc, List<String> members) {
		Bundle msg = new Bundle();
		msg.putString("time", String.valueOf(new Date().getTime()));
		String reason = ChatUtils.bundleToJson(msg);
		String mua = ChatEngine.getUsername();

		// Only the first occurrence of the own username is removed.
		if (members.contains(mua)) {
			members.remove(mua);
		}
		List<String> invitees = new LinkedList<>();
		for (String m : members) {
			invitees.add(ChatUtils.toUserJid(m));
		}
		ChatUtils.inviteMembers(muc, invitees, reason);
	}
}
