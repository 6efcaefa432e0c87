/*
 * Searches the message history as the user types and lists the matches. Every text change cancels
 * any pending or running SearchTask and starts a new one on the parallel executor. That task
 * writes the query into the shared RowState criteria and passes the criteria to
 * MessageHistory.searchAll. The criteria start as a window covering the last 30 days, plus an
 * optional remote party from the intent extras. Date pickers and four checkboxes then change that
 * same object. A match replaces the list adapter; a blank query or an empty result shows the
 * empty-state text instead.
 */
package com.pelnerio.norlevan.screen;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.im.messages.MessageListAdapter;
import com.pelnerio.norlevan.im.messages.RowState;
import com.pelnerio.norlevan.util.AsyncTaskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ScreenSearchChat extends BaseScreen {
    private Context context;
    private SearchTask searchTask;

    EditText searchEdit;
    MessageListAdapter adapter;
    ListView resultList;

    LinearLayout advancedLayout;
    EditText timeFromEdit;
    EditText timeToEdit;
    EditText senderEdit;
    CheckBox photoCheck;
    CheckBox videoCheck;
    CheckBox locationCheck;
    CheckBox vcardCheck;

    TextView emptyView;

    Button advancedButton;

    /**
     * Tracks whether the advanced panel is showing; the toggle also copies it into the criteria
     * through setSelected.
     */
    boolean advancedVisible = false;

    /**
     * One criteria object is shared by the listeners, which edit it on the UI thread, and by
     * SearchTask, which writes the query into it and reads it in the background.
     */
    RowState searchCriteria;
    /**
     * Epoch milliseconds of the current window, kept equal to the criteria's start and end times;
     * the date validators compare against these fields.
     */
    long fromTime;
    long toTime;

    MessageHistory searchEngine;
    /**
     * Comes from the isSearchFromScreenHome extra; it decides whether the advanced button is shown
     * and whether search() calls setChecked(true).
     */
    boolean fromSearchHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_search_chat);

        context = this;
        searchEngine = MessageHistory.getInstance();

        getActionBar().setTitle(R.string.message);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        resultList = (ListView) findViewById(android.R.id.list);
        searchEdit = (EditText) findViewById(R.id.search_edt);
        advancedLayout = (LinearLayout) findViewById(R.id.screensearchchat_layoutSearchAdvanced);
        timeFromEdit = (EditText) findViewById(R.id.time_from);
        timeToEdit = (EditText) findViewById(R.id.time_to);
        senderEdit = (EditText) findViewById(R.id.screensearchchat_edtSender);
        photoCheck = (CheckBox) findViewById(R.id.photo_type);
        videoCheck = (CheckBox) findViewById(R.id.video_type);
        locationCheck = (CheckBox) findViewById(R.id.location_type);
        vcardCheck = (CheckBox) findViewById(R.id.vcard_type);

        advancedButton = (Button) findViewById(R.id.screensearchchat_btnAdvanced);

        emptyView = (TextView) findViewById(R.id.empty_view_text);

        initSearch();
    }

    /**
     * Puts the screen into its start state and wires every listener. A new RowState is built on
     * each call, so earlier criteria are dropped.
     */
    public void initSearch() {

        searchCriteria = new RowState();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromSearchHome = extras.getBoolean("isSearchFromScreenHome",false);
            String remoteParty = extras.getString("remoteParty");
            // Only a non-empty remoteParty narrows the search to one party; otherwise the criteria
            // stay unrestricted.
            if (!TextUtils.isEmpty(remoteParty)) {
                List<String> toList = new ArrayList<String>();
                toList.add(remoteParty);
                searchCriteria.setRemoteParty(remoteParty);
            }
        }

        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });


        // The text is cleared before the TextWatcher is added further down, so this reset does not
        // start a search.
        searchEdit.setText("");
        resultList.setVisibility(View.GONE);
        emptyView.setText(getString(R.string.search_input_content));
        emptyView.setVisibility(View.VISIBLE);

        advancedLayout.setVisibility(View.GONE);
        advancedButton.setText(getString(R.string.advanced));
        advancedVisible = false;

        // The advanced filters can only be reached when the screen was opened from the home
        // search.
        if(fromSearchHome){
            advancedButton.setVisibility(View.VISIBLE);
        }else{
            advancedButton.setVisibility(View.GONE);
        }

        // The default window ends now and starts 30 days earlier at the same time of day. For
        // example, opening the screen at 14:30 gives a fromTime of 14:30 thirty days back, not
        // midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, -30);

        fromTime = calendar.getTimeInMillis();
        toTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String fromDate = sdf.format(new Date(fromTime));
        String toDate = sdf.format(new Date(toTime));

        timeFromEdit.setText(fromDate);
        timeToEdit.setText(toDate);

        searchCriteria.setStartTime(fromTime);
        searchCriteria.setEndTime(toTime);

        // Checkbox listeners fire only when a box changes, so showing the panel copies the current
        // state of all four boxes into the criteria. Hiding the panel does not reset those flags,
        // so they still apply to later searches.
        advancedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                advancedVisible = !advancedVisible;
                searchCriteria.setSelected(advancedVisible);
                if (advancedVisible) {
                    advancedLayout.setVisibility(View.VISIBLE);
                    advancedButton.setText(getString(R.string.simple));
                    searchCriteria.setPinned(photoCheck.isChecked());
                    searchCriteria.setMuted(videoCheck.isChecked());
                    searchCriteria.setStarred(locationCheck.isChecked());
                    searchCriteria.setBlocked(vcardCheck.isChecked());
                } else {
                    advancedLayout.setVisibility(View.GONE);
                    advancedButton.setText(getString(R.string.advanced));
                }
            }
        });

        photoCheck.setOnCheckedChangeListener(checkChangeListener);
        videoCheck.setOnCheckedChangeListener(checkChangeListener);
        locationCheck.setOnCheckedChangeListener(checkChangeListener);
        vcardCheck.setOnCheckedChangeListener(checkChangeListener);

        timeFromEdit.setOnFocusChangeListener(focusListener);
        timeToEdit.setOnFocusChangeListener(focusListener);

        // Starts with an empty list so the ListView has an adapter before the first result
        // arrives.
        adapter = new MessageListAdapter(new ArrayList<Object>(), context,
                searchCriteria.getSubtitle());
        resultList.setAdapter(adapter);

        // Rows can hold two kinds of item. A history SMS event opens the chat with its remote
        // party; a contact opens the contact detail screen, with the contact stored under its
        // class's simple name. The click reads the adapter field, so it stays in step when
        // showResults installs a new adapter.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    if(adapter.getItem(position) instanceof NgnHistorySMSEvent){
                        NgnHistorySMSEvent o = (NgnHistorySMSEvent) adapter.getItem(position);
                        ScreenChat.startChat(ScreenSearchChat.this, o.getRemoteParty());
                    }else if(adapter.getItem(position) instanceof NgnContact){
                        NgnContact ngnContact = (NgnContact)adapter.getItem(position);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(NgnContact.class.getSimpleName(),ngnContact);
                        launchScreenWithExtras(ScreenDetailContact.class,bundle);
                    }
                }catch (Exception e){

                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();

                // Drop a search still in flight before starting the next one
                if (searchTask != null) {
                    if(searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING){
                        searchTask.cancel(true);
                    }
                }

                // An AsyncTask instance can run only once, so each change needs a fresh task. Date
                // or checkbox changes take effect only at the next text change.
                searchTask = new SearchTask();
                AsyncTaskUtil.executeParallel(searchTask, new String[]{query});
            }
        });
    }

    /**
     * Maps each checkbox id to one flag on the criteria: photo to setPinned, video to setMuted,
     * location to setStarred, vcard to setBlocked.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.photo_type:
                            searchCriteria.setPinned(isChecked);
                            break;
                        case R.id.video_type:
                            searchCriteria.setMuted(isChecked);
                            break;
                        case R.id.location_type:
                            searchCriteria.setStarred(isChecked);
                            break;
                        case R.id.vcard_type:
                            searchCriteria.setBlocked(isChecked);
                            break;
                    }
                }
            };

    /**
     * The date dialog opens when a date field gains focus, not on a click. It starts at the
     * field's current fromTime or toTime; dateNow stays 0 only for a view id that matches neither
     * field.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                long dateNow = 0;
                switch (v.getId()) {
                    case R.id.time_from:
                        dateNow = fromTime;
                        break;
                    case R.id.time_to:
                        dateNow = toTime;
                        break;
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dateNow);
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);
                switch (v.getId()) {
                    case R.id.time_from:
                        DatePickerDialog fCal = new DatePickerDialog(context, fromDateListener, mYear, mMonth, mDay);
                        fCal.show();
                        break;
                    case R.id.time_to:
                        DatePickerDialog tCal = new DatePickerDialog(context, toDateListener, mYear, mMonth, mDay);
                        tCal.show();
                        break;
                }
            }
        }
    };
    /**
     * Two-digit day, then two-digit month, then four-digit year, separated by slashes. Used both
     * for the initial text and for picker updates.
     */
    final String dateFormat = "dd/MM/yyyy";
    /**
     * Sets the chosen day with hour and minute at 0. Seconds and milliseconds keep the current
     * clock's values, because this set call leaves them untouched. A rejected date shows a toast
     * and leaves fromTime and the field as they were.
     */
    private DatePickerDialog.OnDateSetListener fromDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day, 0, 0);
                    long t = cal.getTimeInMillis();
                    if (isFromDateValid(t)) {
                        fromTime = t;
                        searchCriteria.setStartTime(fromTime);
                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                        sdf.setTimeZone(TimeZone.getDefault());
                        timeFromEdit.setText(sdf.format(new Date(fromTime)));
                    } else {
                        showInvalidTimeToast();
                    }
                }
            };
    /**
     * Moves the end to 23:59:59.999 of the chosen day so that whole day is included. For example,
     * choosing the same day as the start gives an end about 24 hours after the start, which passes
     * isToDateValid.
     */
    private DatePickerDialog.OnDateSetListener toDateListener =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(year, month, day, 23, 59, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    long t = cal.getTimeInMillis();
                    if (isToDateValid(t)) {
                        toTime = t;
                        searchCriteria.setEndTime(toTime);
                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                        sdf.setTimeZone(TimeZone.getDefault());
                        timeToEdit.setText(sdf.format(new Date(toTime)));
                    } else {
                        showInvalidTimeToast();
                    }
                }
            };

    private void showInvalidTimeToast() {
        Toast.makeText(this, R.string.invalid_schedule_time, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * A start is accepted only if it is not later than now and not later than the current end;
     * both bounds are inclusive.
     */
    private boolean isFromDateValid(long fromDate) {
        long nowDate = System.currentTimeMillis();
        return (fromDate <= nowDate && fromDate <= toTime);
    }

    /**
     * Only checks the end against the start, so an end date in the future is accepted.
     */
    private boolean isToDateValid(long toDate) {
        return toDate >= fromTime;
    }

    /**
     * Runs one query off the UI thread and shows its outcome. A newer keystroke may cancel it.
     */
    private class SearchTask extends AsyncTask<String, Integer, List<Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the search box focusable while a query is running.
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
        }

        @Override
        protected List<Object> doInBackground(String... params) {
            return search(params);
        }

        /**
         * A query that is empty or only whitespace returns null without querying. Otherwise the
         * untrimmed text becomes the subtitle and setUnread(true) is applied. These values stay on
         * the shared criteria and carry into later searches.
         */
        protected List<Object> search(String... params) {
            String query = params[0];
            if (query.trim().length() > 0) {
                searchCriteria.setSubtitle(query);
                searchCriteria.setUnread(true);
                if(fromSearchHome){
                    searchCriteria.setChecked(Boolean.valueOf(true));
                }
                return searchEngine.searchAll(searchCriteria);
            } else if (query.trim().length() == 0) {
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Object> chats) {
            showResults(chats);
        }

        /**
         * Leaves the UI alone if the task was cancelled. A non-empty list gets a new adapter built
         * with the query as its subtitle. An empty list shows the no-result text, and null (a
         * blank query) brings back the input prompt.
         */
        protected void showResults(List<Object> chats) {
            super.onPostExecute(chats);
            if (isCancelled()) {
                return;
            }

            if (chats != null) {
                if (chats.size() > 0) {
                    resultList.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    adapter = new MessageListAdapter(chats, context,
                            searchCriteria.getSubtitle());
                    resultList.setAdapter(adapter);
                    resultList.invalidateViews();
                } else {
                    resultList.setVisibility(View.GONE);
                    emptyView.setText(getString(R.string.search_no_result));
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                resultList.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.search_input_content));
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
