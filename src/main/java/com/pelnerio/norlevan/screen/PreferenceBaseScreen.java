/*
 * Base activity for preference screens that reports each lifecycle stage to Main.saveState under
 * the screen name and marks the app foreground or background on resume and pause. It also finishes
 * the screen when a registration-replaced broadcast arrives. The receiver is created and
 * registered in onCreate and unregistered in onDestroy.
 */
package com.pelnerio.norlevan.screen;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.Main;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;

@SuppressWarnings("deprecation")
public class PreferenceBaseScreen extends PreferenceActivity {
    /**
     * May be null; a null type is finished on every registration replacement, just like ordinary
     * screens.
     */
    protected final BaseScreen.SCREEN_TYPE screenType;
    protected String screenName;
    protected Dialog loadingDialog;
    protected BroadcastReceiver registrationReceiver = null;

    protected PreferenceBaseScreen(BaseScreen.SCREEN_TYPE screenType, String screenName){
        this.screenType = screenType;
        this.screenName = screenName;
    }

    @SuppressWarnings({"RedundantIfStatement"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast on this action is expected to carry registration args under
                // NgnEventArgs.EXTRA_EMBEDDED.
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                // Other registration event types are ignored; on replacement only START_LOGIN and
                // SPLASH_T screens stay open.
                if (args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_REPLACED) {
                    // Checked first because calling equals on a null screenType would throw.
                    if (screenType == null) {
                        finish();
                        return;
                    }

                    if (!(screenType.equals(BaseScreen.SCREEN_TYPE.START_LOGIN) || screenType.equals(BaseScreen.SCREEN_TYPE.SPLASH_T))) {
                        finish();
                    }
                }
            }
        };
        IntentFilter newIntentFilter = new IntentFilter();
        newIntentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        UiHelper.registerAppReceiver(this, registrationReceiver, newIntentFilter);
        // State codes used by this class: 1 create, 2 start, 3 resume, 4 pause, 8 stop, 9 destroy.
        Main.saveState(getScreenName(), 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Main.saveState(getScreenName(), 2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorleVan.markForeground();
        Main.saveState(getScreenName(), 3);

        // The engine is told about the resume only when logged in and the network check passes;
        // otherwise nothing is reported.
        if (AppEngine.isLoggedIn() && NetworkUtils.isNetworkAvailableWithToast(this, false)) {
            getCore().onScreenResumed(getScreenName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorleVan.markBackground();
        Main.saveState(getScreenName(), 4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Main.saveState(getScreenName(), 8);
        // Dismissed on stop, so a loading dialog does not stay up while the screen is hidden; the
        // field itself is not cleared.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Main.saveState(getScreenName(), 9);
        if (registrationReceiver != null) {
            unregisterReceiver(registrationReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home (up) finishes this screen and consumes the event instead of passing it to the
            // superclass.
            case android.R.id.home: // action bar home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getScreenName() {
        return screenName;
    }

    protected AppEngine getCore() {
        return AppEngine.getInstance();
    }
}
