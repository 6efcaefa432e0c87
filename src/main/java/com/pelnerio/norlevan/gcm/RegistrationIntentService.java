/*
 * Runs push registration work on the IntentService worker thread, branching on the integer action
 * extra. Action 0 fetches the Firebase token, reports it to AppEngine as source 4 and saves the
 * instance ID under the config key instanceID. Action 1 deletes the instance ID and logs whether
 * the current ID now differs from the saved one. An intent without extras, or with any other
 * action value, does nothing.
 */
package com.pelnerio.norlevan.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.push.PushHelper;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        // The string passed to IntentService only names the worker thread.
        super("55840684784");
    }

    public RegistrationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Bundle.getInt returns 0 for a missing key, so an intent that has extras but no
                // action key runs the register branch.
                switch (extras.getInt("action")) {
                    case 0: {
                        String token = FirebaseInstanceId.getInstance().getToken();
                        // While Firebase has no token yet, nothing is reported or saved. A later
                        // onTokenRefresh starts this service again.
                        if (TextUtils.isEmpty(token)) return;
                        AppEngine.getInstance().onPushTokenReceived(4, token);

                        String instanceID = FirebaseInstanceId.getInstance().getId();
                        AppEngine.getInstance().getConfigService().putString("instanceID", instanceID, true);

                        PushHelper.logPush("Firebase: @onHandleIntent @onRegisted: Token= " + token + ", id=" + instanceID);
                        break;
                    }

                    case 1: {
                        try {
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                            // Deletion is judged a success when the current instance ID no longer
                            // equals the one saved by action 0, and then the log shows true.
                            PushHelper.logPush("Firebase: @onHandleIntent @onUnregistered > success = " + !isSameInstanceId());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }
    }

    private boolean isSameInstanceId() {
        String id = FirebaseInstanceId.getInstance().getId();
        return id.equals(AppEngine.getInstance().getConfigService().getStringOrDefault("instanceID", ""));
    }
}
