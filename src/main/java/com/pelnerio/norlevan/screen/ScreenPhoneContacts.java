/*
 * Lists the phone's contacts grouped by letter in an expandable list, with a search field that
 * filters them and a letter strip that jumps to a group. onCreate copies the grouped contacts from
 * ContactService into the adapter and registers this screen as an observer of contact changes.
 * update only sets needsRefresh, and onResume then clears the search, rebuilds the map and adapter
 * and expands all groups again. onDestroy clears the filter and removes the observer added in
 * onCreate.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.customview.TypingEditText;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter2;
import com.pelnerio.norlevan.util.LogUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;

public class ScreenPhoneContacts extends BaseScreen implements Observer {

	private ExpandableListView contactsList;
	private ContactListAdapter2 adapter;
	private ContactService contactsManager;
	private TypingEditText searchField;
	private LinearLayout indexerLayout;
	private boolean needsRefresh;
	/**
	 * Ordered copy of the service's grouped contacts; LinkedHashMap keeps the group order of the
	 * source map for the adapter.
	 */
	private Map<String, List<NgnContact>> contactsByLetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_local_contacts);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		contactsList = (ExpandableListView) findViewById(R.id.contacts_list);
		contactsList.setDivider(null);
		contactsList.setChildDivider(getResources().getDrawable(android.R.color.white));
		contactsList.setDivider(getResources().getDrawable(android.R.color.white));
		contactsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming group clicks stops groups from collapsing, so every contact stays
				// visible.
				return true;
			}
		});
		contactsManager = AppEngine.getInstance().getContactService();
		contactsManager.getContactsObservable().addObserver(this);

		contactsByLetter = new LinkedHashMap<String, List<NgnContact>>(contactsManager.getPhoneContactsByLetter());
		adapter = new ContactListAdapter2(this, contactsByLetter);
		contactsList.setAdapter(adapter);
		UiHelper.inflateEmptyStateKeepHeader(getLayoutInflater(), contactsList, getString(R.string.label_contacts_empty), R.drawable.empty_contacts);
		// Needs the adapter set above, since it reads adapter.getGroupCount.
		expandAllGroups();

		// Setup search field
		searchField = (TypingEditText) findViewById(R.id.search_edt);
		searchField.setOnTypingChanged(new TypingEditText.OnTypingListener() {

			@Override
			public void onTyping(String text, boolean isBlankText) {
				// A blank query is not sent to the filter; the indexer is shown only while the
				// text is empty, so it cannot jump around a filtered list.
				if (!isBlankText && adapter != null) {
					adapter.getFilter().filter(text);
				}
				if (indexerLayout != null) {
					if(text.isEmpty()) {
						indexerLayout.setVisibility(View.VISIBLE);
					}else{
						indexerLayout.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		contactsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				NgnContact contact = (NgnContact) adapter.getChild(groupPosition, childPosition);
				// Logs through LogUtils, which receives the contact, the adapter and both
				// positions.
				LogUtils.logContactError("ScreenPhoneContact", contact, adapter, groupPosition, childPosition);
				Bundle bundle = new Bundle();
				bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
				startScreen(ScreenPhoneContacts.this, ScreenDetailContact.class, bundle);
				return true;
			}
		});

		findViewById(R.id.participant_search_clearall).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchField.setText("");
			}
		});
		buildIndexer();
	}

	private void buildIndexer() {

		indexerLayout = (LinearLayout) findViewById(R.id.indexer_layout);
		indexerLayout.setOnTouchListener(indexerTouchListener);

		// Build indexer view
		for(int i = 0; i < "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".length(); i++){
			TextView tv = new TextView(this);
			char letter = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i);
			tv.setText(String.valueOf(letter));
			tv.setTextSize(14);
			tv.setGravity(Gravity.CENTER);
			tv.setLayoutParams(new LinearLayout.LayoutParams(40, 0, 1));
			indexerLayout.addView(tv);
		}
	}

	private View.OnTouchListener indexerTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				float viewHeight = indexerLayout.getHeight();
				// Share of the indexer height taken by one of the 27 letters
				float oneIndexHeight = 0.037037037F;
				// Maps the touch to a slot. For example, with a height of 540 and y = 250, 250 /
				// 540 is about 0.463, divided by 0.037 gives 12.5, so slot 12, the "L" row.
				// Touches past the ends are clamped to 0 to 26 below.
				int selected = (int) ((event.getY() / viewHeight) / oneIndexHeight);
				if(selected < 0) selected = 0;
				else if(selected > 26) selected = 26;
				// Selects the group at that position in the list.
				contactsList.setSelectedGroup(selected);
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onResume() {
		// Rebuilds only when update has flagged a change since the last resume. The search is
		// cleared first so the new adapter starts unfiltered.
		if (adapter != null && needsRefresh) {
			searchField.setText("");
			contactsByLetter = new LinkedHashMap<String, List<NgnContact>>(contactsManager.getPhoneContactsByLetter());
			adapter = new ContactListAdapter2(this, contactsByLetter);
			contactsList.setAdapter(adapter);
			expandAllGroups();
			
			needsRefresh = false;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (adapter != null) {
			// Clears any active filter before the screen goes away.
			adapter.getFilter().filter("");
		}
		// Must match addObserver in onCreate, or the service would keep a reference to this
		// finished screen.
		contactsManager.getContactsObservable().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.single_menu, menu);
		menu.findItem(R.id.menu1).setIcon(R.drawable.actionbar_add);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu1) {
			// Opens the system's new-contact screen; any contact saved there reaches this list
			// through update and the next onResume.
			startActivity(new Intent(android.content.Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
			return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Expands every group, so the list shows all contacts without the user opening groups.
	 */
	private void expandAllGroups() {
		int count = adapter.getGroupCount();
		if (contactsList != null) {
			for (int i = 0; i < count; ++i) {
				contactsList.expandGroup(i);
			}
		}
	}

	// Called when the contacts change; the list is rebuilt on resume
	@Override
	public void update(Observable arg0, Object arg1) {
		// Changes that arrive before the adapter exists are not flagged, because onCreate reads
		// the current contacts anyway.
		if (adapter != null) {
			needsRefresh = true;
		}
	}
}
