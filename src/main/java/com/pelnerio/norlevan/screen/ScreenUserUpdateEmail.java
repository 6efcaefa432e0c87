/*
 * Lets the user edit one profile field (email, display name or phone number), chosen by the "type"
 * extra and prefilled from the "value" extra. Each edit runs through the TextWatcher into
 * updateSubmitState, which toggles submitEnabled and rebuilds the menu so that onCreateOptionsMenu
 * shows or hides the submit item; for names it also updates a length counter. Tapping submit runs
 * submitUpdate, which validates and normalizes the text, checks the network, then starts
 * UpdateEmailTask to call ProfileManager.updateProfile off the UI thread. The updating flag blocks
 * the back key while the task runs; success closes the screen and failure shows a toast.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.screen.ScreenUserManager.InfoType;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenUserUpdateEmail extends BaseScreen
{
    private Context activity;
    EditText inputField;

    private TextView limitLabel;
    /**
     * Used by both the LengthFilter and the counter label, so typing can never push the counter
     * past "40/40".
     */
    private final int maxNameLength = 40;
    private final int maxPhoneLength = 15;

    private InfoType infoType;
    /**
     * Baseline for deciding whether the user changed anything; replaced by the "value" extra in
     * onCreate.
     */
    private String originalValue = "";
    /**
     * Mirrors the submit item's visibility; starts false, so the item stays hidden until a valid
     * edit.
     */
    private boolean submitEnabled = false;
    /**
     * True from onPreExecute until handleResult, while onBackPressed ignores the back key.
     */
    private boolean updating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_user_update_email);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        inputField = (EditText) findViewById(R.id.edt);

        // set texts
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String strType = extras.getString("type", null);
            String value = extras.getString("value", null);
            // The "type" extra must hold the exact name of an InfoType constant, since
            // Enum.valueOf throws for any other string.
            infoType = InfoType.valueOf(strType);

            if (infoType == InfoType.Email)
            {
                setTitle(R.string.email);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                inputField.setHint(getString(R.string.label_hint_user_email));
            }
            else if (infoType == InfoType.DisplayName)
            {
                setTitle(R.string.name);
                // The visible-password variation with the no-suggestions flag gives a plain text
                // keyboard without word suggestions.
                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                inputField.setHint(getString(R.string.label_hint_user_name));
                // The counter label is looked up only for names, and onTextChanged touches it only
                // in the DisplayName branch.
                limitLabel = (TextView) findViewById(R.id.tvLimitLength);

            }
            else if (infoType == InfoType.PhoneNumber)
            {
                setTitle(R.string.string_tip_phone_number);
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputField.setHint(getString(R.string.string_tip_phone_number));
            }
            else
                setTitle(R.string.label_title_user_info_update);

            originalValue = value;
            // The text is set before the filters are attached and before the TextWatcher is added,
            // so the prefilled value is neither trimmed nor filtered and does not trigger
            // updateSubmitState.
            inputField.setText(value);
            if (infoType == InfoType.DisplayName)
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxNameLength), nameFilter});
            else if (infoType == InfoType.PhoneNumber)
                inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxPhoneLength)});

            UiHelper.moveCursorToEnd(inputField);
        }

        inputField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (infoType == InfoType.DisplayName)
                {
                    int numberOfChars = inputField.length();

                    // The counter shows only when the text differs from the original and is
                    // non-empty; for example, changing "Ann" to "Anna" shows "4/40" in the main
                    // color, and 40 characters turns it red.
                    if (!inputField.getText().toString().equals(originalValue) && numberOfChars != 0)
                    {
                        if (numberOfChars > 0 && numberOfChars <= maxNameLength)
                        {
                            String limitLength = numberOfChars + "/" + maxNameLength;
                            limitLabel.setText(limitLength);
                            limitLabel.setTextColor(numberOfChars == maxNameLength ? Color.RED
                                    : ScreenUserUpdateEmail.this.getResources().getColor(R.color.app_main_color));
                            limitLabel.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        limitLabel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Recomputes the submit state after every edit, for every field type.
                updateSubmitState(s.toString());
            }
        });
    }

    private void updateSubmitState(String text)
    {
        boolean oldSubmitState = submitEnabled;

        boolean isChanged = !text.equalsIgnoreCase(originalValue);
        // Disabled when nothing changed, when the type is none of the three handled ones, or when
        // a name is blank. Email and phone enable on any change, even an empty one; a blank phone
        // is dropped later in submitUpdate.
        if (!isChanged || (infoType != InfoType.Email && infoType != InfoType.PhoneNumber
                && (infoType != InfoType.DisplayName || text.trim().isEmpty())))
        {
            submitEnabled = false;
        }
        else
        {
            // Names must additionally contain only letters, digits and space characters.
            submitEnabled = infoType == InfoType.DisplayName ? isValidName(text) : true;
        }

        // The menu is rebuilt only when the state actually flips.
        if (submitEnabled != oldSubmitState)
        {
            // update submit menu visibility
            invalidateOptionsMenu();
        }
    }

    /**
     * Scans the characters and stops at the first one that is not a letter, digit or Unicode space
     * separator; "Ann-Lee" fails at '-', and an empty string passes.
     */
    private boolean isValidName(String name)
    {
        boolean isValid = true;
        int length = name.length();
        for (int i = 0; i < length; i++)
        {
            char c = name.charAt(i);
            isValid = Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            if (!isValid)
                break;
        }

        return isValid;
    }

    private void submitUpdate()
    {
        String value = inputField.getText().toString();
        if (infoType == InfoType.DisplayName || infoType == InfoType.PhoneNumber)
        {
            // A blank name or phone number is ignored silently, with no toast.
            if (value.trim().length() == 0)
                return;
        }

        // Email format is checked only here, not when deciding whether submit is visible. Names
        // have their whitespace runs collapsed and the ends trimmed, so "  Ann   Lee " is sent as
        // "Ann Lee".
        if (infoType == InfoType.Email)
        {
            if (!isValidEmail(value))
            {
                UiHelper.showToastById(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT);
                inputField.requestFocus();
                return;
            }
        }
        else if (infoType == InfoType.DisplayName)
        {
            // collapse whitespace runs into single spaces
            value = value.replaceAll("\\s+", " ").trim();
        }

        // check network status
        if (!NetworkUtils.isNetworkAvailableWithToast(activity, true))
            return;
        // The keyboard is hidden, then UpdateEmailTask is started with the final value as its
        // single parameter.
        hideKeyboard();

        // send request to update info
        AsyncTaskUtil.executeParallel(new UpdateEmailTask(), value);
    }

    private boolean isValidEmail(CharSequence target)
    {
        boolean isValid = false;
        // empty email allowed
        if (target.toString().trim().length() == 0)
            return true;
        if (!TextUtils.isEmpty(target))
        {
            String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
            CharSequence inputStr = target;

            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inputStr);

            if (matcher.matches())
                isValid = true;
        }

        return isValid;
    }

    /**
     * If any character in the inserted range is not a letter, digit or space character, returning
     * "" drops the whole insertion, so pasting "Ann-Lee" inserts nothing. Returning null keeps the
     * input as typed.
     */
    InputFilter nameFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                // disallow special characters
                if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i)))
                {
                    return "";
                }
            }

            return null;
        }
    };

    /* ========================================= Menu Handler =======================================================*/
    @Override
    public void onBackPressed()
    {
        // Only the back key is gated here; the home item in onOptionsItemSelected calls finish
        // directly.
        if (!updating)
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.single_menu, menu);

        // The menu is re-inflated on each invalidateOptionsMenu, so visibility always follows the
        // current submitEnabled.
        if (!submitEnabled)
            menu.findItem(R.id.menu1).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu1)
        {
            submitUpdate();

            return true;
        }
        else if (id == android.R.id.home)
        {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /* ========================================= End Menu Handler ===================================================*/

    private class UpdateEmailTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScreenUserUpdateEmail.this);
            progressDialog.setMessage(getString(R.string.updating_info));
            // The dialog cannot be dismissed by the user, so input stays blocked until
            // handleResult dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Set on the UI thread before doInBackground starts, so the back key is already
            // blocked when the request goes out.
            updating = true;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return updateInfo(params);
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        /**
         * Places the value in the updateProfile slot that matches infoType and passes null in
         * every other slot. An unhandled type returns false, which leads to the failure toast.
         */
        protected Boolean updateInfo(String... params)
        {
            String value = params[0];

            ProfileManager profileManager = ProfileManager.getInstance();

            if (infoType == InfoType.Email)
            {
                // update email
                return profileManager.updateProfile(null, value, null, null, null, null, null, null);
            }
            else if (infoType == InfoType.DisplayName)
            {
                // update display name
                return profileManager.updateProfile(value, null, null, null, null, null, null, null);
            }
            else if (infoType == InfoType.PhoneNumber)
            {
                // update phone number
                return profileManager.updateProfile(null, null, null, null, null, null, null, value);
            }
            else
            {
                return false;
            }
        }

        protected void handleResult(Boolean result)
        {
            super.onPostExecute(result);

            // Cleared before the dialog closes so the back key works again after either outcome.
            updating = false;
            progressDialog.dismiss();
            // The Boolean returned by updateProfile is unboxed here; true closes the screen, and
            // false keeps it open with the entered text for a retry.
            if (result)
            {
                finish();
            }
            else
            {
                UiHelper.showToastById(getBaseContext(), R.string.update_info_failed,
                        Toast.LENGTH_SHORT);
            }
        }
    }
}
