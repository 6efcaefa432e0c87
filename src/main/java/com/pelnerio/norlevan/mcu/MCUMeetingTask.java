/*
 * Runs an MCU meeting create, edit or join on a background thread and passes the outcome back to
 * the screen. onPreExecute either hands off to an already active meeting session or marks the task
 * prepared and shows an optional progress dialog. saveMeeting, run from doInBackground, loads or
 * saves the meeting through MeetingApi and polls for its mcu id, reporting errors to showError
 * through publishProgress. handleResult then records the meeting, opens its details or starts the
 * call, and may finish the activity. The meeting must be set through setMeeting or joinMeeting
 * before execution, and McuUtils static fields are shared with the call code.
 */
package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.ngn.sip.MeetingSession;

public class MCUMeetingTask extends AsyncTask<Void, Integer, Integer> {

	/**
	 * Codes carried by publishProgress and returned by saveMeeting; saveMeeting returns the
	 * literal -1, equal to resultFailed, for every failure.
	 */
	private final int resultFailed = -1;
	private final int resultNotFound = 2;
	private final int resultRequestFailed = 3;
	private final int resultCreateFailed = 4;
	private final int resultSuccess = 5;

	private final int resultTimeout = 6666;
	
	public final boolean enabled = true;

	private Activity activity;
	private MCUMeeting meeting;
	private MCUMeeting resultMeeting;
	private ProgressDialog progressDialog;
	private boolean joining = false;
	private boolean editing = false;
	private boolean finishOnError = true;
    private boolean showDialog;

	/**
	 * Throws when a dialog is requested without an Activity, because the progress dialog and its
	 * message strings are built from it.
	 */
	public MCUMeetingTask(Activity activity, boolean showDialog) {
		this.activity = activity;
        this.showDialog = showDialog;
        if (showDialog && this.activity == null)
			throw new IllegalStateException("Please give Activity context to show dialog!");
	}
	
	public MCUMeetingTask(Activity activity) {
		this(activity, true);
	}
	
	public void setMeeting(MCUMeeting meeting) {
		this.meeting = meeting;
	}
	
	public void setEditing(boolean editing) {
		this.editing = editing;
	}
	
	public void setFinishOnError(boolean finishOnError) {
		this.finishOnError = finishOnError;
	}
	
	public void execute() {
		AsyncTaskUtil.executeParallel(this, new Void[0]);
	}
	
	/**
	 * Set only once onPreExecute gets past the active-session check; while it stays false,
	 * saveMeeting returns -777 at once and handleResult returns early.
	 */
	private boolean prepared = false;
	@Override
	protected void onPreExecute() {

		// An ongoing meeting with a live MeetingSession shows that call's dialog instead and
		// leaves prepared false, so nothing is saved and the activity is not finished.
		if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
			MeetingSession meetingSession = CallManager.getActiveSession();
			if (meetingSession != null) {
				CallManager.showCallDialog(meetingSession, activity, false);
				return;
			}
		}
		
		prepared = true;
		
        if (showDialog) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);

            // editing is checked before joining, so an edit that is also a join shows the editing
            // text.
            if (editing)
                progressDialog.setMessage(activity.getString(R.string.string_editing_meeting));
            else if (joining)
                progressDialog.setMessage(activity.getString(R.string.string_joining_mcu_meeting));
            else
                progressDialog.setMessage(activity.getString(R.string.string_creating_mcu_meeting));

            if (!activity.isFinishing())
                try {
                    progressDialog.show();
                } catch (Exception ignored) {
                }

		}
	}
	
	@Override
	protected Integer doInBackground(Void... args) {

		return saveMeeting(args);

		
	}
	
	/**
	 * 
	 * Usually triggered inside async method
	 * @param error first element should be type of MCU error and second type of MCU server error (if available, otherwise -1)
	 */
	@Override
	protected void onProgressUpdate(Integer... error) {
		
		showError(error);
	}

	@Override
	protected void onPostExecute(Integer result) {
		
		handleResult(result);
		
	}

	
	protected void showError(Integer... error) {
				
		super.onProgressUpdate(error);
		
		// Default message, kept only for request failures or timeouts that carry err 6070.
		int messageRes = R.string.mcu_meeting_error_meeting_not_exist;
		
		// resultNotFound only changes the dialog text and shows no toast.
		if (error[0] == resultNotFound) {
            if (showDialog)
			    progressDialog.setMessage(activity.getString(R.string.string_joining_mcu_meeting));
			messageRes = -1;
		}
		else if (error[0] == resultRequestFailed || error[0] == resultTimeout) {
			
			// Example: the mcu id poll timeout publishes (6666, -1), which lands here and shows
			// the request-failed message.
			int err = error[1];
			if (err == 6080)
				messageRes = R.string.mcu_meeting_error_meeting_closed;
			else if (err == 6070)
				;//keeps the default message
			else 
				messageRes = R.string.mcu_meeting_error_request_failed;			
		}
		else if (error[0] == resultCreateFailed) {
			
			// err comes from the server's err field; any value not listed gets the generic
			// create-failed message.
			int err = error[1];
			if (err == 6010)
				messageRes = R.string.mcu_meeting_error_creation_invalid_time;			
			else if (err == 6050)
				messageRes = R.string.mcu_meeting_error_creation_not_allow;			
			else if (err == 6015)
				messageRes = R.string.mcu_meeting_error_meeting_same_time;			
			else
				messageRes = R.string.mcu_meeting_error_meeting_create_failed;			
		}
		else if (error[0] != resultTimeout) {
			messageRes = -1;//Other codes show no message.
		}
		
		// Resource ids are positive, so -1 suppresses the toast.
		if (messageRes > 0)
			UiHelper.showToast(AppConfig.getAppContext(), activity.getString(messageRes), Toast.LENGTH_SHORT);
	}
	
	protected void handleResult(Integer result) {
		
		super.onPostExecute(result);
		
		// Nothing was shown or started when onPreExecute bailed out, so there is nothing to
		// dismiss or finish.
		if (!prepared)
			return;
		
		if (showDialog) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
		}
		
		// Stays true unless the watcher thread below is started, which then becomes the only place
		// that clears McuUtils.mcuActive.
		boolean mcuRelatedTaskFinished = true;
		if (result == resultSuccess) {
			
			if (resultMeeting != null && !TextUtils.isEmpty(resultMeeting.getMeetingGroupName())) {
				MeetingGroupManager.getInstance().createMeetingGroup(resultMeeting);
			}
			
			// History records the action as modify for edits and add otherwise.
			AppEngine.getInstance().getHistoryManager().applyMeetingAction(resultMeeting, editing ? "modify" : "add");
			
			// Incoming meetings open their details screen; any other status starts the meeting
			// call.
			if (resultMeeting.getStatus() == MCUMeeting.Status.Incoming) {
				Bundle args = new Bundle();
				args.putSerializable("meeting", resultMeeting);
				BaseScreen.openMeetingDetailsWithBundle(activity, args);
			}
			else {
				
				CallManager.startMeetingCall(activity, resultMeeting);

                McuUtils.activeMeetingId = null;
				
				//Busy-waits until the session is up and a call is pending, then handles pending notifications.
				if (!this.joining) {
					new Thread() {
						public void run() {
							while (McuUtils.mcuActive) {
								boolean hasActiveSession = MeetingSession.hasActiveSession();
								boolean hasPendingCall = CallManager.pendingNumber != null;
								if (hasActiveSession && hasPendingCall) {
									McuUtils.mcuActive = false;
									McuUtils.handlePendingNotifications();
								}
							}
						};
					}.start();
				
					mcuRelatedTaskFinished = false;
				}
			}
		}
		else if (result == resultFailed) {			
			// A failure keeps the activity open; every other prepared outcome, success included,
			// finishes it while finishOnError is true.
			finishOnError = false;
		}

		if (mcuRelatedTaskFinished)
			McuUtils.mcuActive = false;
		
		if (finishOnError)
			activity.finish();
		
	}
	
	/**
	 * Loads a stored meeting, or creates/edits it on the server, then polls for its mcu id if it is ongoing.
	 * 
	 * @param args
	 */	

	protected Integer saveMeeting(Void... args) {
		
		if (!prepared)
			return -777;
		
		// A non-edit with an existing id is reloaded through MeetingApi.getMeeting instead of
		// saved; if the reload returns null, the passed-in meeting is kept.
		boolean localMeeting = !editing && !TextUtils.isEmpty(meeting.getId()); 
		if (localMeeting) {
		    MCUMeeting lm = MeetingApi.getMeeting(meeting.getId());
		    if (lm != null)
		    	meeting = lm;
		}
		
		
		// Raised for ongoing meetings; handleResult clears it unless the watcher thread takes
		// over.
		if (meeting.getStatus() == MCUMeeting.Status.Ongoing)
			McuUtils.mcuActive = true;
		
		if (localMeeting)
			resultMeeting = meeting;
		else {

			JSONObject res = MeetingApi.saveMeeting(meeting, editing);
			
			try {
				
				// Only code 1 counts as success; a null response or any other code publishes an
				// error and returns -1.
				if (res != null && res.has("code") && res.getInt("code") == 1) {
					    			
						if (res.has("meeting"))
							resultMeeting = MeetingApi.parseMeeting(res.getJSONObject("meeting"));
								
						if (resultMeeting == null) {//Fall back to the local meeting with the id the server returned.
							resultMeeting = meeting;
							resultMeeting.setId(res.getString("meeting_id"));
						}
						else {
							// The parsed meeting takes its status from the request and, when
							// creating, keeps the requested group name.
							resultMeeting.setStatus(meeting.getStatus());
							if (!editing && !TextUtils.isEmpty(meeting.getMeetingGroupName()))
								resultMeeting.setMeetingGroupName(meeting.getMeetingGroupName());
						}

					
						// The id goes to McuUtils.EMPTY_STRING; ongoing meetings also set
						// McuUtils.activeMeetingId, which handleResult resets to null after
						// starting the call.
						McuUtils.EMPTY_STRING = resultMeeting.getId();
						
						if (resultMeeting.getStatus() == MCUMeeting.Status.Ongoing)
							McuUtils.activeMeetingId = resultMeeting.getId();
					
				}
				else {
					
					
					if (res != null && res.has("err")) {
						int error = res.getInt("err");
						publishProgress(resultCreateFailed, error);
					}
					else {
						publishProgress(resultRequestFailed, -1);
					}
					return -1;//resultFailed
				}
			}
			catch (JSONException e) {
				// A malformed success response, for example one without meeting_id, is reported as
				// a request failure.
				e.printStackTrace();
				publishProgress(resultRequestFailed, -1);
				return -1;//resultFailed
			}
		}

		if (resultMeeting.getStatus() == MCUMeeting.Status.Ongoing && TextUtils.isEmpty(resultMeeting.getMcuId())) {//mcu_id generation/periodic checks
		    
			//Polls for the mcu id up to three times, 300 ms apart.
			
			for (int i = 0; i < 3; i++) {
				String mcuId = MeetingApi.getMcuId(resultMeeting.getId());
				if (!TextUtils.isEmpty(mcuId)) {
					resultMeeting.setMcuId(mcuId);
					break;
				}
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException unc) {
				}
				
				// The sleep runs even after the third miss, so a timeout costs three requests and
				// about 900 ms of sleep before resultTimeout is published.
				if (i >= 2) {
					publishProgress(resultTimeout, -1);
					return -1;//resultFailed
				}

			}
		}

		return resultSuccess;
	}
	
	/**
	 * Marks the task as a join, which changes the dialog text and skips the watcher thread;
	 * because editing stays false, a meeting with an id is reloaded rather than saved.
	 */
	public void joinMeeting(MCUMeeting meeting) {
		this.meeting = meeting;
		McuUtils.EMPTY_STRING = meeting.getId();
		joining = true;
		execute();
	}
	
	
}
