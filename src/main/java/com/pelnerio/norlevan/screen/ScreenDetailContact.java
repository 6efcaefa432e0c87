/*
 * Shows the details of one contact taken from the launching intent, and offers chat, SMS, audio or
 * video calls, and instant meetings with that contact. refreshContactViews binds the contact to
 * the views and sets role (self, CUG, friend or stranger). That role decides which menu is shown
 * and blocks calling or chatting with yourself. The screen observes the contact service and its
 * ContactDialogs, and update() swaps in a newer copy of the same user and redraws on the UI
 * thread. Extra profile fields are fetched in the background by ProfileLoadTask and kept across
 * activity recreation through four saved-state keys.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.GroupTask;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.feature.ContactDialogs;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.utils.StringUtils2;

public class ScreenDetailContact extends BaseScreen implements Observer {
    /**
     * Values that refreshContactViews stores in role. Role 0 stays only until the first refresh,
     * which onCreate runs before any click or menu can use it.
     */
    final int roleSelf = 1;
    final int roleCug = 2;
    final int roleFriend = 3;
    final int roleStranger = 4;
    private static String LOG_TAG = ScreenDetailContact.class.getCanonicalName();
    /**
     * Set to this in onCreate and used as the Context for ContactDialogs and the profile progress
     * dialog.
     */
    private Context activity;
    /**
     * Gets its view references in onCreate, is bound to the contact on each refresh, and stops
     * observing the contact in onDestroy.
     */
    private ContactItemBinder contactHolder = new ContactItemBinder();
    private TextView groupView;
    private TextView jobTitleView;
    private ContactDialogs contactFeature;
    /**
     * Null until onCreate reads the extras. update() can later replace it with a newer object for
     * the same user id.
     */
    private NgnContact contact;
    int role = 0;  //0 unKnown; 1 self; 2 cug; 3 friend; 4 stranger
    public ScreenDetailContact() {
        super(SCREEN_TYPE.DETAIL_CONTACT, LOG_TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both layouts must contain every view id looked up below, since each findViewById result
        // is cast and used without a null check.
        if (EsfpProject.isChinaMobile()) {
            setContentView(R.layout.cm_screen_detail_contact);
        } else {
            setContentView(R.layout.screen_detail_contact);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        this.activity = this;
        setTitle(" ");
        Bundle bundle = getIntent().getExtras();
        // With no extras or no contact, the screen finishes at once. The return matters, because
        // everything after it dereferences contact.
        if (bundle != null) {
            contact = (NgnContact) bundle.getSerializable(NgnContact.class.getSimpleName());
            if (contact == null) {
                finish();
                return;
            }
            contactFeature = new ContactDialogs(activity, getCore());
            // Registers this screen for notifications from the dialog helper, which are handled in
            // update().
            contactFeature.addObserver(this);

            // Registered only on the path that has a contact. onDestroy removes it again, and
            // Observable.deleteObserver does nothing when the observer was never added.
            AppEngine.getInstance().getContactService().getContactsObservable().addObserver(this);

            //views
            contactHolder.nameView = (TextView) findViewById(R.id.contact_item_name);
            contactHolder.avatarView = (ImageView) findViewById(R.id.contact_item_avatar);
            contactHolder.subtitleView = (TextView) findViewById(R.id.contact_item_id);
            contactHolder.statusView = (TextView) findViewById(R.id.contact_item_status_msg);
            contactHolder.statusIconView = (ImageView) findViewById(R.id.contact_item_status_img);
            contactHolder.statusVisibility = View.VISIBLE;
            groupView = (TextView) findViewById(R.id.contact_item_group);
            jobTitleView = (TextView) findViewById(R.id.contact_item_job_title);

            findViewById(R.id.send_message).setOnClickListener(actionClickListener);

            ImageView callAudio = (ImageView) findViewById(R.id.call_audio);
            // Expert mode swaps the two call icons for help icons and is the only mode that keeps
            // the three action labels visible.
            if (EsfpProject.isExpertMode()) {
                callAudio.setImageResource(R.drawable.ic_es_askfor_help);
            }
            callAudio.setOnClickListener(actionClickListener);

            ImageView callVideo = (ImageView) findViewById(R.id.call_video);
            if (EsfpProject.isExpertMode()) {
                callVideo.setImageResource(R.drawable.ic_es_help);
            }
            callVideo.setOnClickListener(actionClickListener);
            if (!EsfpProject.isExpertMode()) {
                findViewById(R.id.action_one_text).setVisibility(View.GONE);
                findViewById(R.id.action_two_text).setVisibility(View.GONE);
                findViewById(R.id.action_three_text).setVisibility(View.GONE);
            }
            Button startMeeting = (Button) findViewById(R.id.start_meeting);
            // Phone-book contacts get no meeting button. All other types start a meeting through
            // meetingClickListener.
            if (contact.getType().equals(NgnContact.Type.Phone)) {
                startMeeting.setVisibility(View.GONE);
            } else {
                startMeeting.setOnClickListener(meetingClickListener);
            }

            // Must run after groupView and jobTitleView are assigned, because it writes to them.
            // It also sets role before the options menu is built.
            refreshContactViews();

            // Restores profile text saved by onSaveInstanceState. The area is shown again only
            // when all four values are non-empty, so a state with any blank field leaves it hidden
            // until the user reloads it.
            if (savedInstanceState != null) {
                String email = savedInstanceState.getString("email");
                String gender = savedInstanceState.getString("gender");
                String dob = savedInstanceState.getString("dob");
                String address = savedInstanceState.getString("address");
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(gender) && !TextUtils.isEmpty(dob) && !TextUtils.isEmpty(address)) {
                    ((TextView) findViewById(R.id.contact_email)).setText(email);
                    ((TextView) findViewById(R.id.contact_gender)).setText(gender);
                    ((TextView) findViewById(R.id.contact_dob)).setText(dob);
                    ((TextView) findViewById(R.id.contact_address)).setText(address);
                    findViewById(R.id.profile_detail_area).setVisibility(View.VISIBLE);
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the shared contacts observable would keep a reference to this destroyed
        // activity and keep calling update().
        AppEngine.getInstance().getContactService().getContactsObservable().deleteObserver(this);
        // contact is null when onCreate finished early, and then nothing was bound to the holder.
        if (contact != null) {
            contactHolder.unobserveContact(contact);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is shown for your own card or on China Mobile builds. invalidateOptionsMenu in
        // refreshContactViews calls this again whenever role may have changed.
        if (role == roleSelf) {
            return false;
        }
        if (EsfpProject.isChinaMobile()) {
            return false;
        }
        getMenuInflater().inflate(R.menu.menu_screen_detail_contact, menu);
        // Friends get delete, plus alias change for Norlevan contacts only. Everyone else gets add.
        if (role == roleFriend) {
            MenuItem menuItem = menu.findItem(R.id.menu_add_delete_contact);
            menuItem.setTitle(getString(R.string.delete_contact));
            menuItem.setIcon(R.drawable.actionbar_trash);
            if (contact.getType() == NgnContact.Type.Norlevan) {
                MenuItem changeAliasMenuItem = menu.findItem(R.id.menu_change_alias_contact);
                changeAliasMenuItem.setTitle(R.string.change_alias_contact);
                changeAliasMenuItem.setVisible(true);
            }
        } else {
            MenuItem menuItem = menu.findItem(R.id.menu_add_delete_contact);
            menuItem.setTitle(getString(R.string.add_contact));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The add/delete item has no separate state. Its current title, set in
        // onCreateOptionsMenu, decides whether this click deletes or adds.
        if (id == R.id.menu_add_delete_contact) {
            CharSequence itemTitle = item.getTitle();
            //noinspection ConstantConditions
            if (itemTitle.equals(getString(R.string.delete_contact))) {
                // alert with binary answer
                dialog = DialogHelper.showTwoButtonDialog(this, 0, getString(R.string.confirm), getString(R.string.confirm_delete_contact_message),
                        getString(R.string.string_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                // Runs only after the user confirms in the two-button dialog.
                                // Cancel passes a null listener, so nothing happens.
                                deleteContact();
                            }
                        }, getString(R.string.string_cancel), null);
            } else if (itemTitle.equals(getString(R.string.add_contact))) {
                dialog = contactFeature.showAddContactDialog(contact);
            }
            return true;
        } else if (id == R.id.menu_view_detail_info) {
            // The event is reported as handled even when there is no network, so it does not reach
            // super.
            if (!checkNetwork()) {
                return true;
            }
            // Passing true shows a blocking progress dialog while the profile loads.
            AsyncTaskUtil.executeParallel(new ProfileLoadTask(true));
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_change_alias_contact) {
            dialog = contactFeature.showChangeAliasDialog(contact);
            // Forces the soft keyboard open so the alias field can be edited at once. This depends
            // on showChangeAliasDialog returning a dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * message may be null. The send-message button on China Mobile builds passes null to open an
     * SMS to the contact with no body.
     */
    private void sendSms(String accountName, String message) {
        // Stops quietly when UiHelper reports that the SIM is not ready.
        if (!UiHelper.checkSimReady(this)) {
            return;
        }
        try {
            Intent intent = UiHelper.buildSmsIntent(accountName, message);
            startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // Shown when no installed app handles the SMS intent. Its single button just dismisses
            // it.
            DialogHelper.showTwoButtonDialog(this, 0, getString(R.string.app_name), getString(R.string.no_sms_app_available),
                    getString(R.string.string_back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    }, null, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the four fields only while the profile area is visible. onCreate restores them
        // only if all four are non-empty.
        if (findViewById(R.id.profile_detail_area).getVisibility() == View.VISIBLE) {
            outState.putString("email", readViewText(R.id.contact_email));
            outState.putString("gender", readViewText(R.id.contact_gender));
            outState.putString("dob", readViewText(R.id.contact_dob));
            outState.putString("address", readViewText(R.id.contact_address));
        }
    }

    private String readViewText(int viewId) {
        // Assumes the id belongs to a TextView, because the cast would fail otherwise.
        return ((TextView) findViewById(viewId)).getText().toString();
    }

    // delete selected contact
    private void deleteContact() {
        // Without a network the delete is dropped with no message, and the user stays on the
        // screen.
        if (!checkNetwork()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The contact is sent to the delete request under the key contact_id, using its key rather
        // than its user id.
        bundle.putString("contact_id", contact.getKey());
        // 5: delete contact request
        GroupTask task = new GroupTask(this, 5);
        task.setCallback(new GroupTask.Callback2() {
            @Override
            public void onSuccess(Object result) {
                // On success the screen closes, since it would otherwise show a contact that has
                // just been removed.
                finish();
            }

            @Override
            public void onFailure() {
                // On failure the screen stays open, so the user can try the menu again.
                Toast.makeText(getBaseContext(), "Failed to delete this contact!", Toast.LENGTH_SHORT).show();
            }
        });
        task.setExtras(bundle);
        task.execute();
    }

    /**
     * Called from onCreate and from update(), always on the UI thread, because it changes views
     * and the menu.
     */
    private void refreshContactViews() {
        contactHolder.setContact(contact);
        // The checks run in a fixed order, and the first match wins: your own IMPI, then CUG type,
        // then not saved, then friend. For example, a CUG contact that is not in your list is
        // still roleCug, because the CUG check comes before the saved-contact check.
        if (getCore().getImpi().equals(contact.getUserId())) {
            if (contactHolder.statusIconView != null) {
                contactHolder.statusIconView.setVisibility(View.INVISIBLE);
            }
            role = roleSelf;
        } else if (contact.getType() == NgnContact.Type.Cug) {
            role = roleCug;
        } else if (!getCore().getContactService().hasContact(contact.getUserId())) {// stranger
            // On China Mobile builds, an unsaved contact is treated as a friend and its status
            // icon stays visible. Elsewhere it is a stranger and the icon is hidden.
            if (!EsfpProject.isChinaMobile()) {
                if (contactHolder.statusIconView != null) {
                    contactHolder.statusIconView.setVisibility(View.INVISIBLE);
                }
                role = roleStranger;
            } else {
                if (contactHolder.statusIconView != null) {
                    contactHolder.statusIconView.setVisibility(View.VISIBLE);
                } //cm
                role = roleFriend;
            }
        } else {
            if (contactHolder.statusIconView != null) {
                contactHolder.statusIconView.setVisibility(View.VISIBLE);
            }
            role = roleFriend;
        }
        // Saved contacts show their group name, or the friend label when that name is empty. Other
        // contacts show their group name passed through UiHelper.formatBreadcrumb.
        if (AppEngine.getInstance().getContactService().hasContact(contact.getUserId())) {
            groupView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(contact.getGroupName())) {
                groupView.setText(getString(R.string.friend));
            } else {
                groupView.setText(contact.getGroupName());
            }
        } else {
            groupView.setVisibility(View.VISIBLE);
            groupView.setText(UiHelper.formatBreadcrumb(contact.getGroupName()));
        }
        jobTitleView.setVisibility(View.VISIBLE);
        jobTitleView.setText(contact.getTitle());
        // Needed because onCreateOptionsMenu reads role, and role may have just changed, for
        // example from stranger to friend after the contact is added.
        invalidateOptionsMenu();  //触发一次编辑菜单更新机制
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Three cases apply. Null or non-contact data simply redraws the current contact. A
        // contact with a different user id is ignored, so for example a change to user b while
        // user a is shown causes no redraw. A contact with the same user id replaces the one held
        // here.
        if (data != null && data instanceof NgnContact) {
            NgnContact newContact = (NgnContact) data;
            if (newContact.getUserId().equals(contact.getUserId())) {
                contact = newContact;
            } else {
                return;
            }
        }
        // Observable notifications can arrive on the thread that changed the data, so the redraw
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                refreshContactViews();
            }
        });
    }

    /**
     * Loads extra profile fields off the UI thread and writes them into the profile area. It is
     * started only from the view-detail menu item.
     */
    private class ProfileLoadTask extends AsyncTask<Void, Void, Bundle> {

        private boolean showProgress = false;

        private ProgressDialog progressDialog;

        public ProfileLoadTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            // Runs on a background thread. The lookup is keyed by the contact's VMeet id, not its
            // user id.
            return loadProfile(params);
        }

        @Override
        protected void onPostExecute(Bundle profile) {
            showProfile(profile);
        }

        protected Bundle loadProfile(Void... params) {
            return ContactGroupManager.getInstance().getUserInfo(contact.getVMeetId());
        }

        protected void showProfile(Bundle profile) {
            // Called from onPostExecute on the UI thread. The activity may already be finished by
            // the time the network result returns.
            super.onPostExecute(profile);

            if (AppEngine.isActivityFinished(ScreenDetailContact.this)) {
                // Once the activity is destroyed its windows are already gone and dismiss throws.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                        // ignored
                    }
                }
                return;
            }
            if (profile != null) {
                String email = profile.getString("email");
                String gender = profile.getString("gender");
                String dob = profile.getString("dob");
                TextView view = (TextView) findViewById(R.id.contact_email);
                email = StringUtils2.isEmpty(email) ? getString(R.string.unknown) : profile.getString("email");
                view.setText(email);

                String genders[] = getResources().getStringArray(R.array.gender);
                // The server's gender code is read as a number, with empty meaning 0. Codes 1 and
                // 2 choose the first and second array entries, and anything else chooses the
                // third. For example, "2" becomes genders[1], while "0" or "5" become genders[2],
                // so the array needs at least three entries.
                int num = TextUtils.isEmpty(gender) ? 0 : Integer.parseInt(gender);
                gender = num <= 2 && num > 0 ? genders[num - 1] : genders[2];
                view = (TextView) findViewById(R.id.contact_gender);
                view.setText(gender);

                view = (TextView) findViewById(R.id.contact_dob);
                if (dob.equals("")) {
                    view.setText(getString(R.string.unknown));
                } else {
                    // A non-empty date of birth is reformatted by DateTimeUtils.parseDate with "-"
                    // as its separator. An empty one shows the unknown label.
                    view.setText(DateTimeUtils.parseDate(dob, "-", true));
                }
                // Country, state and city are joined, skipping empty parts. When all three are
                // empty, the unknown label is shown.
                String address = UiHelper.joinNonEmpty(profile.getString("country"), profile.getString("state"), profile.getString("city"));
                if (TextUtils.isEmpty(address)) {
                    address = getString(R.string.unknown);
                }
                view = (TextView) findViewById(R.id.contact_address);
                view.setText(address);

            }
            findViewById(R.id.profile_detail_area).setVisibility(View.VISIBLE);
            // The progress dialog exists only when showProgress is true, and this dismisses it
            // once the fields are filled.
            if (showProgress && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private View.OnClickListener meetingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network, the tap is ignored with no message.
            if (!NetworkUtils.isNetworkAvailable(ScreenDetailContact.this)) {
                return;
            }
            int id = v.getId();
            if (id == R.id.start_meeting) {
                if (role == roleSelf) {
                    DialogHelper.showTwoButtonDialog(ScreenDetailContact.this, 0, getString(R.string.app_name),
                            getString(R.string.can_not_call_chat_yourself), getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int i) {
                                    di.dismiss();
                                }
                            }, null, null);
                    return;
                }
                // When AppConfig.isNotHidden is false, meetings are blocked with a trial notice
                // instead of opening the meeting screen.
                if (!AppConfig.isNotHidden()) {
                    DialogHelper.showTwoButtonDialog(ScreenDetailContact.this, 0, getString(R.string.notice),
                            getString(R.string.warn_mcu_trial), getString(R.string.string_yes_dialog), null, null, null);
                    return;
                }
                // Builds a start-now meeting whose only invited participant is this contact. It is
                // passed to the meeting-creation screen as a Serializable extra, along with the
                // start_again flag.
                MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
                ArrayList<MCUMeetingParticipant> participantList = new ArrayList<MCUMeetingParticipant>();
                participantList.add(new MCUMeetingParticipant(contact));
                meeting.setParticipantList(new MCUMeetingParticipantList(participantList));

                Bundle bundle = new Bundle();
                bundle.putSerializable("meeting", meeting);
                bundle.putBoolean("start_again", true);
                BaseScreen.startScreen(ScreenDetailContact.this, ScreenMCUCreateNewMeeting_ChinaMobile.class, bundle);

            }
        }
    };

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked before the network and login checks, so tapping any of the three actions on
            // your own card only shows this notice.
            if (role == roleSelf) {
                DialogHelper.showTwoButtonDialog(ScreenDetailContact.this, 0, getString(R.string.app_name),
                        getString(R.string.can_not_call_chat_yourself), getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                            }
                        }, null, null);
                return;
            }
            int id = v.getId();
            // Both flags are read from AppConfig.isOfflineOnly, so they always hold the same value
            // in this click.
            final boolean offlineDebug = AppConfig.isOfflineOnly();
            final boolean offlineSim = AppConfig.isOfflineOnly();
            final boolean chinaMobilePolicy = EsfpProject.isChinaMobile();
            // When the app is not offline-only, an action needs a network and a logged-in user. In
            // offline-only mode both checks are skipped.
            if (!offlineSim) {
                if (!NetworkUtils.isNetworkAvailable(ScreenDetailContact.this)) {
                    return;
                } else if (!AppEngine.isLoggedIn()) {
                    new AlertDialog.Builder(ScreenDetailContact.this)
                            .setTitle(getString(R.string.string_message))
                            .setMessage(getString(R.string.string_not_login))
                            .setPositiveButton(getString(R.string.string_ok), null)
                            .show();
                    return;
                }
            }

            // The SMS and dial target is the account name, or the SIP id when that is empty.
            // Phone-book contacts always use their primary number instead. For example, a Phone
            // contact with account name "x" is reached at its primary number.
            final String norlevanId = contact.getSipId();
            String accountName = contact.getAccountName();
            if (TextUtils.isEmpty(accountName)) {
                accountName = norlevanId;
            }
            if (contact.getType() == NgnContact.Type.Phone) {
                accountName = contact.getPrimaryNumber();
            }
            if (id == R.id.call_video) {
                if (EsfpProject.isExpertMode()) {
                    // callNumberOrNotify chooses between the two callbacks below. With no active
                    // call, a new audio-video call is placed. With an active call, that call's
                    // session is reopened.
                    final String remoteUri = IdentityUtils.normalizeNumber(contact.getUserId());
                    CallManager.callNumberOrNotify(getActivity(), remoteUri, new CallManager.CallListener() {

                        @Override
                        public void onNoActiveCall() {
                            // mark the call as an expert call
                            Bundle bundle = null;
                            if (EsfpProject.isExpertMode()) {
                                bundle = new Bundle();
                                bundle.putString("X-Expert", "1");
                            }

                            CallManager.makeCallWithBundle(ScreenDetailContact.this, remoteUri, NgnMediaType.AudioVideo, bundle);
                        }

                        @Override
                        public void onActiveCall(String remoteNumber, NgnMediaType mediaType, long id) {
                            CallManager.openSession(getActivity(), id);
                        }
                    });
                } else {
                    // The SMS body carries the local user's profile name through the
                    // sharing_message string.
                    final String message = getString(R.string.sharing_message, ProfileManager.getInstance().getProfile().getName());
                    // A phone contact without a Norlevan id cannot be called in-app. The user is
                    // offered an SMS carrying the sharing message instead.
                    if (contact.getType() == NgnContact.Type.Phone && !contact.hasNorlevanId()) { // phone contact
                        // accountName is reassigned above, so it is not effectively final. This
                        // final copy lets the dialog's listener capture it.
                        final String dialAccount = accountName;
                        DialogHelper.showTwoButtonDialog(ScreenDetailContact.this, 0, getString(R.string.app_name), getString(R.string.warning_local_contact),
                                getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        sendSms(dialAccount, message);
                                    }
                                }, getString(R.string.string_cancel), null);
                    } else if (offlineDebug) {
                        // In offline-only mode, the video button starts an immediate meeting with
                        // this contact instead of a direct call.
                        MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();
                        participantList.addParticipant(new MCUMeetingParticipant(contact));
                        MCUMeeting meeting = MCUMeeting.createStartNowMeeting();
                        meeting.setParticipantList(participantList);
                        MCUMeetingTask task = new MCUMeetingTask(getActivity());
                        task.setFinishOnError(false);
                        task.setMeeting(meeting);
                        task.execute();
                    } else {
                        final String remoteUri = IdentityUtils.normalizeNumber(contact.getUserId());
                        CallManager.callNumberOrNotify(getActivity(), remoteUri, new CallManager.CallListener() {

                            @Override
                            public void onNoActiveCall() {
                                // The normal mode places an audio-video call to the normalized
                                // user id.
                                CallManager.makeCall(ScreenDetailContact.this, remoteUri, NgnMediaType.AudioVideo);
                            }

                            @Override
                            public void onActiveCall(String remoteNumber, NgnMediaType mediaType, long id) {
                                CallManager.openSession(getActivity(), id);
                            }
                        });
                    }
                }
            } else if (id == R.id.call_audio) {
                // In expert mode the audio button also places an AudioVideo call. Only the video
                // button adds the expert bundle.
                if (EsfpProject.isExpertMode()) {
                    final String remoteUri = IdentityUtils.normalizeNumber(contact.getUserId());
                    CallManager.callNumberOrNotify(getActivity(), remoteUri, new CallManager.CallListener() {

                        @Override
                        public void onNoActiveCall() {
                            CallManager.makeCall(ScreenDetailContact.this, remoteUri, NgnMediaType.AudioVideo);
                        }

                        @Override
                        public void onActiveCall(String remoteNumber, NgnMediaType mediaType, long id) {
                            CallManager.openSession(getActivity(), id);
                        }
                    });
                } else {
                    if (offlineSim) {
                        // In offline-only mode, the audio button dials the target through the
                        // system phone app with a tel: URI after the SIM check. If no activity
                        // handles the intent, nothing happens.
                        if (!UiHelper.checkSimReady(ScreenDetailContact.this)) {
                            return;
                        }
                        String phoneNumber = "tel:" + accountName;
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse(phoneNumber));
                        try {
                            startActivity(callIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        final String remoteUri = IdentityUtils.normalizeNumber(contact.getUserId());
                        CallManager.callNumberOrNotify(getActivity(), remoteUri, new CallManager.CallListener() {

                            @Override
                            public void onNoActiveCall() {
                                // The normal mode places an audio-only in-app call to the
                                // normalized user id.
                                CallManager.makeCall(ScreenDetailContact.this, remoteUri, NgnMediaType.Audio);
                            }

                            @Override
                            public void onActiveCall(String remoteNumber, NgnMediaType mediaType, long id) {
                                CallManager.openSession(getActivity(), id);
                            }
                        });
                    }
                }
            } else if (id == R.id.send_message) { //messageBtn
                // China Mobile builds open an empty SMS to the contact. Other builds open in-app
                // chat using the JID built from the SIP id.
                if (chinaMobilePolicy) {
                    sendSms(accountName, null);
                } else {
                    ScreenChat.startChat(ScreenDetailContact.this, ChatUtils.toUserJid(norlevanId));
                }
            }
        }
    };
}
