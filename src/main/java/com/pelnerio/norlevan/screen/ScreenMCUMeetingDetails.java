/*
 * Shows one MCU meeting passed in the launch intent and offers the actions its status allows: join
 * by video, cancel, edit, start again, open the group chat, delete or share. If launched with the
 * "ringtone" extra, it first plays a ringtone and wakes the device. onCreate reads the intent
 * extras, and setMeeting fills the views and wires the buttons to the shared clickListener,
 * choosing the panel by status and by whether the local impi equals the chairman id. Cancel and
 * delete call MeetingApi on a background AsyncTask, then record the action in HistoryManager and
 * finish. The screen observes HistoryManager from onCreate to onDestroy; update reloads the
 * meeting on "push" events and closes the screen when the shown meeting ends.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.screen.ui.ContactGridAdapter2;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.services.impl.CallServiceImpl;

public class ScreenMCUMeetingDetails extends BaseScreen implements Observer {

    private static final String TAG = ScreenMCUMeetingDetails.class.getCanonicalName();
    /**
     * The meeting on display. setMeeting replaces it, and the click handlers, menu and async tasks
     * all read it, so they act on whatever setMeeting stored last.
     */
    MCUMeeting meeting;
    ContactGridAdapter2 participantAdapter;
    /**
     * Marks that the ringtone case has been handled. onResume calls setMeeting again only while
     * this is false and the intent still carries the "ringtone" extra, then sets it so this
     * happens once.
     */
    private boolean ringing;
    /**
     * Copy of the "ringtone" extra taken in onCreate. stopRingtone reads the intent itself instead
     * of this field.
     */
    private boolean ringtoneRequested;
    /**
     * Holds this activity so anonymous inner classes can pass it to MCUMeetingTask and the share
     * dialog.
     */
    private Activity activity;

    /**
     * One listener for every action button that setMeeting wires. It branches on the view id, so a
     * button only works if setMeeting attached this listener to it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.join_video || id == R.id.join_audio) {
                if (!checkNetwork()) return;

                // The join happens only in onNoActiveCall. The onActiveCall callback here has an
                // empty body, so this screen does nothing further while another call is active.
                CallManager.callMeetingOrNotify(getActivity(), meeting, new CallManager.CallListener() {
                    @Override
                    public void onNoActiveCall() {
                        // The network is checked again when the callback fires. If it is down, the
                        // join is dropped and the ringtone keeps playing.
                        if (!NetworkUtils.isNetworkAvailable(ScreenMCUMeetingDetails.this)) return;
                        stopRingtone();

                        // The video path joins with the meeting's audio flag unchanged. The audio
                        // path sets audioOnly to true on the shared meeting object before joining,
                        // so later reads of this meeting also see it as audio only.
                        if (id == R.id.join_video) {
                            MCUMeetingTask meetingTask = new MCUMeetingTask(activity);
                            meetingTask.setFinishOnError(false);
                            meetingTask.joinMeeting(meeting);
                        } else {
                            MCUMeetingTask meetingTask = new MCUMeetingTask(activity);
                            meetingTask.setFinishOnError(false);
                            meeting.setAudioOnly(true);
                            meetingTask.joinMeeting(meeting);
                        }
                        // The screen closes right after the join is requested, whichever branch
                        // ran.
                        finish();

                    }

					@Override
					public void onActiveCall(String remoteParty,
							NgnMediaType mediaType, long sessionId) {
					}
                });
            } else if (id == R.id.cancel_meeting || id == R.id.cancel_meeting2) {
                // The result goes into the inherited dialog field, which cancelMeeting later
                // overwrites with its progress dialog. Only the "yes" button acts: it stops the
                // ringtone and passes the pressed view along so cancelMeeting can disable it.
                dialog = DialogHelper.showTwoButtonDialog(ScreenMCUMeetingDetails.this,
                        0,
                        getString(R.string.notice), getString(R.string.confirm_cancel_meeting),
                        getString(R.string.cancel_meeting_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                stopRingtone();
                                cancelMeeting(v);
                            }
                        }, getString(R.string.cancel_meeting_no), null);


            } else if (id == R.id.edit_meeting) {
                // Opens the meeting editor for a result with request code 777. onActivityResult
                // closes this screen when the editor returns RESULT_CANCELED.
                Bundle extras = new Bundle();
                extras.putSerializable("meeting", meeting);
                extras.putBoolean("create_group", false);
                launchScreenForResultWithExtras(ScreenMCUCreateNewMeeting_ChinaMobile.class, extras, 777);
            } else if (id == R.id.start_meeting) {
                // When AppConfig.isNotHidden() is false, a notice is shown and the meeting is not
                // restarted.
                if (!AppConfig.isNotHidden()) {
                    new AlertDialog.Builder(ScreenMCUMeetingDetails.this)
                            .setTitle(R.string.notice)
                            .setMessage(R.string.warn_mcu_trial)
                            .setNegativeButton(android.R.string.ok, null)
                            .show();
                    return;
                }

                // The "start_again" flag hands the same meeting to the creation screen as a
                // template. That screen is started without a result, so this one stays open.
                Bundle extras = new Bundle();
                extras.putSerializable("meeting", meeting);
                extras.putBoolean("start_again", true);
                startScreen(ScreenMCUMeetingDetails.this, ScreenMCUCreateNewMeeting_ChinaMobile.class, extras);
            } else if (id == R.id.start_chat) {
                Intent intent = new Intent(ScreenMCUMeetingDetails.this, ScreenChatHistory.class);
                // The group chat JID comes from the meeting id. deleteMeeting uses the same
                // conversion to remove that chat's history.
                intent.putExtra("chat.partnerid", ChatUtils.toGroupJid(meeting.getId()));
                intent.putExtra("chat.isgroupchat", true);
                startActivity(intent);
            }
        }
    };
    /**
     * A separate CallServiceImpl instance used only for startRinging and stopRinging. It is not
     * tied to any call session.
     */
    CallServiceImpl ringtonePlayer = new CallServiceImpl();

    public ScreenMCUMeetingDetails() {
        super(SCREEN_TYPE.MEETING_DETAILS, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EsfpProject.isChinaMobile()) {
            setContentView(R.layout.screen_mcu_meeting_details_china_mobile);
        } else {
            setContentView(R.layout.screen_mcu_meeting_details_china_mobile);
        }
        activity = this;
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The ringtone starts before the meeting is read, so it plays even if the "meeting" extra
        // is missing.
        ringtoneRequested = getIntent().getBooleanExtra("ringtone", false);
        if (ringtoneRequested) {
            ringtonePlayer.startRinging();
            // These flags wake the screen, keep it on and show it over the lock screen while the
            // ringtone plays. stopRingtone clears the same set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            ringing = true;
        }

        // With no "meeting" extra, setMeeting is not called here, so its error dialog is not shown
        // from onCreate.
        meeting = (MCUMeeting) getIntent().getSerializableExtra("meeting");
        if (meeting != null) {
            setMeeting(meeting);

            //set the 'modified' action
            if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
                AppEngine.getInstance().getHistoryManager().applyMeetingAction(meeting, "modify");
            }
        }

        // Registration is undone by deleteObserver in onDestroy. Without that, the manager would
        // keep this finished activity alive and keep calling update on it.
        getCore().getHistoryManager().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reads the intent again rather than ringtoneRequested. Because onCreate already sets
        // ringing when the extra is true, this branch runs only when ringing has been cleared.
        boolean requestRingtone = getIntent().getBooleanExtra("ringtone", false);
        if (!ringing && requestRingtone) {
            ringing = true;
            setMeeting(meeting);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ringtone before teardown so the wake and lock-screen flags do not outlive the
        // screen.
        stopRingtone();
        super.onDestroy();
        ringtoneRequested = false;
        ringing = false;

        getCore().getHistoryManager().deleteObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();

        // Item id 1 is delete, shown for history meetings outside the project variant. Item id 2
        // is share, shown for incoming or ongoing meetings in the variant. onOptionsItemSelected
        // dispatches on these ids, and setMeeting calls invalidateOptionsMenu so this runs again
        // with the final status.
        if (!EsfpProject.isChinaMobile() && meeting.getStatus() == MCUMeeting.Status.History) {
            MenuItem item = menu.add(1, 1, 1, "");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.actionbar_trash);

        } else if (EsfpProject.isChinaMobile() && (meeting.getStatus() == MCUMeeting.Status.Incoming || meeting.getStatus() == MCUMeeting.Status.Ongoing)) {
            MenuItem item = menu.add(1, 2, 1, "");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.actionbar_share_meeting);
	    }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Delete asks for confirmation first. The network check runs after the dialog closes, so
        // with no network the dialog simply disappears.
        if (id == 1) {
            DialogHelper.showTwoButtonDialog(
                    ScreenMCUMeetingDetails.this, 0,
                    getString(R.string.confirm),
                    getString(R.string.string_delele_call_event),
                    getString(R.string.string_delete),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (!checkNetwork()) return;
                            deleteMeeting(meeting.getId());
                        }
                    }, getString(R.string.string_cancel), null);
        } else if (id == 2) {
            UiHelper.showShareMeetingDialog(activity, meeting);
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the server delete with a modal progress dialog. Pressing back cancels the AsyncTask
     * with cancel(true); a cancelled AsyncTask skips onPostExecute, so no local cleanup or finish
     * follows.
     */
    private void deleteMeeting(final String meetingId) {
        AsyncTaskUtil.executeParallel(new AsyncTask<Void, Boolean, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ScreenMCUMeetingDetails.this);
                progressDialog.setMessage(getString(R.string.string_buddy_waiting));
                // Back key dismisses the dialog and cancels the deletion
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialogInterface.dismiss();
                            cancel(true);
                            return true;
                        }
                        return false;
                    }
                });
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return MeetingApi.deleteMeeting(meetingId);
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                super.onPostExecute(deleted);
                progressDialog.dismiss();
                if (!deleted) {
                    Toast.makeText(ScreenMCUMeetingDetails.this, getString(R.string.delete_meeting_failed), Toast.LENGTH_SHORT).show();
                } else {
                    // Delete successfully on server
                    AppEngine.getInstance().getHistoryManager().applyMeetingAction(meeting, "delete");
                    String groupJid = ChatUtils.toGroupJid(meetingId);
                    AppEngine.getInstance().getHistoryManager().deleteGroupChat(groupJid);
                    MessageHistory.getInstance().clearHistory(groupJid);

                    if (!EsfpProject.isChinaMobile()) {
                        ChatTarget chatTarget = ChatEngine.getInstance().getChatSession(groupJid);
                        if (chatTarget != null) {
                            if (((MultiUserChat) chatTarget.getChat()) != null) {
                                new GroupChatSession(groupJid).leaveChat();
                            }
                        }
                    }
                    finish();
                }
            }

        }, new Void[0]);
    }

    /**
     * Can run several times, from onCreate, onResume and push updates. Each call builds a new grid
     * adapter through setupGrid and rebinds every view from the given meeting. A null meeting
     * shows a one-button dialog whose OK finishes the screen.
     */
    void setMeeting(MCUMeeting meeting) {
        if (meeting == null) {
            DialogHelper.showTwoButtonDialog(this, 0,
                    getString(R.string.app_name),
                    getString(R.string.can_not_get_meeting_info),
                    getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }, null, null);
            return;
        }

        this.meeting = meeting;

        // Clear notification if any for this record
        AppEngine.getInstance().cancelMeetingNotification(this.meeting.getId());

        setupGrid((ExpandableGridView) findViewById(R.id.grid_view));

        TextView title = (TextView) findViewById(R.id.meeting_name);
        // For audio-only meetings the title gets the audio meeting label plus a space in front,
        // e.g. the label followed by " Weekly sync".
        String subject = meeting.getAudioOnly() ? this.getString(R.string.audio_meeting) + " " + this.meeting.getTitle() : this.meeting.getTitle();
        title.setText(subject);

        TextView statusText = (TextView) findViewById(R.id.meeting_status);
        statusText.setText(UiHelper.getMeetingStatusText(meeting.getStatus()));

        if (this.meeting.getStatus() == MCUMeeting.Status.Cancelled) {
            statusText.setTextColor(Color.RED);
        }

        TextView dateText = (TextView) findViewById(R.id.meeting_date);
        Date meetingDate = this.meeting.getDate();
        // With no date, the whole parent row of the date text is hidden rather than left empty.
        if (meetingDate != null) {
            dateText.setText(DateTimeUtils.formatDate(meetingDate.getTime(), false, true, true));
        } else {
            ((ViewGroup) dateText.getParent()).setVisibility(View.GONE);
        }
        TextView durationText = (TextView) findViewById(R.id.meeting_duration);
        long duration = this.meeting.getDuration();
        // Cancelled meetings hide the duration row. Otherwise the text is set only when the
        // duration is positive; a zero duration leaves the layout's text as it is.
        if (meeting.getStatus() == MCUMeeting.Status.Cancelled) {
            ((View) durationText.getParent()).setVisibility(View.GONE);
        } else if (duration > 0) {
            durationText.setText(McuUtils.formatDuration(this, (int) duration, false));
        }

        participantAdapter.setParticipantList(this.meeting.getParticipants(), false);
        participantAdapter.notifyDataSetChanged();

        // Picks one action panel. Ongoing meetings get join plus cancel for the chairman. Other
        // live statuses, such as Incoming, get the upcoming panel, visible only to the chairman.
        // History and Cancelled get the start-again and chat panel.
        MCUMeeting.Status status = this.meeting.getStatus();
        if (status != MCUMeeting.Status.History && status != MCUMeeting.Status.Cancelled) {
            if (status == MCUMeeting.Status.Ongoing) {
                //Show the 'joined' meeting action panel
                View actionPanel = findViewById(R.id.meeting_ongoing_action);
                actionPanel.setVisibility(View.VISIBLE);
                actionPanel.findViewById(R.id.join_video).setOnClickListener(clickListener);

                String myImpi = AppEngine.getInstance().getImpi();
                View cancelMeetingButton = actionPanel.findViewById(R.id.cancel_meeting2);
                // If the layout has no cancel_meeting2 view, the method returns here. Nothing else
                // follows in the ongoing branch, so only the chairman check is skipped.
                if (cancelMeetingButton == null)
                    return;
                // Calls equals on the local impi, so AppEngine must have an impi set by the time
                // this runs.
                if (myImpi.equals(this.meeting.getChairmanId())) {
                    cancelMeetingButton.setOnClickListener(clickListener);
                } else {
                    cancelMeetingButton.setVisibility(View.GONE);
                }
            } else {
                //Show the upcoming action panel
                View actionPanel = findViewById(R.id.meeting_upcoming_action);
                if (actionPanel != null) {
                    if (AppEngine.getInstance().getImpi().equals(this.meeting.getChairmanId())) {
                        actionPanel.setVisibility(View.VISIBLE);
                        actionPanel.findViewById(R.id.cancel_meeting).setOnClickListener(clickListener);
                        actionPanel.findViewById(R.id.edit_meeting).setOnClickListener(clickListener);
                    } else {
                        actionPanel.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            //Show the history action panel
            if (EsfpProject.isChinaMobile()) {
                findViewById(R.id.top_panel).setVisibility(View.GONE);
            }
            View actionPanel = findViewById(R.id.meeting_history_action);
            actionPanel.setVisibility(View.VISIBLE);

            actionPanel.findViewById(R.id.start_meeting).setOnClickListener(clickListener);
            actionPanel.findViewById(R.id.start_chat).setOnClickListener(clickListener);

            invalidateOptionsMenu();

        }
    }

    void setupGrid(ExpandableGridView grid) {
        // The column count comes from UiHelper for this context. The grid is set to expanded
        // before the new adapter is attached.
        int numColumn = UiHelper.getGridColumnCount(this);
        grid.setExpanded(true);
        participantAdapter = new ContactGridAdapter2(this, numColumn);
        grid.setAdapter(participantAdapter);
    }

    @Override
    public void onBackPressed() {
        // Stops the ringtone before the default back handling finishes the activity.
        stopRingtone();
        super.onBackPressed();
    }

    // Stops the ringtone and clears the wake-up window flags if the screen was opened ringing
    private void stopRingtone() {
        // Runs from back, destroy, join and cancel. Each call checks the intent extra, so whenever
        // the screen was launched ringing it asks the player to stop and clears the same four
        // window flags that onCreate added.
        boolean requestRingtone = getIntent().getBooleanExtra("ringtone", false);
        if (requestRingtone) {
            ringtonePlayer.stopRinging();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    private void cancelMeeting(final View buttonPressed) {
        if (!checkNetwork()) return;
        // The button stays unclickable while the request runs, so repeated taps cannot send
        // several cancels. onPostExecute restores it whether the request succeeded or failed.
        buttonPressed.setClickable(false);

        // Replaces the inherited dialog field with a progress dialog. onPostExecute checks that
        // same field before dismissing it.
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.processing));
        AsyncTaskUtil.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return MeetingApi.cancelMeeting(meeting.getId());
            }

            @Override
            protected void onPostExecute(Boolean success) {
                buttonPressed.setClickable(true);

                // Any exception from dismiss is swallowed, so the result below is still handled.
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        // ignored
                    }
                }

                if (success) {
                    HistoryManager hm = AppEngine.getInstance().getHistoryManager();
                    // On success, the local copy is set to Cancelled with duration 0 and the
                    // current time as its date before the "cancel" action is recorded. History
                    // then shows when the cancellation happened rather than the planned start.
                    long now = System.currentTimeMillis();
                    meeting.setStatus(MCUMeeting.Status.Cancelled);
                    meeting.setDuration(0);
                    meeting.setDate(new Date(now));

                    // Edit meeting history
                    hm.applyMeetingAction(meeting, "cancel");
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.mcu_meeting_cancel_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Void[0]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 77, RESULT_OK goes through onBackPressed, which also stops the ringtone. For
        // 777, the edit screen, a cancelled result closes this screen and any other result leaves
        // it open.
        if (requestCode == 77) {
            if (resultCode == Activity.RESULT_OK) {
                onBackPressed();
            }
        } else if (requestCode == 777) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void update(final Observable observable, Object data) {
        // The data argument is cast to a Bundle and must carry a "type" string. A "push" reloads
        // the meeting with the pushed id from HistoryManager; if none is found, setMeeting gets
        // null and shows its error dialog.
        if (observable instanceof HistoryManager) {
            final Bundle arg = (Bundle) data;
            String type = arg.getString("type");
            if (type.equalsIgnoreCase("push")) {
                final String meetingId = arg.getString("meeting_id");
                // UI update MUST be done from the main thread
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setMeeting(AppEngine.getInstance().getHistoryManager().findMeetingById(meetingId));
                    }
                });
            } else if (arg.getBoolean("end")) {
                // Any event other than "push" whose "end" flag is true closes the screen, but only
                // when its meeting_id matches the meeting on display.
                String meetingId = arg.getString("meeting_id");
                if (meeting.getId().equals(meetingId)) {
                    finish();
                }
            }
        }
    }

}
