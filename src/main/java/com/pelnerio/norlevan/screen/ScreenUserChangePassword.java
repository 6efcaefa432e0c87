/*
 * Changes the user's password through three fields: current, new and confirmation. A single
 * TextWatcher shared by all three strips characters outside an allowed set, cuts text past 16
 * characters, marks a mismatched confirmation, and toggles canSubmit so the done item appears only
 * when all fields are filled and the new password equals the confirmation. Pressing done runs
 * validatePasswords, then matchesPasswordPattern, then a network check, and only then starts
 * PasswordChangeTask. The task calls ProfileManager.changeSecret off the main thread and, when
 * registration is enabled, waits for a registration event delivered to a receiver it registers
 * beforehand.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.utils.StringUtils2;

public class ScreenUserChangePassword extends BaseScreen {

    EditText currentPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    private PopupWindow warningPopup;
    private Context screenContext;
    /**
     * True from onPreExecute until handleResult; while it is set, onBackPressed does nothing, and
     * the progress dialog is not cancelable either.
     */
    private boolean isChanging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_change_user_password);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        screenContext = this;
        // Built here, before any watcher or menu handler can call showWarning, which uses
        // warningPopup.
        createWarningPopup();

        currentPasswordInput = (EditText) findViewById(R.id.change_password_current_password);

        newPasswordInput = (EditText) findViewById(R.id.change_password_new_password);
        // The hint takes the configured minimum length as its format argument, the same value
        // validatePasswords enforces.
        newPasswordInput.setHint(String.format(getActivity().getString(R.string.string_password_new),AppConfig.getMinPasswordLength()));

        confirmPasswordInput = (EditText) findViewById(R.id.change_password_confirm_password);

        currentPasswordInput.addTextChangedListener(passwordWatcher);
        newPasswordInput.addTextChangedListener(passwordWatcher);
        confirmPasswordInput.addTextChangedListener(passwordWatcher);
        currentPasswordInput.setTypeface(Typeface.DEFAULT);
        newPasswordInput.setTypeface(Typeface.DEFAULT);
        confirmPasswordInput.setTypeface(Typeface.DEFAULT);


    }

    /**
     * Checks run in the order length, confirmation, current password; the first failure shows a
     * toast and returns false. Example with a minimum of 6: "abc12" fails on length before the
     * confirmation is compared.
     */
    private boolean validatePasswords() {
        String currentPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        int passwordMinSize = AppConfig.getMinPasswordLength();

        if (newPassword.length() < passwordMinSize) {
            String errorMessage = String.format(getActivity().getString(R.string.password_should_at_least_characters),passwordMinSize);
            UiHelper.showToast(screenContext, errorMessage, Toast.LENGTH_SHORT);
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            UiHelper.showToastById(screenContext, R.string.string_new_password_not_match, Toast.LENGTH_SHORT);
            confirmPasswordInput.requestFocus();
            return false;
        }

        AppEngine engine = AppEngine.getInstance();
        String savedPassword = engine.getPassword();

        // The current entry is accepted when the stored value equals either the StringUtils2.md5
        // result for it or the entry itself.
        if (!savedPassword.equals(StringUtils2.md5(currentPassword))
                && !savedPassword.equals(currentPassword)) {
            UiHelper.showToastById(screenContext, R.string.string_change_password_failure, Toast.LENGTH_SHORT);
            currentPasswordInput.requestFocus();
            return false;
        }

        return true;
    }

    private boolean areFieldsFilled() {
        String currentPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        if (currentPassword.trim().length() == 0) {
            return false;
        } else if (newPassword.trim().length() == 0) {
            return false;
        } else if (confirmPassword.trim().length() == 0) {
            return false;
        } else if (!confirmPassword.equals(newPassword)){
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        if(!isChanging){
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.single_menu, menu);

        // canSubmit starts false, so the done item stays hidden until the watcher finds all three
        // fields filled and matching.
        if(!canSubmit) {
            MenuItem item = menu.findItem(R.id.menu1);
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu1) {
            // Any invalid-character popup is dismissed first; each failing step below shows its
            // own toast, so false is returned with no further feedback.
            showWarning(null, false);
            // validate password
            if(!validatePasswords()){
                return false;
            }

            // check the password pattern
            if(!matchesPasswordPattern()){
                return false;
            }

            // check whether the network is available
            if (!NetworkUtils.isNetworkAvailableWithToast(screenContext, true)) {
                return false;
            }

            String newPassword = newPasswordInput.getText().toString();
            String currentPassword = currentPasswordInput.getText().toString();

            // Current and new password go in that order; changePassword reads them as params[0]
            // and params[1].
            AsyncTaskUtil.executeParallel(new PasswordChangeTask(), new String[]{
                    currentPassword,
                    newPassword
            });
            return true;

        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean matchesPasswordPattern() {
        StringBuilder builder = new StringBuilder();
        // The new password must match one of three alternatives, each at most 16 characters: a
        // digit plus a listed symbol, a letter plus a symbol, or a letter plus a digit. For
        // example "abc123" passes by the third, while "abcdef" and "123456" match none.
        builder.append("^(?=.*[0-9])(?=.*[_@#$%&+()*?-]).{0,16}$").append("|");
        builder.append("^(?=.*[a-zA-Z])([0-9])?(?=.*[_@#$%&+()*?-]).{0,16}$").append("|");
        builder.append("^(?=.*[a-zA-Z])(?=.*[0-9]).{0,16}$");

        String newPassword = newPasswordInput.getText().toString();
        if(!Pattern.matches(builder.toString(), newPassword)){
            UiHelper.showToastById(screenContext, R.string.string_new_password_should_have_, Toast.LENGTH_SHORT);
            newPasswordInput.requestFocus();
            return false;
        }
        return true;
    }
    /**
     * Read by onCreateOptionsMenu; only the watcher changes it, and only on a true/false
     * transition, so the menu is not rebuilt on every keystroke.
     */
    private boolean  canSubmit = false;
    private TextWatcher passwordWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable editable) {
            // content is the text of whichever field was edited, while areFieldsFilled and
            // passwordsMismatch read the fields directly.
            String content = editable.toString();
            int len = content.length();

            if(len > 0){

                boolean tooLong = isTooLong(content);
                boolean unAllowedInput = hasInvalidChars(content);
                boolean notEqual = passwordsMismatch(content);

                // Problems are handled in a fixed priority: a disallowed character, then excess
                // length, then a confirmation mismatch. Each call makes one correction; editing
                // editable fires this watcher again, and that call handles whatever remains.
                if(unAllowedInput){
                    int bad = 0;
                    // Finds the first character outside the allowed set and deletes only that one;
                    // for "ab!c" the scan stops at index 2 and the text becomes "abc". The popup
                    // is anchored under the new or confirmation field, whichever has focus.
                    while (Pattern.matches(allowedPattern, content.substring(bad, bad + 1))) {
                        bad++;
                    }
                    editable.delete(bad, bad + 1);
                    if(newPasswordInput.isFocused()){
                        showWarning(newPasswordInput, true);
                    } else if(confirmPasswordInput.isFocused()){
                        showWarning(confirmPasswordInput, true);
                    }
                } else if(tooLong) {
                    // delete the characters beyond the maximum length
                    editable.delete(maxLength, len);
                    showWarning(null, false);
                    UiHelper.showToastById(screenContext, R.string.string_notify_password_length, Toast.LENGTH_SHORT);

                } else if(notEqual){
                    showWarning(null, false);
                    // The error goes on the confirmation field even when the new password field
                    // was edited, since the mismatch compares both fields.
                    confirmPasswordInput.setError(getString(R.string.string_confirm_password_not_match));
                } else {
                    showWarning(null, false);
                    confirmPasswordInput.setError(null);
                }
                // Computed after any correction above, so the flag reflects the text as it now
                // stands.
                boolean isVisible = areFieldsFilled();
                if(isVisible && !canSubmit){
                    canSubmit = isVisible;
                    invalidateOptionsMenu();
                } else if(!isVisible && canSubmit){
                    canSubmit = isVisible;
                    invalidateOptionsMenu();
                }
            }
        }

        private boolean hasInvalidChars(String value) {
            return !Pattern.matches(allowedPattern, value);
        }

        private boolean isTooLong(String value) {
            return value.length() > maxLength;
        }

        private boolean passwordsMismatch(String value) {
            String password = newPasswordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();

            // No mismatch is reported while either field is empty, so the error waits until the
            // user has typed into both.
            if(TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)){
                return false;
            }
            return !password.equals(confirmPassword);
        }

        // One or more letters, digits or listed symbols; the same symbol set appears in
        // matchesPasswordPattern.
        private final String allowedPattern = "[a-zA-Z0-9_@#$%&+()*?-]+";
        private final int maxLength = 16;
    };

    private void createWarningPopup(){
        LayoutInflater inflater = getLayoutInflater();
        View popupLayout = inflater.inflate(R.layout.view_simple_warning_popup, null); // inflate the layout
        // set up the text
        TextView txtWarning = (TextView) popupLayout.findViewById(R.id.text);
        txtWarning.setText(getString(R.string.password_invalid_characters));
        // Created once and reused; showWarning only shows or dismisses it.
        warningPopup = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); // create the popup window
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the popup from staying attached to the window of a destroyed
        // activity.
        showWarning(null, false);
        super.onDestroy();
    }

    private void showWarning(View anchor, boolean show) {
        // Shows only when not already visible and the activity is not finishing; the -12 y offset
        // pulls it up against the anchor field. A call with show false and a null anchor just
        // dismisses it.
        if (show && !warningPopup.isShowing() && !isFinishing()) {
            warningPopup.showAsDropDown(anchor, 0, -12);
        } else if (!show && warningPopup.isShowing()) {
            warningPopup.dismiss();
        }
    }

    /**
     * Raw AsyncTask: params arrive as the String array built in onOptionsItemSelected, and the
     * result is the Boolean returned by changePassword.
     */
    private class PasswordChangeTask extends AsyncTask {

        private ProgressDialog progressDialog;
        private BroadcastReceiver registrationReceiver;
        private AtomicBoolean registrationResult;

        @Override
        protected Object doInBackground(Object[] params) {
            return changePassword((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Boolean)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The receiver is registered on the main thread before changeSecret runs, so a
            // registration event that follows the change finds a listener already in place.
            if(EsfpProject.isRegistrationEnabled()){
                 this.registrationResult = new AtomicBoolean(false);

                this.registrationReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                        NgnRegistrationEventTypes eventType = args.getEventType();

                        // Any of the four listed event types ends the wait; the flag is set and
                        // notifyAll called under the lock changePassword waits on, and later
                        // events are ignored once the flag is true.
                        if(!registrationResult.get() && (eventType == NgnRegistrationEventTypes.REGISTRATION_RECEIVED_MESSAGE ||
                                eventType == NgnRegistrationEventTypes.UNREGISTRATION_NOK ||
                                eventType == NgnRegistrationEventTypes.UNREGISTRATION_OK ||
                                eventType == NgnRegistrationEventTypes.REGISTRATION_NOK
                        )) {
                            synchronized (registrationResult) {
                                registrationResult.set(true);
                                registrationResult.notifyAll();
                            }
                        }
                    }
                };

                // start listening for registration events
                IntentFilter intentFilter = new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
                UiHelper.registerAppReceiver(ScreenUserChangePassword.this, this.registrationReceiver, intentFilter);
            }

            progressDialog = new ProgressDialog(ScreenUserChangePassword.this);

            progressDialog.setMessage( getString(R.string.string_buddy_waiting));
            progressDialog.setCancelable(false);
            progressDialog.show();
            isChanging = true;
        }


        protected Boolean changePassword(String... params){

            String currentPassword = params[0];
            String newPassword = params[1];

            ProfileManager manager = ProfileManager.getInstance();

            boolean result = manager.changeSecret(currentPassword, newPassword);

            // Waiting happens only after changeSecret succeeds. Checking the flag inside the lock
            // means an event that already arrived is not missed; otherwise the thread waits until
            // notified or 15000 ms pass.
            if(EsfpProject.isRegistrationEnabled() && result){
                try {
                    synchronized (registrationResult) {

                        if(!registrationResult.get()){
                            registrationResult.wait(15000);
                        }

                        // After the wait, result ends up true whether an event arrived or the wait
                        // timed out; an interrupt also leaves it true, as changeSecret already
                        // returned true.
                        result = registrationResult.get();
                        if(!result){
                            result = true;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }


        protected void handleResult(Boolean success){
            // Runs on the main thread after doInBackground; the dialog is dismissed and isChanging
            // cleared before either outcome, so the back key works again.
            super.onPostExecute(success);
            isChanging = false;
            progressDialog.dismiss();

            if(EsfpProject.isRegistrationEnabled()) {
                try {
                    // Exceptions from unregistering are caught and ignored, so the result is still
                    // shown.
                    unregisterReceiver(registrationReceiver);
                } catch (Exception e) {
                }
            }

            if (success) {

                // With registration enabled the screen reports RESULT_OK to its caller before
                // finishing; otherwise it finishes without setting a result and shows a long
                // toast.
                if(EsfpProject.isRegistrationEnabled()){

                    Toast.makeText(getBaseContext(), R.string.string_change_password_success, Toast.LENGTH_SHORT).show();

                    setResult(android.app.Activity.RESULT_OK);

                    ScreenUserChangePassword.this.finish();


                }else{
                    ScreenUserChangePassword.this.finish();

                    UiHelper.showToastById(getBaseContext(), R.string.string_change_password_success, Toast.LENGTH_LONG);
                }



            } else {
                // The screen stays open on failure, so the user can correct the fields and try
                // again.
                UiHelper.showToastById(getBaseContext(), R.string.string_change_password_failure, Toast.LENGTH_SHORT);
            }


        }
    }
}
