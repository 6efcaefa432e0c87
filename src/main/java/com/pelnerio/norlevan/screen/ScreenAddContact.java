/*
 * Searches remote contacts by text and lets the user add results through ContactDialogs. A search
 * from the button or Enter runs MeetingApi.searchContacts on a parallel AsyncTask. showResults
 * then either replaces the adapter or, for a load-more request, appends to it, adding a load-more
 * footer while more pages remain. The fields offset, loadingMore and searchGeneration are shared
 * between these calls, and searchGeneration lets late results of a superseded search be dropped.
 * The screen also observes ContactDialogs to redraw rows and fills the search box once from a
 * contact_id intent extra.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.feature.ContactDialogs;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.impl.contacts.RemoteContactRunner;

public class ScreenAddContact extends BaseScreen implements Observer {


    private ListView resultList;
    private EditText searchEditText;
    private Button searchButton;
    private ContactDialogs addContactFeature;
    private static String screenName = ScreenAddContact.class.getCanonicalName();
    private ContactResultAdapter resultAdapter;
    /**
     * Dialog returned by showAddContactDialog, kept so onPause can dismiss it.
     */
    private Dialog contactDialog;
    /**
     * Static, so it is shared by all instances; it is set from the contact_id extra in onCreate,
     * consumed and cleared by the next onResume, and null when the extra is absent.
     */
    private static String pendingContactId;

    public ScreenAddContact() {
        super(SCREEN_TYPE.ADD_CONTACT, screenName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_add_contact);

        // Action bar
        ActionBar actionBar = getActionBar();
        // Show home button
        actionBar.setDisplayHomeAsUpEnabled(true);


        searchButton = (Button) findViewById(R.id.search_start);
        searchEditText = (EditText) findViewById(R.id.search_edt);
        resultList = (ListView) findViewById(android.R.id.list);
        ((LinearLayout.LayoutParams) resultList.getLayoutParams()).topMargin = UiHelper.dpToPxOfActivity(this, 10);

        searchEditText.setFocusableInTouchMode(true);
        searchEditText.setFocusable(true);
        searchEditText.requestFocus();
        InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the focused search box can be typed into at once.
        imm2.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // Search
        addContactFeature = new ContactDialogs(this, AppEngine.getInstance());
        // Paired with deleteObserver in onDestroy; notifications arrive through update, which
        // redraws the list.
        addContactFeature.addObserver(this);

        // Row taps do nothing; contacts are added only through each row's add button.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Ignore
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(true);
            }
        });

        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search and is consumed; the key-up and other
                // keys fall through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    startSearch(true);
                    return true;
                }
                return false;
            }
        });

        // One footer button is created here and reused for every page of every search.
        createLoadMoreButton();


        pendingContactId = getIntent().getStringExtra("contact_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing re-runs isContact for each visible row, so the add buttons reflect contacts
        // added while the screen was away.
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }

        if (pendingContactId != null) {
            searchEditText.setText(pendingContactId);
            UiHelper.moveCursorToEnd(searchEditText);
            pendingContactId = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dismissed dialog's reference is dropped so a later pause does not touch it again.
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
            contactDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        addContactFeature.deleteObserver(this);
    }

    private boolean isContact(String uid) {
        return AppEngine.getInstance().getContactService().hasContact(uid);
    }

    Button loadMoreButton;




    private void createLoadMoreButton() {
        // LOAD MORE BUTTON
        loadMoreButton = new Button(this);
        loadMoreButton.setBackgroundColor(getResources().getColor(R.color.app_main_color));
        loadMoreButton.setTextColor(Color.WHITE);
        loadMoreButton.setText(R.string.load_more);
    }

    /**
     * Undoes the disabled loading state set by the footer's click when a load-more request ends
     * without results.
     */
    private void restoreLoadMoreButton() {
        loadMoreButton.setEnabled(true);
        loadMoreButton.setText(R.string.load_more);
    }

    final int pageSize = 20;

    /**
     * Start index of the next request: zero for a new search, and set to from + pageSize by the
     * load-more click.
     */
    int offset = 0;
    /**
     * False makes showResults replace the adapter and true makes it append; it stays true after a
     * load-more until the next new search resets it.
     */
    boolean loadingMore = false;
    /**
     * Raised by each new search so that results of earlier searches are dropped.
     */
    int searchGeneration = 0;

    /**
     * reset is true for a new search from the button or Enter, and false for a load-more page. An
     * unavailable network or empty trimmed text ends the call early; for load-more, the footer is
     * then restored so it can be tapped again.
     */
    private void startSearch(final boolean reset) {
        if (!checkNetwork()) {
            if (!reset)
                restoreLoadMoreButton();
            return;
        }
        // State is reset before the text check, so an empty new search still sets offset back to
        // zero and clears loadingMore.
        if (reset) {
            loadingMore = false;
            offset = 0;
        }
        final String searchText = searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(searchText)) {
            if (!reset)
                restoreLoadMoreButton();
            return;
        }
        // Only new searches advance the generation, so a load-more keeps its search's number.
        // Example: search A takes 1 and its load-more also takes 1; search B makes it 2, so a late
        // result tagged 1 is dropped.
        if (reset)
            searchGeneration++;
        final int generation = searchGeneration;

        AsyncTaskUtil.executeParallel(new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
                // Only a new search locks the search button and hides the list; a load-more leaves
                // the current rows visible.
                if (reset) {
                    searchButton.setText(R.string.searching);
                    searchButton.setEnabled(false);
                    resultList.setVisibility(View.GONE);
                    setSoftInputVisible(searchEditText, true);
                }
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                return fetchContacts(params);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                onSearchResult(result);
            }

            protected JSONObject fetchContacts(String... params) {
                String searchName = params[0];

                // offset is read when the background work runs, using the field as it stands at
                // that moment.
                return MeetingApi.searchContacts(offset, pageSize, searchName);
            }

            protected void onSearchResult(JSONObject response) {
                // A result that arrives after the screen starts finishing, or that belongs to an
                // earlier search, is dropped.
                if (isFinishing() || generation != searchGeneration)
                    return;
                // The search button is restored for every result of a new search that is not
                // dropped, even a null one.
                if (reset) {
                    searchButton.setEnabled(true);
                    searchButton.setText(R.string.text_search);
                    resultList.setVisibility(View.VISIBLE);
                }
                // A null response on a new search shows the list again with its previous adapter;
                // on load-more it restores the footer.
                if (response != null) {
                    showResults(response);
                } else if (!reset) {
                    restoreLoadMoreButton();
                }
            }

        }, new String[]{searchText});
    }

    /**
     * Parses the contacts array, skipping entries for which parseContact returns null, then
     * replaces or extends the adapter depending on loadingMore.
     */
    private void showResults(JSONObject result) {
        try {
            JSONArray array = result.getJSONArray("contacts");
            final ArrayList<NgnContact> contacts = new ArrayList<NgnContact>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                NgnContact contact = RemoteContactRunner.parseContact(obj);
                if (contact != null) {
                    contacts.add(contact);
                }
            }
            if (!loadingMore) {
                resultAdapter = new ContactResultAdapter(contacts);
                resultList.setAdapter(resultAdapter);
                // The empty state is attached only when the adapter is replaced, using the
                // no-result text and icon.
                UiHelper.showEmptyState(getActivity(), resultList, getString(R.string.search_no_result), R.drawable.empty_contacts);
            } else {
                resultAdapter.addContacts(contacts);
            }

            try {
                // Removing first means the footer is added at most once; a failure here is only
                // printed.
                resultList.removeFooterView(loadMoreButton);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final int total = result.getInt("total");
            final int from = result.getInt("from");
            // from is the start of the returned page. Example with total 45: from 0 gives 20 < 45
            // and from 20 gives 40 < 45, so both add the footer; from 40 gives 60, which is not
            // below 45, so the last page has none.
            if (from + pageSize < total) {
                loadMoreButton.setEnabled(true);
                loadMoreButton.setText(R.string.load_more);
                loadMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadMoreButton.setText(R.string.text_loading);
                        loadMoreButton.setEnabled(false);
                        // The next page starts after the page this listener was created for.
                        offset = from + pageSize;
                        loadingMore = true;
                        startSearch(false);
                    }
                });
                resultList.addFooterView(loadMoreButton);
            }

        } catch (Exception ex) {
            // Any parse failure, such as a missing key, leaves an empty adapter, which also drops
            // pages already shown during load-more.
            ex.printStackTrace();
            resultAdapter = new ContactResultAdapter(new ArrayList<NgnContact>());
            resultList.setAdapter(resultAdapter);
        }
    }

    /**
     * Wraps the given list directly, so addContacts grows the same list the rows read from.
     */
    public class ContactResultAdapter extends BaseAdapter {
        ArrayList<NgnContact> contacts;
        private LayoutInflater inflater;

        public ContactResultAdapter(ArrayList<NgnContact> contacts) {
            this.contacts = contacts;
            inflater = getLayoutInflater();
        }

        public void addContacts(ArrayList<NgnContact> addContacts) {
            // Null or empty pages change nothing and cause no redraw.
            if (addContacts != null && addContacts.size() > 0) {
                contacts.addAll(addContacts);
                notifyDataSetChanged();
            }
        }

        public int getCount() {
            return contacts.size();
        }

        public Object getItem(int index) {
            return getContact(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public NgnContact getContact(int index) {
            return contacts.get(index);
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            final NgnContact contact = getContact(index);
            ContactItemHolder holder;
            // Rows are inflated once and their views cached in the tag holder; recycled rows reuse
            // them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_contact_item_search_result, null);
                holder = new ContactItemHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
                holder.notificationIconView = (ImageView) convertView.findViewById(R.id.contact_item_type);
                holder.statusIconView = (ImageView) convertView.findViewById(R.id.contact_item_status_img);
                holder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
                holder.subtitleView = (TextView) convertView.findViewById(R.id.contact_item_status_msg);
                holder.addButton = convertView.findViewById(R.id.contact_item_ibAddContact);
                convertView.setTag(holder);
            } else {
                holder = (ContactItemHolder) convertView.getTag();
            }
            holder.setContact(contact);
            // Search results never show a status icon.
            holder.statusIconView.setVisibility(View.GONE);

            // Check nếu là contact thì không cần hiển thị nút add

            if (isContact(contact.getUserId())) {
                holder.addButton.setVisibility(View.GONE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
            }
            // Set on every bind so a recycled row opens the dialog for its current contact.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View varg0) {
                    contactDialog = addContactFeature.showAddContactDialog(contact);
                }
            });
            return convertView;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Observers may be notified off the UI thread, so the redraw is posted to it; nothing
        // happens before the first adapter exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultAdapter != null)
                    resultAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Adds the add button to the views held by ContactItemBinder.
     */
    static class ContactItemHolder extends ContactItemBinder {
        public View addButton;
    }

}
