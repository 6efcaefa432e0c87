/*
 * Shows the account summary and a menu of actions in one tab of ScreenHome, and keeps the summary
 * current while the fragment lives. onCreateView wires each menu row to itemClickListener, which
 * opens another screen, opens the sharing dialog or records a logout. onCreate registers the
 * fragment as an observer of the ProfileManager singleton, and onDestroy removes it. Between those
 * two calls, update re-reads the profile on the UI thread and rebinds contactPanel. The host
 * activity must be a ScreenHome, because onAttach and the logout row both cast to it.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.ReconnectionListener;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenAbout;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenReportOffense;
import com.pelnerio.norlevan.screen.ScreenSetting;
import com.pelnerio.norlevan.screen.ScreenUserChangePassword;
import com.pelnerio.norlevan.screen.ScreenUserManager;
import com.pelnerio.norlevan.screen.ui.ContactInfoBinder;
import com.pelnerio.norlevan.util.FeatureFlags;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class MoreFragment extends MoreTabFragment implements Observer {
    /**
     * Host activity, set in onAttach. The logout row uses its application context to open the
     * project's preferences.
     */
    private ScreenHome home;

    private ContactInfoBinder contactPanel = new ContactInfoBinder();
    /**
     * Profile taken when the fragment object is built. update replaces it each time ProfileManager
     * reports a change.
     */
    private AccountInfo currentUser = ProfileManager.getInstance().getProfile();
    /**
     * Same singleton as in currentUser's initializer, held only from onCreate to onDestroy. The
     * runnable posted by update checks it for null, so work posted after onDestroy is skipped.
     */
    private ProfileManager session;

    private ProgressDialog progressDialog;

    /**
     * Share target found when the sharing dialog opens, and read by the dialog's click listener.
     * It is null when none was found; its row is then hidden and cannot be clicked.
     */
    private ActivityInfo shareTarget;

    /**
     * One listener serves every menu row and dispatches on the clicked view's id. Rows hidden in
     * onCreateView never get it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.account_info_panel) {
                BaseScreen.startScreen(getActivity(), ScreenUserManager.class);
            } else if (viewId == R.id.setting) {
                BaseScreen.startScreen(getActivity(), ScreenSetting.class);
            } else if (viewId == R.id.password_mgr) {
                Intent intent = new Intent(getActivity(), ScreenUserChangePassword.class);
                // Started through the activity, so the result for request code 123 goes to the
                // host activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 123);
            } else if (viewId == R.id.sharing) {
                if (!FeatureFlags.isEnabled()) {
                    showSharingOptions();
                } else {
                    FeatureFlags.enabled = true;
                    AppEngine.getInstance().startServices();
                }
            } else if (viewId == R.id.about) {
                if (!FeatureFlags.isEnabled()) {
                    BaseScreen.startScreen(getActivity(), ScreenAbout.class);
                } else {
                    IMService.startLogout(getActivity());
                }

                ReconnectionListener.countReconnectThreads();
            } else if (viewId == R.id.report_offense) {
                BaseScreen.startScreen(getActivity(), ScreenReportOffense.class);
            } else if (viewId == R.id.logout) {
                // The logout is recorded in the project's preferences before the host asks for
                // confirmation. It stores a "logout" flag and the current user id, committed
                // before confirmLogout runs.
                PreferenceBuilder.PreferenceEditor pe = new PreferenceBuilder(home.getApplicationContext(),
                        EsfpProject.getProjectName())
                        .edit();
                pe.putBoolean("logout", true);
                pe.putString("id", currentUser.getUserId());
                pe.commit();
                ((ScreenHome) getActivity()).confirmLogout(false);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed in onDestroy, so notifications reach update only while the
        // fragment exists.
        session = ProfileManager.getInstance();
        session.addObserver(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            // The cast throws ClassCastException if the host is any other activity.
            home = (ScreenHome) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_ attributes on the layout's root are not
        // applied.
        View view = inflater.inflate(R.layout.screen_tab_more, null);

        View accountInfoPanel = view.findViewById(R.id.account_info_panel);
        accountInfoPanel.setOnClickListener(itemClickListener);

        contactPanel.avatar = (ImageView) accountInfoPanel.findViewById(R.id.contact_item_avatar);
        contactPanel.nameView = (TextView) accountInfoPanel.findViewById(R.id.contact_item_name);
        contactPanel.idView = (TextView) accountInfoPanel.findViewById(R.id.contact_item_id);
        // Fills the name, id and avatar from the profile taken at construction. Later changes
        // arrive through update.
        contactPanel.setContact(currentUser);

        view.findViewById(R.id.setting).setOnClickListener(itemClickListener);
        view.findViewById(R.id.password_mgr).setOnClickListener(itemClickListener);
        view.findViewById(R.id.sharing).setOnClickListener(itemClickListener);
        view.findViewById(R.id.about).setOnClickListener(itemClickListener);

        // A disabled row is hidden together with its divider lines, so no stray separator is left.
        if (EsfpProject.isReportOffenseEnabled()) {
            view.findViewById(R.id.report_offense).setOnClickListener(itemClickListener);
        } else {
            view.findViewById(R.id.report_offense).setVisibility(View.GONE);
            view.findViewById(R.id.report_offense_line).setVisibility(View.GONE);
        }

        View logoutView = view.findViewById(R.id.logout);
        if (!EsfpProject.isLogoutHidden()) {
            logoutView.setOnClickListener(itemClickListener);
        } else {
            logoutView.setVisibility(View.GONE);
            view.findViewById(R.id.logout_line1).setVisibility(View.GONE);
            view.findViewById(R.id.logout_line2).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A dialog still showing when its window goes away would leak that window. It is therefore
        // dismissed and dropped along with the view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering first stops new notifications. Clearing session afterwards makes any
        // runnable that update has already posted return early.
        session.deleteObserver(this);
        contactPanel.onContactReleased(currentUser);
        session = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observable notifications can arrive on any thread, so the rebind is posted to the UI
        // thread. A finished activity skips it.
        Activity activity = this.getActivity();
        if (AppEngine.isActivityFinished(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (session == null) {
                    return;
                }
                // Releases the old profile from the binder, then reads the new one from the
                // session and binds it.
                contactPanel.onContactReleased(currentUser);
                currentUser = session.getProfile();
                contactPanel.setContact(currentUser);
            }
        });
    }

    /**
     * Display several options to share the app
     */
    private void showSharingOptions() {
        // Prepares the Share dialog view
        View layout = getActivity().getLayoutInflater().inflate(R.layout.view_sharing_options, null);

        View sendWechatLayout = layout.findViewById(R.id.send_wechat);

        // The share target is looked up every time the dialog opens. When none is found, its row
        // is hidden.
        shareTarget = UiHelper.findWeChatActivity((Context) getActivity());
        if (shareTarget != null) {
            sendWechatLayout.setVisibility(View.VISIBLE);
            // Set icon
            ImageView icon = (ImageView) sendWechatLayout.findViewById(R.id.iv2);
            String packageName = shareTarget.packageName;
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                // Loads the target's launcher icon from that app's own resources. If the package
                // is not found, the error is printed and the layout's own icon stays.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                icon.setImageBitmap(BitmapFactory.decodeResource(packageManager.getResourcesForApplication(applicationInfo)
                        , applicationInfo.icon));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            sendWechatLayout.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.application_sharing);
        builder.setView(layout);
        final Dialog dialog = builder.create();

        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile and message are read at click time, so a name change made after the
                // dialog opened is still used.
                AccountInfo account = ProfileManager.getInstance().getProfile();

                final String msgShareApp = getString(R.string.sharing_message, account.getName());
                int viewId = v.getId();
                // The dialog closes before either share path runs, whether or not that path
                // succeeds.
                dialog.dismiss();

                if (viewId == R.id.send_message) {

                    // Returns without sending anything when the SIM check fails.
                    if (!UiHelper.checkSimReady(getActivity())) {
                        return;
                    }
                    try {
                        getActivity().startActivity(UiHelper.buildSmsIntent(null, msgShareApp));
                    } catch (ActivityNotFoundException ex) {
                        // When no app accepts the SMS intent, a dialog with a back button explains
                        // why. No second button is passed.
                        DialogHelper.showTwoButtonDialog(getActivity(), 0, getString(R.string.app_name),
                                getString(R.string.no_sms_app_available),
                                getString(R.string.string_back), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null, null);
                    }
                } else if (viewId == R.id.send_wechat) {
                    Intent intent = UiHelper.buildWeChatShareIntent(shareTarget, msgShareApp);
                    getActivity().startActivity(intent);
                }
            }
        };

        layout.findViewById(R.id.send_message).setOnClickListener(l);
        layout.findViewById(R.id.send_wechat).setOnClickListener(l);

        dialog.show();
    }

    @Override
    public void onTabEvent(String params) {
    }

    @Override
    public void onTabReset() {
    }

    @Override
    public boolean isRefreshable() {
        // This tab never asks to be refreshed.
        return false;
    }

    AtomicBoolean sharePending = new AtomicBoolean(false);
}
