/*
 * Builds a checkable list of all contacts from the contact service, pre-checks those whose user id
 * is in the passed-in list, and on OK returns the checked contacts' user ids. The contacts field
 * and the list view share positions: row i of the list is contacts.get(i), and both the pre-check
 * loop and returnSelection rely on that. The single or multiple choice mode is fixed once from the
 * "multiple" extra.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;

/**
 * Lets the user pick contacts. Extras: "multiple" allows more than one, "init_contacts" (a list of
 * NgnContact) is checked at start. The result carries the user ids under "selected_contacts".
 */
public class ScreenContactPicker extends BaseScreen {

    private ListView listView;
    private List<NgnContact> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean multiple = getIntent().getBooleanExtra("multiple", false);

        ContactService service = AppEngine.getInstance().getContactService();
        // Rows are matched to contacts by index, so the names below must come from this same list
        // in this same order.
        contacts = ContactListAdapter.buildContactList(service.getContactsById(), service.getContactsByGroup()); // as the dialer lists them
        List<String> names = new ArrayList<>();
        for (NgnContact contact : contacts) {
            names.add(contact.getDisplayName());
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        // In single mode checking one row unchecks the others, so at most one id can come back.
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_single_choice, names));
        // A height of 0 with weight 1 gives the list the space the OK button leaves, so the button
        // stays on screen with a long list.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });
        layout.addView(done);
        setContentView(layout);

        @SuppressWarnings("unchecked")
        List<NgnContact> initial = (List<NgnContact>) getIntent().getSerializableExtra("init_contacts");
        // Contacts are matched by user id, not by object, so a passed contact checks its row
        // whenever the ids agree; in single mode only the last matching row stays checked.
        if (initial != null) {
            Set<String> ids = new HashSet<>();
            for (NgnContact contact : initial) {
                ids.add(contact.getUserId());
            }
            for (int i = 0; i < contacts.size(); i++) {
                listView.setItemChecked(i, ids.contains(contacts.get(i).getUserId()));
            }
        }
    }

    /**
     * Walks every row and keeps the ids of the checked ones; for contacts [A, B, C] with rows 0
     * and 2 checked the result is [A's id, C's id]. With nothing checked an empty list is still
     * returned with RESULT_OK.
     */
    private void returnSelection() {
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            if (listView.isItemChecked(i)) {
                selected.add(contacts.get(i).getUserId());
            }
        }
        Intent result = new Intent();
        result.putStringArrayListExtra("selected_contacts", selected);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
