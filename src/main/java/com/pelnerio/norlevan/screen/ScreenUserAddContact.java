/*
 * Lets the user enter a contact id and a group name, runs local checks, and hands both to
 * ContactGroupManager.showAddContact. The id field can be prefilled from the "id" extra that start
 * puts in, and the group field starts with the manager's default group. One TextWatcher on both
 * fields keeps canSubmit in step with whether both trimmed fields hold text, and
 * onCreateOptionsMenu reads canSubmit to show or hide the done item. A picker dialog fills the
 * group field from the group list loaded in onCreate.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;

public class ScreenUserAddContact extends BaseScreen {
    private EditText contactIdInput;
    private EditText groupInput;
    private List<String> groupNames;
    /**
     * Starts true, so the done item is shown before any edit even when the id field is empty; the
     * watcher updates it only when text changes.
     */
    private boolean canSubmit = true;
    private TextWatcher contactTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Both fields share this watcher, so it reads both inputs rather than the edited text,
            // and whitespace-only input counts as empty. The menu is rebuilt only when the flag
            // flips; for example, with the group filled and canSubmit false, typing the first
            // character of the id makes it true.
            boolean isVisible = (groupInput.getText().toString().trim().length() > 0 && contactIdInput.getText().toString().trim().length() > 0);
            if (isVisible && !canSubmit) {

                canSubmit = isVisible;

                invalidateOptionsMenu();

            } else if (!isVisible && canSubmit) {

                canSubmit = isVisible;

                invalidateOptionsMenu();
            }

        }
    };
    View.OnClickListener groupChooserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is attached only to the chooser view, so this check passes for it;
            // onCreateDialog builds the same group dialog whatever id it is given.
            if (v.getId() == R.id.contact_group_chooser) {
                showDialog(7);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_addcontact);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The layout's add and cancel buttons are hidden; the action bar done item takes their
        // place by calling addContact.
        findViewById(R.id.btAdd).setVisibility(View.GONE);
        findViewById(R.id.btCancel).setVisibility(View.GONE);

        contactIdInput = (EditText) findViewById(R.id.contact_item_id);
        groupInput = (EditText) findViewById(R.id.contact_item_group);
        contactIdInput.addTextChangedListener(contactTextWatcher);
        groupInput.addTextChangedListener(contactTextWatcher);
        findViewById(R.id.contact_group_chooser).setOnClickListener(groupChooserListener);

        // parse extras
        Intent intent = getIntent();
        // Must match the key start uses when it builds the extras.
        String key = "id";
        String contactID = intent.getStringExtra(key);

        if (contactID != null) {
            contactIdInput.setText(contactID);
            UiHelper.moveCursorToEnd(contactIdInput);
        }

        ContactGroupManager groupMgr = ContactGroupManager.getInstance();
        // Read once here; onCreateDialog turns it into the dialog items and maps the chosen index
        // back into it.
        groupNames = groupMgr.getGroupsWithDefaults();
        groupInput.setText(groupMgr.getDefaultGroup());
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard only when the id field is not already the input method's active
        // view; onPause hides it again.
        if (!ime.isActive(contactIdInput)) {
            ime.toggleSoftInputFromWindow(contactIdInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 1);
        }
    }

    @Override
    protected void onPause() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contactIdInput.getApplicationWindowToken(), 0);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.single_menu, menu);

        MenuItem doneButton = menu.findItem(R.id.menu1);
        doneButton.setIcon(R.drawable.actionbar_done);
        // Visibility follows canSubmit; invalidateOptionsMenu from the watcher makes the system
        // call this method again.
        doneButton.setVisible(canSubmit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu1) {
            addContact();
        } else if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return false;
    }

    public static void start(Activity activity, String id) {

        Bundle extras = new Bundle();
        extras.putString("id", id);
        BaseScreen.startScreen(activity, ScreenUserAddContact.class, extras);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.groups)).setIcon(R.drawable.contact_group);
        // Item order matches groupNames, so the which index in the click handler picks the same
        // entry.
        String[] groupNamesArray = groupNames.toArray(new String[0]);
        builder.setItems(groupNamesArray, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupInput.setText(groupNames.get(which));
                        UiHelper.moveCursorToEnd(groupInput);
                    }
                }

        );
        return builder.create();
    }

    private boolean isContactKnown(String input) {
        return getCore().getContactService().hasContact(input);
    }

    private void addContact() {

        String contactIdValue = contactIdInput.getText().toString().trim();
        String group = groupInput.getText().toString().trim();

        // Holds the string resource id of the first failed emptiness check; 0 means no message,
        // because the branch that passes both checks either returns after its own toast or
        // proceeds to showAddContact.
        int validated = 0;

        if (TextUtils.isEmpty(contactIdValue)) {
            validated = R.string.string_contact_not_empty;
        } else if (TextUtils.isEmpty(group)) {
            validated = R.string.text_invalid_group_name;
        } else {
            // normalize the id with a leading zero
            String normalizedContactId = contactIdValue.startsWith("0") ? contactIdValue : "0" + contactIdValue;

            // performs additional checks
            if (isContactKnown(contactIdValue) || isContactKnown(normalizedContactId)) {
                Toast.makeText(ScreenUserAddContact.this, R.string.string_contact_added_already, Toast.LENGTH_SHORT).show();
                return;
            } else if (getCore().getImpi().equals(normalizedContactId)) {
                Toast.makeText(ScreenUserAddContact.this, R.string.string_contact_is_yourself, Toast.LENGTH_SHORT).show();
                return;
            }
            ContactGroupManager.showAddContact(ScreenUserAddContact.this, contactIdValue, group);
        }


        if (0 != validated) {
            UiHelper.showToastById(getBaseContext(), validated, Toast.LENGTH_SHORT);
        }

    }

}
