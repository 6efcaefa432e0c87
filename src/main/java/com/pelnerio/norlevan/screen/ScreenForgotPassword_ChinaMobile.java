/*
 * A password reset screen in three steps: request an SMS pass code for a phone number, verify that
 * code, then set and confirm a new password. Text watchers gate the timer button and the single
 * options-menu item. Taps on that button or item launch a PasswordResetTask for one ResetStage,
 * which calls MeetingApi in the background. handleResult then moves the UI to the next step or
 * shows a mapped error. State passes between steps in phoneNumber, passCode, vmeetId and
 * sipServer, and on success these go back to the caller through setResult.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenForgotPassword_ChinaMobile extends BaseScreen implements OnClickListener {
    /**
     * Selects which MeetingApi call a PasswordResetTask makes and which UI step handleResult
     * applies on success; the user moves through the stages in the order declared.
     */
    private enum ResetStage {
        GetPassCode, VerifyPassCode, ChangePassword
    }

    private ProgressDialog progressDialog;
    private EditText passwordEdit, confirmPasswordEdit, phoneNumberEdit, passCodeEdit;
    private View getPasscodeView, changePasswordView;
    private TextView timerButton;
    private PopupWindow warningPopup;
    /**
     * Both are set only after the server accepts a stage (GetPassCode, then VerifyPassCode), so
     * later requests send the confirmed values, not whatever the fields hold now.
     */
    private String phoneNumber, passCode;
    /**
     * Filled from the verify response only when token, vmeet_id and sip_svr are all present;
     * otherwise they stay null and go into the result intent as null extras.
     */
    private String vmeetId, sipServer;
    private CountDownTimer countDownTimer;

    /**
     * Shared by the pass code and password watchers and read by onCreateOptionsMenu to show the
     * menu item; every change is paired with invalidateOptionsMenu so the menu is rebuilt.
     */
    boolean nextEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_forgot_password_china_mobile);

        getPasscodeView = findViewById(R.id.llGetPasscode);
        timerButton = (TextView)getPasscodeView.findViewById(R.id.btTimer);
        // The timer button stays disabled until phoneWatcher sees a long enough number.
        timerButton.setEnabled(false);
        timerButton.setOnClickListener(this);

        passCodeEdit = (EditText)getPasscodeView.findViewById(R.id.etPassCode);
        passCodeEdit.addTextChangedListener(passCodeWatcher);
        // The pass code field stays locked until a code request succeeds.
        passCodeEdit.setEnabled(false);

        phoneNumberEdit = (EditText)getPasscodeView.findViewById(R.id.etPhoneNumber);
        phoneNumberEdit.addTextChangedListener(phoneWatcher);

        changePasswordView = findViewById(R.id.llChangePassword);
        passwordEdit = (EditText)changePasswordView.findViewById(R.id.etPassword);
        passwordEdit.setHint(String.format(getActivity().getString(R.string.string_password_new), AppConfig.getMinPasswordLength()));
        confirmPasswordEdit = (EditText)changePasswordView.findViewById(R.id.etConfirmPassword);
        confirmPasswordEdit.addTextChangedListener(passwordWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.string_buddy_waiting));
        progressDialog.setCancelable(false);
        
        // A phone number passed in by the caller prefills the field. phoneWatcher is already
        // attached, so setText enables the timer button when the number is long enough.
        if (getIntent() != null) {
        	if (getIntent().getStringExtra("phoneNumber") != null) {
        		phoneNumberEdit.setText(getIntent().getStringExtra("phoneNumber"));
        		UiHelper.moveCursorToEnd(phoneNumberEdit);
        	}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from writing to views of a destroyed screen, and dismissing
        // the popup keeps its window from outliving the activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (warningPopup != null && warningPopup.isShowing()) {
            warningPopup.dismiss();
        }
    }

    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        	// The length must be strictly greater than the limit: 10 or more characters normally,
        	// 6 or more in test mode. For example, 11 digits enable the button and 9 do not. The
        	// isEnabled checks skip redundant colour updates.
        	int phoneLength = AppConfig.isTestMode() ? 5 : 9;
            boolean timerButtonEnabled = s.toString().length() > phoneLength;
            if (timerButtonEnabled && !timerButton.isEnabled()) {
                timerButton.setEnabled(true);
                timerButton.setTextColor(getResources().getColor(R.color.app_main_color));
            } else if (!timerButtonEnabled && timerButton.isEnabled()) {
                timerButton.setEnabled(false);
                timerButton.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    };

    private TextWatcher passCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Four or more characters show the menu item. The menu is rebuilt only when the state
            // flips, so typing a fifth digit does not rebuild it.
            boolean nextButtonEnabled = s.toString().length() >= 4;
            if (nextEnabled != nextButtonEnabled) {
                nextEnabled = nextButtonEnabled;
                invalidateOptionsMenu();
            }
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {

        // Characters allowed in either password field: letters, digits and _@#$%&+()*?- (the
        // trailing hyphen is literal).
        private final String pattern = "[a-zA-Z0-9_@#$%&+()*?-]+";

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reaching exactly 16 characters triggers the length toast; a 17th character is
            // trimmed in afterTextChanged.
            if (s.length() == 16) {
                UiHelper.showToastById(AppConfig.getAppContext(), R.string.string_notify_password_length, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String etText = s.toString();
            int etTextLength = etText.length();
            // Deleting from s fires this watcher again with the shorter text. A rejected character
            // is dropped where it stands and the warning is shown.
            if (etTextLength > 0 && !Pattern.matches(pattern, etText)) {
                // The whole text failed the pattern, so at least one character fails on its own
                // and the scan stops at the first one. For example, in "ab!c" the index stops at
                // 2, and deleting '!' leaves "abc", which refires this watcher.
                int bad = 0;
                while (Pattern.matches(pattern, etText.substring(bad, bad + 1))) bad++;
                s.delete(bad, bad + 1);
                // The warning is anchored under whichever password field has focus; if neither has
                // focus, nothing is shown.
                if (passwordEdit.isFocused()) {
                    showWarningPopup(passwordEdit, true);
                } else if (confirmPasswordEdit.isFocused()) {
                    showWarningPopup(confirmPasswordEdit, true);
                }
            } else {
                // Deleting the 17th character caps the text at 16 and refires this watcher with
                // the shorter text.
                if (etTextLength == 17) {
                    s.delete(etTextLength - 1, etTextLength);
                }

                showWarningPopup(null, false);

                // The item appears once both fields contain non-whitespace text; length, match and
                // format checks wait until the item is tapped.
                boolean nextButtonEnabled = areFieldsFilled();
                if (nextButtonEnabled && !nextEnabled) {
                    nextEnabled = true;
                    invalidateOptionsMenu();
                } else if (!nextButtonEnabled && nextEnabled) {
                    nextEnabled = false;
                    invalidateOptionsMenu();
                }
            }
        }
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_text_menu, menu);

        // The title selects the stage: while the pass code field is shown it reads "next"
        // (verify), and once VerifyPassCode hides that panel it reads "complete" (change
        // password).
        MenuItem item = menu.findItem(R.id.menu1);
        item.setVisible(nextEnabled);

        if (nextEnabled) {
            if (passCodeEdit.isShown()) {
                item.setTitle(R.string.string_next);
            } else {
                item.setTitle(R.string.string_complete);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String title = item.getTitle().toString();

        if (id == R.id.menu1) {
            if (!checkNetwork()) return true;
            
            // The stage is chosen by comparing the tapped title with the string resources, so the
            // title set in onCreateOptionsMenu is what decides the request.
            if (title.equals(getString(R.string.string_next))) {
                // Sends the phoneNumber stored when the code request succeeded, not the current
                // field text.
                AsyncTaskUtil.executeParallel(new PasswordResetTask(ResetStage.VerifyPassCode),
                        new String[]{this.phoneNumber, this.passCodeEdit.getText().toString()});
            } else if (title.equals(getString(R.string.string_complete))) {
                // The warning is hidden first, then checks run in order: length and match, then
                // format, then network. Each failure shows its own message and stops.
                showWarningPopup(null, false);
                if (!passwordsMatchAndLongEnough()) return false;
                if (!isPasswordFormatValid()) return false;
                if (!NetworkUtils.isNetworkAvailableWithToast(AppConfig.getAppContext(), true)) return false;

                // Uses the passCode saved at verification, since its field is now hidden.
                AsyncTaskUtil.executeParallel(new PasswordResetTask(ResetStage.ChangePassword),
                        new String[]{this.phoneNumber, this.passCode, this.passwordEdit.getText().toString()});
            }

        } else if (id == android.R.id.home){
            finish();
        }

        return true;
    }

    private boolean areFieldsFilled() {
        // trim makes whitespace-only input count as empty, though the passwords later sent are
        // untrimmed.
        return passwordEdit.getText().toString().trim().length() != 0
                && confirmPasswordEdit.getText().toString().trim().length() != 0;
    }

    private boolean passwordsMatchAndLongEnough() {
        String str1 = passwordEdit.getText().toString();
        String str2 = confirmPasswordEdit.getText().toString();
        int minLength = AppConfig.getMinPasswordLength();
        // Length is checked before equality. With a minimum of 6, "abc"/"abc" gets the length
        // toast, while "abcdef"/"abcdeg" gets the mismatch toast and focus moves to the confirm
        // field.
        if (str1.length() < minLength || str2.length() < minLength) {
            UiHelper.showToast(AppConfig.getAppContext(),
                    String.format(getActivity().getString(R.string.password_should_at_least_characters), minLength), Toast.LENGTH_SHORT);
            return false;
        }
        
        if (!str1.equals(str2)) {
            UiHelper.showToastById(AppConfig.getAppContext(), R.string.string_new_password_not_match, Toast.LENGTH_SHORT);
            confirmPasswordEdit.requestFocus();
            return false;
        }
        
        return true;
    }

    private boolean isPasswordFormatValid() {
        StringBuilder regEx = new StringBuilder();
        // The password passes if any of three alternatives matches, each capped at 16 characters:
        // digit plus symbol, letter plus symbol, or letter plus digit. "abc123" passes the third
        // and "abc@" passes the second, while all-letter "abcdef" or all-digit "123456" match
        // none.
        regEx.append("^(?=.*[0-9])(?=.*[_@#$%&+()*?-]).{0,16}$") // must contain both number and symbol
                .append("|")
                .append("^(?=.*[a-zA-Z])([0-9])?(?=.*[_@#$%&+()*?-]).{0,16}$") // may or may not contain number, must contain symbol
                .append("|")
                .append("^(?=.*[a-zA-Z])(?=.*[0-9]).{0,16}$"); // must contain both letter and number

        // Only the first field is checked, because passwordsMatchAndLongEnough has already
        // required the two fields to be equal.
        String str1 = passwordEdit.getText().toString();

        if (!Pattern.matches(regEx.toString(), str1)) {
            UiHelper.showToastById(AppConfig.getAppContext(), R.string.string_new_password_should_have_, Toast.LENGTH_SHORT);
            passwordEdit.requestFocus();

            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btTimer) {
            // The button runs a network check and then an airplane-mode check; the request is sent
            // only if both pass.
            if (!checkNetwork()) return;
            
            if(UiHelper.isAirplaneModeOn(this)) {
                DialogHelper.showTwoButtonDialog(this, 0, getString(R.string.app_name),
                        getString(R.string.you_are_in_airplane_mode),
                        getString(R.string.string_setting), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = UiHelper.getAirplaneModeSettingsIntent();
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    intent =  new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }, getString(R.string.string_cancel), null);

                return;
            }
            
            // Sends the current field text; it becomes phoneNumber only once the server accepts
            // the request.
            AsyncTaskUtil.executeParallel(new PasswordResetTask(ResetStage.GetPassCode), new String[]{phoneNumberEdit.getText().toString()});
        }
    }

    /**
     * Builds the popup with a fixed invalid-characters message, sized to its content. It is
     * created lazily by showWarningPopup and again after verification, replacing any earlier
     * instance.
     */
    private void createWarningPopup() {
        View popupView = getLayoutInflater().inflate(R.layout.view_simple_warning_popup, null);
        TextView text = ((TextView) popupView.findViewById(R.id.text));
        text.setText(getString(R.string.password_invalid_characters));

        warningPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates the popup first if it does not exist yet. The isFinishing check keeps the popup off a
     * window that is going away. The -12 offset pulls it up toward the field.
     */
    private void showWarningPopup(View anchor, boolean show) {
        if (warningPopup == null) createWarningPopup();
        if (show && !warningPopup.isShowing() && !isFinishing()) {
            warningPopup.showAsDropDown(anchor, 0, -12);
        } else if (!show && warningPopup.isShowing()) {
            warningPopup.dismiss();
        }
    }

    /**
     * Each task is bound to one stage. onPreExecute shows the blocking progress dialog and
     * handleResult dismisses it, so only one request runs from the UI at a time.
     */
    private class PasswordResetTask extends AsyncTask {
        private ResetStage stage;

        public PasswordResetTask(ResetStage stage) {
            this.stage = stage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return callServer((String[])params);
        }

        /**
         * Returns the server code, with 0 meaning success. For verification it returns -1 when the
         * response is null, lacks "c", has c of 0 without "extra", or fails to parse.
         */
        protected Integer callServer(String ...params) {
            if (stage == ResetStage.GetPassCode) {
                return MeetingApi.requestPassCode(params[0]);
            } else if (stage == ResetStage.VerifyPassCode) {
                JSONObject object = MeetingApi.verifyPassCode(params[0], params[1]);   //params[0]==phoneNumber, params[1]==passCode
                if (object != null && object.has("c")) {
                    try {
                        int errorCode = object.getInt("c");
                        if (errorCode != 0) return errorCode;

                        // "extra" holds JSON text that is parsed a second time. A code of 0 is
                        // returned even without the three keys, which leaves vmeetId and sipServer
                        // unchanged.
                        if (object.has("extra")) {
                            object = new JSONObject(object.getString("extra"));
                            if (object.has("token") && object.has("vmeet_id") && object.has("sip_svr")) {
                                vmeetId = object.getString("vmeet_id");
                                sipServer = object.getString("sip_svr");
                            }
                            return errorCode;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (stage == ResetStage.ChangePassword) {
                return MeetingApi.changePassword(params[0], params[1], params[2]);  //params[0]==phoneNumber, params[1]==passCode, params[2]==newPass
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Integer) o);
        }

        /**
         * Runs on the UI thread. If the activity is already finished, it returns before touching
         * any view.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);

            if (AppEngine.isActivityFinished(ScreenForgotPassword_ChinaMobile.this)) {
                return;
            }

            progressDialog.dismiss();

            if (result == 0) {
                switch (this.stage) {
                    case GetPassCode:
                        // The number is recorded and its field locked, so the number later sent
                        // with the code is the one the SMS went to.
                        phoneNumber = phoneNumberEdit.getText().toString();
                        passCodeEdit.setEnabled(true);
                        passCodeEdit.requestFocus();

                        // setClickable, not setEnabled, blocks a resend while keeping the button's
                        // main colour during the countdown.
                        timerButton.setClickable(false);
                        phoneNumberEdit.setEnabled(false);

                        // The timer runs 60000 ms with 1000 ms ticks, and integer division
                        // truncates the label, e.g. 59400 ms shows "59s". On finish, resend is
                        // allowed again, the code is cleared and the phone field unlocks.
                        countDownTimer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                timerButton.setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                timerButton.setText(getString(R.string.string_receive_sms));
                                timerButton.setClickable(true);

                                passCodeEdit.setText("");
                                phoneNumberEdit.setEnabled(true);
                            }
                        }.start();

                        break;

                    case VerifyPassCode:
                        // Detaching the watcher stops the hidden code field from changing
                        // nextEnabled; the code is saved for the change request.
                        passCodeEdit.removeTextChangedListener(passCodeWatcher);
                        passCode = passCodeEdit.getText().toString();

                        getPasscodeView.setVisibility(View.GONE);
                        changePasswordView.setVisibility(View.VISIBLE);

                        // The panel starts transparent and 50 px up, then fades in over 700 ms
                        // while moving to a translation equal to its current height.
                        changePasswordView.setAlpha(0.0f);
                        changePasswordView.setTranslationY(-50);
                        changePasswordView.animate().translationY(changePasswordView.getHeight()).alpha(1.0f).setDuration(700);
                        passwordEdit.requestFocus();

                        // The item stays hidden until both password fields are filled; the rebuilt
                        // menu will title it "complete" because the code field is no longer shown.
                        nextEnabled = false;
                        invalidateOptionsMenu();

                        createWarningPopup();

                        break;

                    case ChangePassword:
                        DialogHelper.showTwoButtonDialog(ScreenForgotPassword_ChinaMobile.this, 0, getString(R.string.app_name),
                                getString(R.string.string_change_password_success),
                                getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Hands the caller the phone number as username, the new
                                        // password, and the server values captured at
                                        // verification.
                                        Intent intent = new Intent();
                                        intent.putExtra("username", phoneNumber);
                                        intent.putExtra("password", passwordEdit.getText().toString());
                                        intent.putExtra("vmeet_id", vmeetId);
                                        intent.putExtra("sip_svr", sipServer);
                                        setResult(RESULT_OK, intent);

                                        finish();
                                    }
                                }, null, null);

                        break;

                    default:
                        break;
                }
            } else {
                // Unmapped codes show a generic message with the raw number, e.g. "(-1)" for a
                // verify response that could not be used; codes 100 to 5000 get specific messages.
                String errorMsg = getString(R.string.error_unknown_error) + " (" + result + ")";
                if (result == 100) {
                    errorMsg = getString(R.string.error_invalid_cipher);
                } else if (result == 200) {
                    errorMsg = getString(R.string.error_invalid_verification);
                } else if (result == 300) {
                    errorMsg = getString(R.string.error_invalid_user_or_sms_code);
                } else if (result == 400) {
                    errorMsg = getString(R.string.error_user_not_found);
                } else if (result == 1000) {
                    errorMsg = getString(R.string.error_auth_not_availabe);
                } else if (result == 3000) {
                    errorMsg = getString(R.string.error_failed_access_auth);
                } else if (result == 4000) {
                    errorMsg = getString(R.string.error_invalid_response_auth);
                } else if (result == 5000) {
                    errorMsg = getString(R.string.error_sms_delivery_failure);
                }

                showAlert(null, errorMsg, getString(R.string.string_back));
            }
        }
    }
}
