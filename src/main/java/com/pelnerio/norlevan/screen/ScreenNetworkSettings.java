/*
 * Lets the user edit the server host and, in an always-shown advanced block, the port, an HTTPS
 * flag and a new web API switch with its URL. onCreate loads the stored values into the fields,
 * and every edit of the host runs validateServer. validateServer shows or hides a warning popup
 * under the host field and refreshes the menu so that the save item appears only while the host is
 * valid. Tapping that item runs saveSettings, which checks the port, writes the values to
 * SettingsStore and finishes, optionally returning a result that says whether the host changed.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.UiHelper;
import com.pelnerio.norlevan.util.WebServiceClient;

import org.norlevan.ngn.services.SettingsStore;

/**
 * Screen for editing the server host, port, HTTPS flag and new web API URL. Nothing is written to
 * SettingsStore until the menu action runs saveSettings.
 */
public class ScreenNetworkSettings extends BaseScreen {

    private EditText serverInput;
    private EditText portInput;
    private EditText webSocketUrlInput;
    private CheckBox useHttpsCheckBox;
    private CheckBox newWebApiCheckBox;
    private PopupWindow warningPopup;
    /**
     * Host as stored when the screen opened; saveSettings compares the edited text to it to decide
     * the returned "refresh" flag.
     */
    private String savedServer;
    int counter = 0;
    /**
     * Read by saveSettings: only when true are port, HTTPS and new API values written.
     */
    private boolean advancedVisible = false;
    private boolean refreshOnExit = false;
    /**
     * Drives whether onCreateOptionsMenu shows the save item; lastServerValid holds the previous
     * value so the menu is rebuilt only when validity flips.
     */
    private Boolean serverValid = false;
    private Boolean lastServerValid = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.dim_screen);
        setContentView(R.layout.screen_network_settings);
        // A result is set on save only when the caller asked for it with the "refresh" extra.
        refreshOnExit = getIntent() != null && getIntent().getBooleanExtra("refresh", false);

        serverInput = (EditText) findViewById(R.id.server);
        // The popup must exist before anything calls showWarning.
        createWarningPopup();

        // Load previous configuration Host
        SettingsStore settings = AppEngine.getDefaultConfigService();
        savedServer = settings.getStringOrDefault("OAUTH_SERVER", "");
        if (!TextUtils.isEmpty(savedServer))
            serverInput.setText(savedServer);
        UiHelper.moveCursorToEnd(serverInput);
        // The watcher is added after the stored host is filled in, so loading the text does not
        // trigger validation from onCreate.
        serverInput.addTextChangedListener(serverTextWatcher);

        // Set visibility and check-listener of advanced settings
        setupAdvancedSettings(false);
    }

    /**
     * Marks the advanced block as shown, so saveSettings also saves port, HTTPS and new API values.
     * The slide-in animation plays only when showAnimation is true.
     */
    private void setupAdvancedSettings(boolean showAnimation) {
        advancedVisible = true;
        View advSettingView = findViewById(R.id.advanced_setting);
        if (showAnimation) {
            Animation slideInAnim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_from_right);
            advSettingView.startAnimation(slideInAnim);
        }
        advSettingView.setVisibility(View.VISIBLE);
        SettingsStore settings = AppEngine.getDefaultConfigService();

        // Port
        portInput = (EditText) advSettingView.findViewById(R.id.port);
        // Stored port, or 80 when none has been saved.
        portInput.setText(String.valueOf(settings.getIntOrDefault("OAUTH_SERVER_PORT", 80)));

        // Use HTTPS checkbox
        useHttpsCheckBox = (CheckBox) advSettingView.findViewById(R.id.checkbox);
        useHttpsCheckBox.setChecked(settings.getBooleanOrDefault("NETWORK_USE_HTTPS", false));
        ((ViewGroup) useHttpsCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useHttpsCheckBox.toggle();
            }
        });
        useHttpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                // Switching HTTPS replaces whatever port was typed with the standard one, 443 when
                // on and 80 when off.
                portInput.setText(isChecked ? "443" : "80");
                portInput.clearFocus();
            }
        });

        // Set new WS URL field
        SettingsStore settingsStore = AppEngine.getDefaultConfigService();
        webSocketUrlInput = (EditText) findViewById(R.id.new_ws_url);
        webSocketUrlInput.setText(settingsStore.getStringOrDefault("NEW_WS_URL", "http://203.0.113.42:9000/api"));

        // Set new WS checkbox
        newWebApiCheckBox = (CheckBox) findViewById(R.id.new_web_api);
        ((ViewGroup) newWebApiCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newWebApiCheckBox.toggle();
            }
        });
        newWebApiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                ((ViewGroup)webSocketUrlInput.getParent()).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // Set after the listener is attached so that a checked state reveals the URL row through
        // it.
        newWebApiCheckBox.setChecked(WebServiceClient.isNewWsEnabled());
        // The new API block becomes visible only when the project flag asks for it.
        if(EsfpProject.showNewWsView){
            findViewById(R.id.view_new_ws).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Posting to the field defers the check until the field is attached, so the warning popup
        // has an anchor to drop below.
        serverInput.post(new Runnable() {
            @Override
            public void run() {
                validateServer();
            }
        });
    }

    @Override
    protected void onPause() {
        // The warning is shown again by the validation posted in onResume.
        showWarning(false);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_menu, menu);
        // Hides save while the host is empty or malformed; validateServer calls
        // invalidateOptionsMenu to rerun this when validity changes.
        if (!serverValid) {
            menu.findItem(R.id.menu1).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu1) {
            saveSettings();
            return true;
        } else if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any invalid port stops the save before anything is written, the host included. For example
     * "443" is saved, while "", "0" and "70000" show the invalid-port toast. A digits-only value
     * too large for an int, such as "99999999999", makes parseInt throw, leaves portNumber at
     * Integer.MAX_VALUE and is rejected by the range check.
     */
    private void saveSettings() {
        SettingsStore settings = AppEngine.getDefaultConfigService();

        // Save advanced setting
        if (advancedVisible) {
            int portNumber = -1;
            String portString = portInput.getText().toString();
            if (!TextUtils.isEmpty(portString) && TextUtils.isDigitsOnly(portString)) {
                portNumber = Integer.MAX_VALUE;
                try {
                    portNumber = Integer.parseInt(portString);
                } catch (Exception e) {
                }
            }
            if (portNumber <= 0 || portNumber > 65535) {
                UiHelper.showToastById(getBaseContext(), R.string.server_invalid_port, Toast.LENGTH_SHORT);
                return;
            }
            // Save port to settings
            settings.putInt("OAUTH_SERVER_PORT", portNumber);
            settings.putBoolean("NETWORK_USE_HTTPS", useHttpsCheckBox.isChecked());
            boolean useWS2 = newWebApiCheckBox.isChecked();
            settings.putBoolean("NEW_WS", useWS2);
            // The URL is written only while the new API is on and the field is not empty;
            // otherwise the stored URL is left as it was.
            if(useWS2){
                String wsUrl = webSocketUrlInput.getText().toString();
                if(!TextUtils.isEmpty(wsUrl)){
                    settings.putString("NEW_WS_URL", wsUrl);
                }
            }
            // Commit setting changes
            settings.commit();
        }

        // Save the server to settings
        settings.putString("OAUTH_SERVER", serverInput.getText().toString());

        // Commit setting changes
        settings.commit();

        if (refreshOnExit) {
            Intent intent = new Intent();
            // true when the host text differs from the one loaded in onCreate, so the caller can
            // tell whether the server changed.
            intent.putExtra("refresh", !serverInput.getEditableText().toString().equals(savedServer));
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    private boolean isValidHost(String server) {
        // Empty text counts as valid here; validateServer handles empty input before calling this,
        // so only non-empty text reaches the pattern.
        if (TextUtils.isEmpty(server))
            return true;
        // The whole string must match. For example "mail.example.org" matches, while "abc_def"
        // fails because the underscore is in none of the allowed sets.
        return server.matches("[http://]*[https://]*[A-Za-z0-9-]+[A-Za-z0-9\\-\\.]*");
    }

    private TextWatcher serverTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            validateServer();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    };

    /**
     * Empty input hides the warning but still marks the host invalid, so save is hidden without an
     * error message; a malformed host shows the warning.
     */
    private void validateServer() {
        String server = serverInput.getText().toString();
        if (TextUtils.isEmpty(server)) {
            serverValid = false;
            showWarning(false);
        } else if (!isValidHost(server)) {
            showWarning(true);
            serverValid = false;
        } else {
            showWarning(false);
            serverValid = true;
        }

        if (lastServerValid != serverValid) {
            // The menu refresh is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            });
            lastServerValid = serverValid;
        }
    }

    private void createWarningPopup() {
        View warningContent = getLayoutInflater().inflate(R.layout.view_simple_warning_popup, null);
        ((TextView) warningContent.findViewById(R.id.text)).setText(getString(R.string.server_invalid_characters));

        warningPopup = new PopupWindow(warningContent, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showWarning(boolean show) {
        // isFinishing keeps the popup from being attached to a screen that is closing; the -12
        // offset lifts it 12 pixels toward the field.
        if (show && !warningPopup.isShowing() && !isFinishing()) {
            warningPopup.showAsDropDown(serverInput, 0, -12);
        } else if (!show && warningPopup.isShowing()) {
            warningPopup.dismiss();
        }
    }
}
