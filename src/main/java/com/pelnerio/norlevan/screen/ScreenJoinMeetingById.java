/*
 * Lets the user type a numeric meeting ID and join that meeting by video. A click checks the
 * input, then joinMeeting runs a background lookup through MeetingApi under a blocking progress
 * dialog. The result is handled on the UI thread: depending on the meeting status the user gets a
 * message, or the meeting is recorded in history and CallManager starts the join when no call is
 * active. Messages go either to the inline text view or to a toast, chosen by
 * EsfpProject.useInlineMessages().
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.media.NgnMediaType;

public class ScreenJoinMeetingById extends BaseScreen {
    private static final String TAG = ScreenJoinMeetingById.class.getCanonicalName();

    private EditText meetingIdInput;

    private TextView messageView;

    public ScreenJoinMeetingById() {
        super(SCREEN_TYPE.JOIN_MEETING_BY_ID, TAG);
    }

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState If the activity is being re-initialized after previously being shut
     *            down then this Bundle contains the data it most recently supplied in
     *            onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_join_meeting_by_id);

        meetingIdInput = (EditText) findViewById(R.id.edt);
        messageView = (TextView) findViewById(R.id.tv);

        findViewById(R.id.join_video).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String inputText = meetingIdInput.getText().toString();
                // Empty input only clears any earlier message; no lookup is made.
                if(TextUtils.isEmpty(inputText)){
                    messageView.setText("");
                    return;
                }
                // Non-digit input is reported as an unknown meeting ID without a network request.
                if (!TextUtils.isDigitsOnly(inputText))
                    messageView.setText(R.string.mcu_not_found_meeting_id);
                else
                    joinMeeting(inputText);
            }
        });
    }

    private void joinMeeting(final String meetingId) {
        // The meeting ID is taken from the enclosing parameter; the empty String array passed as
        // params is never read.
        AsyncTaskUtil.executeParallel(new AsyncTask<String, Void, MCUMeeting>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(ScreenJoinMeetingById.this);
                progressDialog.setMessage(getString(R.string.processing));
                // Not cancelable, so the user cannot interact with the screen until
                // onMeetingLoaded dismisses the dialog.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Clears an earlier inline message so it does not stay on screen during a new
                // lookup.
                if(EsfpProject.useInlineMessages())
                    messageView.setText("");
            }

            @Override
            protected MCUMeeting doInBackground(String... params) {
                // Runs off the UI thread; the network lookup happens here.
                return findMeeting(params);
            }

            @Override
            protected void onPostExecute(MCUMeeting meeting) {
                onMeetingLoaded(meeting);
            }

            protected MCUMeeting findMeeting(String... params) {
                // A null result means the meeting was not found, which is handled as "meeting does
                // not exist".
                MCUMeeting result = MeetingApi.getMeeting(meetingId);

                if (result == null) {
                    return null;
                } else {
                    return result;
                }
            }

            protected void onMeetingLoaded(MCUMeeting result) {
                // When the activity is already finishing, the result is ignored, including
                // dismissing the dialog.
                if(AppEngine.isActivityFinished(getActivity()))
                    return;
                progressDialog.dismiss();
                if (result != null) {
                    // Incoming means not yet started and History means closed; only Ongoing
                    // proceeds to a join, and any other status shows nothing.
                    if (result.getStatus() == MCUMeeting.Status.Incoming) {
                        if(EsfpProject.useInlineMessages())
                            messageView.setText(R.string.meeting_not_started);
                        else
                            UiHelper.showToastById(getBaseContext(), R.string.meeting_not_started, Toast.LENGTH_SHORT);
                    } else if (result.getStatus() == MCUMeeting.Status.History) {
                        if(EsfpProject.useInlineMessages())
                            messageView.setText(R.string.meeting_closed);
                        else
                            UiHelper.showToastById(getBaseContext(), R.string.meeting_closed, Toast.LENGTH_SHORT);
                    } else {
                        if (result.getStatus() == MCUMeeting.Status.Ongoing) {
                            final MCUMeeting meeting = result;
                            // The meeting is added to history before the call starts, whether or
                            // not the join later succeeds.
                            AppEngine.getInstance().getHistoryManager().applyMeetingAction(meeting, "add");
                            // CallManager decides whether a call is active and reports through the
                            // listener; the join happens only in onNoActiveCall.
                            CallManager.callMeetingOrNotify(ScreenJoinMeetingById.this, meeting,
                                                            new CallManager.CallListener() {

                                                                @Override
                                                                public void onNoActiveCall() {
                                                                    // Without network the join is abandoned silently,
                                                                    // with no message shown.
                                                                    if (!NetworkUtils
                                                                            .isNetworkAvailable(ScreenJoinMeetingById.this)) {
                                                                        return;
                                                                    }
                                                                    MCUMeetingTask task = new MCUMeetingTask(
                                                                                                             ScreenJoinMeetingById.this);
                                                                    // Keeps this screen open if the join fails.
                                                                    task.setFinishOnError(false);
                                                                    task.joinMeeting(meeting);

                                                                    // When started with the "back_to_app" extra set,
                                                                    // this screen closes once the join has been started.
                                                                    if (getIntent()
                                                                                 .getBooleanExtra(
                                                                                                  "back_to_app",
                                                                                                  false)) {
                                                                        finish();
                                                                    }
                                                                }

                                                                // Nothing is done here; the user keeps the current
                                                                // call.
                                                                @Override
                                                                public void onActiveCall(
                                                                                         String incomingPhoneNumber,
                                                                                         NgnMediaType mediaType,
                                                                                         long duration) {
                                                                }
                                                            });
                        }
                    }
                } else {
                    if(EsfpProject.useInlineMessages())
                        messageView.setText(R.string.meeting_not_exists);
                    else
                        UiHelper.showToastById(getBaseContext(), R.string.meeting_not_exists, Toast.LENGTH_SHORT);
                }
            }
        }, new String[0]);
    }
}
