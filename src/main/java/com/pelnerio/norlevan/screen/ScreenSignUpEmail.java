/*
 * Collects a first name, last name, e-mail and password, checks them, and registers the account
 * through MeetingApi on a background task. A click on done validates the fields, returns early if
 * checkNetwork fails, and otherwise starts a SignUpTask. The task shows a non-cancelable progress
 * dialog, maps the JSON reply to one of three results and shows them in a dialog. When the result
 * is not a failure, confirming it returns RESULT_OK with username and password extras and closes
 * the screen.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.util.AsyncTaskUtil;

import org.json.JSONObject;

public class ScreenSignUpEmail extends BaseScreen {

    private static final String TAG = ScreenSignUpEmail.class.getCanonicalName();

    Context activity;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText passwordField;

    public ScreenSignUpEmail() {
        super(SCREEN_TYPE.SIGNUP_EMAIL, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_signup_email);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        activity = this;

        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);

        findViewById(R.id.done_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String firstName = firstNameField.getText().toString();
                String lastName = lastNameField.getText().toString();
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                // The values are read once at click time and copied into the task, so later edits
                // do not affect a request already running.
                if(validateFields(firstName, lastName, email, password)) {
                    if(!checkNetwork()) {
                        return;
                    }
                    // The language sent is always "en".
                    AsyncTaskUtil.executeParallel(new SignUpTask(firstName, lastName, email, password, "en"));
                } else {
                    Toast.makeText(activity, getString(R.string.notice_fill_all_register_info), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Checks the fields in form order and focuses the first empty one. An e-mail that is filled in
     * but badly formed also returns false, but without moving focus; the caller shows the same
     * fill-in notice.
     */
    private boolean validateFields(String first, String last, String email, String password) {
        if(TextUtils.isEmpty(first)) {
            firstNameField.requestFocus();
            return false;
        }

        if(TextUtils.isEmpty(last)) {
            lastNameField.requestFocus();
            return false;
        }

        if(TextUtils.isEmpty(email)) {
            emailField.requestFocus();
            return false;
        }

        if(TextUtils.isEmpty(password)) {
            passwordField.requestFocus();
            return false;
        }

        return isValidEmail(email);
    }

    private boolean isValidEmail(String email) {
        // The match must cover the whole string, not just part of it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Runs the registration request off the main thread. onPreExecute and onPostExecute run on the
     * main thread around it.
     */
    private class SignUpTask extends AsyncTask<Void, Void, Integer> {
        /**
         * These codes are used only inside this task.
         */
        final int RESULT_SUCCESS = 0;
        final int RESULT_REGISTERED = 1;
        final int RESULT_FAILED = 2;

        private String firstName;
        private String lastName;
        private String email;
        private String password;
        private String language;

        ProgressDialog progressDialog;
        String vmeetId = null;

        public SignUpTask(String first, String last, String email, String password, String language) {
            firstName = first;
            lastName = last;
            this.email = email;
            this.password = password;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScreenSignUpEmail.this.activity);
            progressDialog.setMessage(getString(R.string.registering));
            // The dialog can't be dismissed by back or outside taps, so it stays up until
            // onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return register();
        }

        protected Integer register() {
            // A null reply is treated as a failure.
            JSONObject json = MeetingApi.registerByEmail(this.email, this.password, this.firstName, this.lastName, this.language);
            try{
                if(null != json) {
                    // Only code "0" counts as success. For example, {"code":"0"} gives
                    // RESULT_SUCCESS, {"code":"1"} gives RESULT_FAILED, and a reply without "code"
                    // also fails.
                    if(json.has("code") && json.getString("code").equals("0")) {
                        if(json.has("vmeet_id")) {
                            // When the server returns an account id, it is kept for the result
                            // dialog and the returned Intent.
                            this.vmeetId = json.getString("vmeet_id");
                            return RESULT_REGISTERED;
                        }

                        return RESULT_SUCCESS;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached for a null reply, a non-zero code or any parsing exception.
            return RESULT_FAILED;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Dismissed before the result dialog is shown.
            this.progressDialog.dismiss();
            showResultDialog(result);
        }

        private void showResultDialog(final int result) {
            String content = "";
            if(result == RESULT_SUCCESS) { // Registered successfully
                content = getString(R.string.register_email_success);
            } else if(result == RESULT_REGISTERED) { // An account id was returned
                // The app name and the returned id fill the two format placeholders.
                content = String.format(getString(R.string.register_registered), getString(R.string.app_name), vmeetId);
            } else if(result == RESULT_FAILED) { // Failed
                content = getString(R.string.register_failed);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(content)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After a failure OK only closes the dialog so the form can be
                            // resubmitted; otherwise RESULT_OK goes back to the caller and the
                            // screen closes. A returned account id comes back with the password,
                            // so that ScreenSignIn signs in with them.
                            if(result != RESULT_FAILED) {
                                // After RESULT_SUCCESS, vmeetId is still null, so the username
                                // extra is null then.
                                setResult(RESULT_OK, new Intent().putExtra("username", vmeetId).putExtra("password", password));
                                finish();
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
