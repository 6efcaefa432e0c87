/*
 * Reacts to Firebase instance ID token refreshes by fetching and logging the new token, then
 * starting RegistrationIntentService with action 0. That service fetches the token again and
 * reports it to AppEngine, so the token string passed along here is never read.
 */
package com.pelnerio.norlevan.firebase;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelnerio.norlevan.gcm.RegistrationIntentService;

public class FaceproFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "firebase";
    public static final String SENDER_ID = "55840684784";

    /***
     * 当 InstanceID 生成或轮替时，系统将呼叫 onTokenRefresh 回呼方法。
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /***
     * 启动 RegistrationIntentService，由其获取 token 并完成注册。
     * @param token 未使用，服务会自行获取 token。
     */
    private void sendRegistrationToServer(String token) {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Action 0 selects the register branch of RegistrationIntentService.onHandleIntent, while
        // action 1 would delete the instance ID instead.
        intent.putExtra("action", 0);
        startService(intent);
    }
}
