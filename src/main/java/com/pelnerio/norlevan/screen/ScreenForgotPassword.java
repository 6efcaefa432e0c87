/*
 * Runs the first steps of a phone-based password reset. The receive button is enabled once the
 * phone field holds at least ten characters. Pressing it swaps the phone form for the code form,
 * starts a 60-second countdown and relabels the button. From then on the button is enabled only
 * for a four-character code, and the button's current label decides what a click does.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;

import org.jivesoftware.smack.util.StringUtils;

public class ScreenForgotPassword extends BaseScreen implements View.OnClickListener {

    private LinearLayout receiveCodeLayout;
    private TextView timerText;
    private CountDownTimer countDownTimer;
    private Button receiveCodeButton;
    private RelativeLayout phoneNumberLayout;
    private EditText passCodeInput;
    private TextView resendCodeText;
    private TextView phoneNumberText;
    private EditText phoneNumberInput;
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s)
        {
            Editable ettext = phoneNumberInput.getText();
            // The length test means at least ten characters; "0912345678" enables the button, a
            // nine-character entry does not.
            receiveCodeButton.setEnabled(!TextUtils.isEmpty(ettext.toString()) && ettext.length() > 9);
        }
    };
    private TextWatcher passCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s)
        {
            // Only an exact four-character code enables the button; a fifth character disables it
            // again.
            receiveCodeButton.setEnabled(!StringUtils.isNullOrEmpty(passCodeInput.getText().toString()) && passCodeInput.getText().length() == 4);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_forgot_password);

        receiveCodeLayout = (LinearLayout) findViewById(R.id.llReceiveCode);
        timerText = (TextView) findViewById(R.id.tvTimer);
        receiveCodeButton = (Button) findViewById(R.id.btReceiveCode);
        phoneNumberLayout = (RelativeLayout) findViewById(R.id.rlPhoneNumber);
        passCodeInput = (EditText) findViewById(R.id.etPassCode);
        passCodeInput.addTextChangedListener(passCodeWatcher);
        resendCodeText = (TextView) findViewById(R.id.tvResendCode);
        phoneNumberText = (TextView) findViewById(R.id.tvPhoneNumber);
        phoneNumberInput = (EditText) findViewById(R.id.etPhoneNumber);
        phoneNumberInput.addTextChangedListener(phoneWatcher);
        receiveCodeButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Cancelling keeps the timer from calling onTick or onFinish, and so touching views,
            // after the activity is gone.
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btReceiveCode) {
            // The button's own label marks the step: "receive SMS" means the phone step, "next"
            // means the code step.
            if (receiveCodeButton.getText().toString().equals(getString(R.string.string_receive_sms))) {
                phoneNumberLayout.setVisibility(View.GONE);
                phoneNumberText.setText(phoneNumberInput.getText().toString());
                passCodeInput.requestFocus();

                receiveCodeLayout.setVisibility(View.VISIBLE);
                // The code form starts faded out and 50 pixels higher, then over one second
                // becomes fully opaque and moves down to the form's current height.
                receiveCodeLayout.setAlpha(0f);
                receiveCodeLayout.setTranslationY(-50);
                receiveCodeLayout.animate().translationY(receiveCodeLayout.getHeight()).alpha(1.0f).setDuration(1000);

                // Ticks once per second over 60 seconds; integer division shows whole seconds, so
                // 42300 ms left shows "42". When the countdown ends, the timer text hides and the
                // resend text appears.
                countDownTimer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        timerText.setVisibility(View.VISIBLE);
                        timerText.setText(millisUntilFinished / 1000 + "");
                    }

                    public void onFinish() {
                        timerText.setVisibility(View.GONE);
                        resendCodeText.setVisibility(View.VISIBLE);
                    }
                }.start();
                receiveCodeButton.setText(getString(R.string.string_next));
                // Relabelling the button switches it to the code step. It stays disabled until
                // passCodeWatcher sees four characters.
                receiveCodeButton.setEnabled(false);
            } else if (receiveCodeButton.getText().toString().equals(getString(R.string.string_next))) {

            }
        }
    }
}
