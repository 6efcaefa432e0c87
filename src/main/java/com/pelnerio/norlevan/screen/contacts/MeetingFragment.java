/*
 * Shows the meetings tab as one expandable list that swaps between two adapters: a group adapter
 * with an optional join-by-ID entry, scheduled meetings and meeting groups, and a history adapter
 * with past meetings under date headers. The fragment's selectMode flag records which adapter is
 * on the list, while the history adapter has its own selectMode flag for checkbox selection and
 * deletion. LoadMeetingsTask fetches meetings off the UI thread and fills both adapters, and
 * update() refreshes them when the history manager or the meeting group observable notifies. A
 * synthetic scheduled entry with id "1" is appended to the schedule, and tapping it switches the
 * list to the history adapter. Long presses drive selection in history and pin, delete or leave
 * actions on groups.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.customview.FooterLoadMoreListener;
import com.pelnerio.norlevan.customview.SwipeRefreshLayout;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.im.mgroup.GroupTask;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupHelper;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeeting.Status;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenGroupInfo;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenJoinMeetingById;
import com.pelnerio.norlevan.screen.ScreenMCUCreateNewMeeting_ChinaMobile;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.utils.PinyinUtils;

/**
 * Observes the history manager and the meeting groups observable so that server or local changes
 * reach the list through update(), which may run on any thread and so posts its UI work to the
 * host.
 */
public class MeetingFragment extends MoreTabFragment implements Observer {
    private ExpandableListView meetingList;
    Button selectAllButton;
    Button deleteButton;
    private View deleteLayout;
    private View loadingView;
    /**
     * Pull-to-refresh container; it is enabled only while the list is scrolled to its very top and
     * no checkbox selection is active.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Host activity, cast on attach; the code assumes the fragment always lives inside ScreenHome.
     */
    private ScreenHome homeScreen;
    private MeetingHistoryAdapter historyAdapter;
    private MeetingGroupAdapter groupAdapter;
    private FooterLoadMoreListener listScrollListener;
    /**
     * Set in LoadMeetingsTask.onPreExecute and cleared in onPostExecute; loadMeetings() refuses to
     * start a second load while it is true.
     */
    private boolean loadingInProgress;
    /**
     * Total history record count reported by the history manager, compared with the loaded count
     * to stop paging once every record is on screen.
     */
    private int historyCount;
    /**
     * Set when a load finishes after the fragment left its activity, so applyPendingRefresh() can
     * reattach the group adapter on the next resume or visibility change.
     */
    private boolean refreshPending;
    /**
     * True while the history adapter is on the list and false while the group adapter is; this is
     * not the checkbox mode, which the history adapter keeps itself.
     */
    private boolean selectMode = false;
    /**
     * Decided once at construction; when true the group adapter adds a first section holding a
     * single "join with meeting ID" row, shifting every other section down by one.
     */
    private boolean showJoinEntry = !EsfpProject.isRemote() && EsfpProject.isCustomBuild();
    /**
     * Set at the end of onCreateView and cleared in onDestroy, so visibility changes only apply a
     * pending refresh once views exist.
     */
    private boolean viewReady;
    /**
     * Priority value that marks a group as pinned on top; groups are sorted by descending
     * priority, so 1000 lands ahead of unpinned groups at 0.
     */
    private final int pinnedPriority = 1000;

    /**
     * Adapters are built here, before onAttach, so attach() can hand them the host's inflater
     * before any view is created.
     */
    public MeetingFragment() {
        historyAdapter = new MeetingHistoryAdapter();
        groupAdapter = new MeetingGroupAdapter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without an activity there is no inflater to bind, so the adapters stay unattached.
        if(activity == null) return;
        // Bind the parent resources to the adapters
        this.homeScreen = (ScreenHome) activity;
        // Both adapters need the host inflater before getChildView or getGroupView runs; the list
        // is filled only after this in onCreateView.
        historyAdapter.attach(homeScreen);
        groupAdapter.attach(homeScreen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here pairs with deleteObserver in onDestroy, so notifications arrive for
        // the whole fragment lifetime, including while the view is torn down.
        super.onCreate(savedInstanceState);
        // Observe meeting and chat updates
        AppEngine.getInstance().getHistoryManager().addObserver(this);
        AppEngine.getInstance().getHistoryService().getMeetingGroupsObservable().addObserver(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view
        View v = inflater.inflate(R.layout.screen_tab_meeting_china_mobile, null);
        meetingList = (ExpandableListView) v.findViewById(android.R.id.list);
        // Rows draw their own bottom separator through bottomRow, so the list's default divider is
        // removed.
        meetingList.setDivider(null);
        
        loadingView = v.findViewById(R.id.layoutLoading);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        deleteLayout = v.findViewById(R.id.layout_delete);
        selectAllButton = (Button) deleteLayout.findViewById(R.id.btn_selectall);
        deleteButton = (Button) deleteLayout.findViewById(R.id.btn_delete_meeting);
        
        // Setup the meeting group list
        meetingList.setAdapter(groupAdapter);
        // A freshly created view always starts on the group adapter, so both the mode and the
        // history total are reset to match.
        selectMode = false;
        historyCount = 0;

        // Set the view when the list adapter is empty
        View emptyView = UiHelper.inflateEmptyLayout(inflater, meetingList, R.layout.view_meeting_empty);
        View initMeetingButton = emptyView.findViewById(R.id.start_meeting);
        initMeetingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(homeScreen, ScreenMCUCreateNewMeeting_ChinaMobile.class);
                startActivityForResult(intent, 77);
            }});

        // Consumes clicks on the empty view so taps on it do nothing instead of reaching views
        // behind it.
        emptyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // do nothing
            }
        });

        /*
         *  Set the swiperefresh color
         */
        swipeRefresh.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        // Reload the meetings after swiping
        swipeRefresh.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once and no load is started; the
                // helper shows a toast.
                if (!NetworkUtils.isNetworkAvailableWithToast(homeScreen, true)) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }

                // A footer page load already in flight wins over the pull, and the swipe spinner
                // is stopped so it does not spin without a matching load.
                if(!listScrollListener.isLoading()) {
                    loadMeetings();
                } else {
                    //disable the progress bar of swipe refresh if it's loading
                    swipeRefresh.setRefreshing(false);
                }
            }});

        /*
         * Handle select mode events
         */

        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The button's current label decides the action: while it reads select all, every
                // history or cancelled meeting is selected; otherwise the selection list is
                // emptied while checkbox mode stays on.
                if (selectAllButton.getText().toString().equals(
                                homeScreen.getString(R.string.select_all))) {
                    historyAdapter.selectAll();
                } else {
                    historyAdapter.selectedMeetings = new ArrayList<>();
                    historyAdapter.notifyDataSetChanged();
                }
                // Both labels are recomputed from the new selection, e.g. after select all with 4
                // selectable meetings the delete button reads "Delete (4)" and this button flips
                // to deselect all.
                updateDeleteButton();
                updateSelectAllButton();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a network the tap is ignored silently, with no toast.
                if (!NetworkUtils.isNetworkAvailable(homeScreen)) return;
                final int size = historyAdapter.selectedMeetings.size();
                if (size > 0) {
                    // The task copies the selected ids in its constructor, but on success it
                    // removes the meetings still listed in selectedMeetings at that time.
                    AsyncTaskUtil.executeParallel(new DeleteMeetingsTask(historyAdapter.selectedMeetings));
                }
            }
        });

        /*
         * Handle group item click events
         */

        meetingList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes group header clicks, so sections can never be collapsed
            // after expandAllGroups().
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view,
                    int groupPosition, long id) {
                //Disable group collapse
                return true;
            }
        });

        meetingList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                    int groupPosition, int childPosition, long id) {
                // With the history adapter shown, a tap toggles a checkbox while checkbox mode is
                // on and opens the meeting details otherwise.
                if (selectMode) {
                    Object item = historyAdapter.getChild(groupPosition, childPosition);
                    if (item instanceof MCUMeeting) {
                        MCUMeeting meeting = (MCUMeeting) item;
                        if(historyAdapter.isSelectMode()) {
                            onMeetingSelected(meeting, view);
                        } else {
                            BaseScreen.openMeetingDetails(homeScreen, meeting);
                        }
                    }
                }
                else {
                    Object item = groupAdapter.getChild(groupPosition, childPosition);
                    // With the join entry enabled, section 0 holds only the join row, so any tap
                    // there opens the join-by-ID screen regardless of the child.
                    if (showJoinEntry && groupPosition == 0) {
                        BaseScreen.startScreen(getActivity(), ScreenJoinMeetingById.class);
                    } else if (item instanceof MCUMeeting) {
                        MCUMeeting meeting = (MCUMeeting) item;
                        //Status.History
                        if (meeting.getId().equals("1")) {
                            meetingList.setAdapter(historyAdapter);
                            selectMode = true;
                            expandAllGroups();
                            homeScreen.setMeetingActionBar(true);
                        } else {
                            BaseScreen.openMeetingDetails(homeScreen, meeting);
                        }
                    }
                    else if (item instanceof NgnMeetingGroup) {
                        // Show the group details info
                        NgnMeetingGroup group = (NgnMeetingGroup) item;
                        // Meeting group rows open the group info screen, passing the group as the
                        // "meeting" extra.
                        Intent intent = new Intent(homeScreen, ScreenGroupInfo.class);
                        intent.putExtra("meeting", group);
                        startActivity(intent);
                    }
                }
                // Every child click is reported as handled, including taps on null or unknown
                // items.
                return true;
            }
        });

        meetingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // The id passed to a long-click on an ExpandableListView is a packed position;
                // only child rows are handled and header long-presses fall through to the false at
                // the end.
                int type = ExpandableListView.getPackedPositionType(id);

                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int childPos = ExpandableListView.getPackedPositionChild(id);
                    int groupPos = ExpandableListView.getPackedPositionGroup(id);
                    if (selectMode) {
                        // Guards the group index before getChild; out-of-range child indexes are
                        // covered by the history adapter's getChild returning null.
                        if (groupPos < 0 || groupPos > historyAdapter.getGroupCount()) return false;

                        Object item = historyAdapter.getChild(groupPos, childPos);
                        if (item instanceof MCUMeeting) {
                            MCUMeeting meeting = (MCUMeeting) item;
                            // A long-press on a history or cancelled meeting turns checkbox mode
                            // on if needed and toggles that meeting; other statuses are ignored
                            // inside onMeetingSelected.
                            onMeetingSelected(meeting, view);
                            historyAdapter.notifyDataSetChanged();

                            if(historyAdapter.selectMode) {
                                homeScreen.setMeetingToggleMode();
                            }
                        }
                    }

                    else {
                        if (groupPos < 0 || groupPos > groupAdapter.getGroupCount()) return false;

                        Object item = groupAdapter.getChild(groupPos, childPos);
                        // The join row has no long-press actions, so the event is left unconsumed.
                        if (showJoinEntry && groupPos == 0) {
                            return false;
                        }
                        // Scheduled meetings have no long-press menu, but the press is still
                        // consumed.
                        if (!(item instanceof NgnMeetingGroup)) return true;

                        //Long-press actions on item of meeting group list
                        final NgnMeetingGroup meetingGroup = (NgnMeetingGroup) item;
                        // The child position matters because unpin is offered only for the pinned
                        // row at index 0.
                        final String[] actions = getGroupActions(meetingGroup, childPos);
                        final Resources resources = getResources();
                        DialogHelper.showListDialog(homeScreen, 0, null,
                                actions, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The chosen action is identified by comparing its label
                                        // with the localized strings, so getGroupActions and these
                                        // comparisons must use the same resources.
                                        String action = actions[which];

                                        if (action.equals(resources.getString(R.string.pin_on_top))) {
                                            groupAdapter.setGroupPinned(meetingGroup, true);
                                        } else if (action.equals(resources.getString(R.string.unpin_on_top))) {
                                            groupAdapter.setGroupPinned(meetingGroup, false);
                                        } else if (action.equals(resources.getString(R.string.delete_meeting_group)) ||
                                                action.equals(resources.getString(R.string.leave_meeting_group))) {
                                            // Delete and leave both go through the same task; its
                                            // success callback does nothing here, and the list
                                            // refreshes when the meeting groups observable
                                            // notifies update().
                                            GroupTask task = new GroupTask(1, meetingGroup);
                                            task.setCallback(new GroupTask.Callback2() {

                                                @Override
                                                public void onSuccess() {
                                                }

                                                @Override
                                                public void onFailure() {
                                                    // The toast uses the application context because the
                                                    // fragment may be gone by the time the task fails.
                                                    UiHelper.showToastById(AppConfig.getAppContext(),
                                                            R.string.can_not_delete_group, Toast.LENGTH_LONG);
                                                }});
                                            task.execute();
                                        }
                                    }});
                    }
                    return true;
                }
                return false;
            }
        });

        /*
         *  Set the scroll listener
         */
        listScrollListener = new FooterLoadMoreListener(getActivity(), meetingList) {
            @Override
            public void onLoadMore(int page) {

                // Paging only happens in the history view; in the group view this callback just
                // toggles swipe refresh from the page index.
                if(selectMode) {
                    // The toast is shown only while auto-loading, and without a network the footer
                    // is hidden and auto-load turned off so scrolling stops retrying.
                    if (!NetworkUtils.isNetworkAvailableWithToast(homeScreen,
                            listScrollListener.isAutoLoad())) {
                        listScrollListener.setFooterVisible(false);
                        listScrollListener.setAutoLoad(false);
                        return;
                    }
                    //If it has previous autoLoad, set autoLoad to be true
                    listScrollListener.setAutoLoad(true);
                    setLoading(true);
                    
                    // An empty history restarts from the first page with progress shown; otherwise
                    // the loaded count is the offset, e.g. 20 loaded meetings ask for records from
                    // offset 20.
                    if(historyAdapter.getMeetingCount() == 0) {
                        AsyncTaskUtil.executeParallel(new LoadMeetingsTask(true, false, 0, false, true));
                        return;
                    }

                    AsyncTaskUtil.executeParallel(new LoadMeetingsTask(false, false,
                            historyAdapter.getMeetingCount(), false, true));

                } else if(page != 0) {
                    swipeRefresh.setEnabled(false);
                } else {
                    swipeRefresh.setEnabled(true);
                }
            }
            
            @Override
            public void onScrollPosition(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Top of the first visible child; a negative value means the first row is partly
                // scrolled off, e.g. -5 after scrolling 5 pixels.
                int topRowVerticalPosition =
                        (meetingList == null || meetingList.getChildCount() == 0) ?
                                0 : meetingList.getChildAt(0).getTop();

                // Swipe refresh stays disabled during checkbox selection; otherwise it is enabled
                // only when row 0 is fully visible at the top.
                if(!historyAdapter.isSelectMode()) {
                    swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }
            }};
            // listScrollListener must be set before the final loadMeetings() call, which calls
            // setHasMore on it.
            meetingList.setOnScrollListener(listScrollListener);

            meetingList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int touchAction = event.getAction();

                    // Tabs are made unclickable while a finger is on the list and re-enabled on
                    // release or cancel, so a scroll cannot also switch tabs.
                    if (touchAction == MotionEvent.ACTION_DOWN) {
                        homeScreen.setTabsClickableDelayed(false);
                    } else if (touchAction == MotionEvent.ACTION_UP
                            || touchAction == MotionEvent.ACTION_CANCEL) {
                        homeScreen.setTabsClickableDelayed(true);
                    }
                    // Returning false leaves the touch to the list so scrolling and clicks still
                    // work.
                    return false;
                }
            });
    
            // Mark view as ready, then do the pending loading
            viewReady = true;
            loadMeetings();
            return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Refreshes the host reference after the activity finishes creation, matching the cast in
        // onAttach.
        homeScreen = (ScreenHome) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyPendingRefresh();
    }

    @Override
    public boolean isRefreshable() {
        // Tells the host the tab does not take part in its generic refresh; this fragment
        // refreshes through swipe and paging instead.
        return false;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Returns true only when it actually left the history view, so a caller can tell whether the
     * event was consumed; it clears checkbox state, hides the delete bar and goes back to the
     * expanded group list.
     */
    public boolean exitSelectMode() {
        if (!selectMode) return false;
        
        selectMode = false;
        historyAdapter.clearSelection();
        deleteLayout.setVisibility(View.GONE);
        meetingList.setAdapter(groupAdapter);
        listScrollListener.setFooterVisible(false);
        expandAllGroups();
        return true;
    }
    
    /**
     * Runs at most once per pending flag: the flag is cleared before the view check, so a refresh
     * requested before the view exists is dropped rather than retried.
     */
    private void applyPendingRefresh() {
        if (!refreshPending) return;
        refreshPending = false;
        if (meetingList == null || groupAdapter == null) return;
        
        meetingList.setAdapter(groupAdapter);
        selectMode = false;
        expandAllGroups();
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the group rows without reloading data, e.g. after an outside change to group names
     * or members.
     */
    public void refreshGroupList() {
        if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility alone is not enough, since views exist only once viewReady is set in
        // onCreateView.
        if (isVisibleToUser && viewReady) applyPendingRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further pending refreshes from visibility changes and removes both observers added
        // in onCreate.
        viewReady = false;
        AppEngine.getInstance().getHistoryManager().deleteObserver(this);
        AppEngine.getInstance().getHistoryService().getMeetingGroupsObservable().deleteObserver(this);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data) {
        // Every notification, from either observable, reloads the group list from
        // MeetingGroupManager on the UI thread and re-expands all sections.
        homeScreen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Refresh the group list UI here if there is an update
                List<NgnMeetingGroup> groups = MeetingGroupManager.getInstance().getGroups();
                groupAdapter.updateGroups(groups);
                groupAdapter.notifyDataSetChanged();
                expandAllGroups();
            }
        });

        if (observable instanceof HistoryManager) {
            // History manager notifications carry a Bundle with a "type" string and an integer
            // "code"; only "meeting" bundles are handled.
            Bundle bundle = (Bundle) data;
            if (bundle.getString("type").equals("meeting")) {
                int code = bundle.getInt("code");
                if (code == 0) {
                    // Code 0 starts a full load with progress, starting at offset 0 and covering
                    // both scheduled and history meetings.
                    AsyncTaskUtil.executeParallel(new LoadMeetingsTask(true, true, 0, false, false));
                    return;
                } else if (code == 1) {
                    return;
                } else if (code == 2) {
                    // Code 2 rebuilds both lists from data the history manager already holds,
                    // without a network fetch.
                    HistoryManager historyManager = AppEngine.getInstance()
                            .getHistoryManager();
                    final Map<Integer, List<MCUMeeting>> map = historyManager.getHistoryMeetings();

                    //Get a schedule list
                    map.putAll(historyManager.getIncomingAndOngoing());
                    final List<MCUMeeting> meetingSchedule = new ArrayList<MCUMeeting>();
                    meetingSchedule.addAll(map
                            .get(MCUMeeting.Status.Incoming.getCode()));
                    meetingSchedule.addAll(map
                            .get(MCUMeeting.Status.Ongoing.getCode()));
                    String sectionTitle = AppConfig.getAppContext().getString(R.string.meeting_history_records);
                    String description = AppConfig.getAppContext().getString(R.string.meeting_history_records_summary);
                    // Same synthetic history records entry as in LoadMeetingsTask: id "1" and a
                    // date of Long.MAX_VALUE, so date sorting always puts it last in the schedule.
                    MCUMeeting meetingEntry = new MCUMeeting(sectionTitle, description);
                    meetingEntry.setDate(new Date(Long.MAX_VALUE));
                    meetingEntry.setStatus(MCUMeeting.Status.History);
                    meetingEntry.setId("1");
                    meetingSchedule.add(meetingEntry);

                    this.homeScreen.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Update the meeting history list
                            historyAdapter.setMeetings(map.get(MCUMeeting.Status.History.getCode()));
                            historyAdapter.notifyDataSetChanged();
                            // The right-hand action icon reflects whether any history meeting
                            // remains, together with the current view mode.
                            homeScreen.updateRightIcon(historyAdapter
                                    .getMeetingCount() <= 0,
                                            selectMode);

                            // Update the meeting schedule list
                            groupAdapter.setScheduledMeetings(meetingSchedule);
                            expandAllGroups();
                        }});

                    // When the bundle names a meeting, its group chat's end time is updated from
                    // the cached meeting.
                    String meetingId = bundle.getString("meeting_id");
                    if (!TextUtils.isEmpty(meetingId)) {
                        MCUMeeting meeting = historyManager.findMeetingById(meetingId);
                        if(meeting != null) {
                            updateMeetingEndTime(meeting);
                        }
                    }
                } else if (code == 3) {
                    //Refresh the meeting list UI here if there is an update
                    loadMeetings();

                }
            }

        }

    }

    /**
     * Only history meetings with an existing group chat are touched; the chat keyed by the
     * meeting's group JID gets an end time of the creation time plus duration times 1000, e.g.
     * creation 1,000,000 and duration 60 give 1,060,000.
     */
    private void updateMeetingEndTime(MCUMeeting meeting) {
        String roomJid = ChatUtils.toGroupJid(meeting.getId());
        NgnGroupChat room = AppEngine.getInstance()
                .getHistoryService().getGroupChat(roomJid);

        if(room != null && meeting.getStatus() == Status.History) {
            long endTime = meeting.getCreatedTime() + meeting.getDuration() * 1000;

            // A zero duration leaves the end time equal to the creation time, and then nothing is
            // written.
            if(endTime != meeting.getCreatedTime()) {
                room.setEndMeetingTime(endTime);
                AppEngine.getInstance().getHistoryService().updateGroupChat(room);
            }
        }
    }

    /**
     * Resets paging before a fresh first-page load; selectMode decides whether only history is
     * fetched, matching whichever adapter is on the list.
     */
    public void loadMeetings() {
        if(!loadingInProgress) {
            listScrollListener.setHasMore(true);
            AsyncTaskUtil.executeParallel(new LoadMeetingsTask(true, false, 0, false, selectMode));
        } else {
            Toast.makeText(AppConfig.getAppContext(),
                    AppConfig.getAppContext().getString(R.string.text_duplicate_loading_meetings),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expand all collapsed meeting sections
     */
    private void expandAllGroups() {
        // Expands sections of whichever adapter is currently on the list, holding that adapter's
        // monitor, the same lock taken by synchronized updateGroups and the synchronized blocks in
        // LoadMeetingsTask.
        ExpandableListAdapter adapter = meetingList.getExpandableListAdapter();
        if (adapter != null) {
            synchronized (adapter) {
                for(int i = 0; i < adapter.getGroupCount(); i++) {
                    meetingList.expandGroup(i);
                }
            }
        }
    }


    /**
     * Past meetings grouped by date, with the checkbox selection used for deletion; meetingsByDate
     * and dateHeaders are parallel lists where header i titles section i.
     */
    private class MeetingHistoryAdapter extends
    BaseExpandableListAdapter {

        private LayoutInflater inflater;
        /**
         * Checkbox mode of this adapter, separate from the fragment field of the same name, which
         * only says this adapter is on the list.
         */
        private boolean selectMode = false;
        private List<List<MCUMeeting>> meetingsByDate = new ArrayList<List<MCUMeeting>>();
        private List<String> dateHeaders = new ArrayList<String>();
        private List<MCUMeeting> selectedMeetings;

        public MeetingHistoryAdapter() {
            selectMode = false;
            selectedMeetings = new ArrayList<MCUMeeting>();
        }

        public void attach(Activity parent) {
            // Must run before any row is drawn, since both view methods inflate through this
            // inflater.
            this.inflater = parent.getLayoutInflater();
        }

        /**
         * Builds new section and header lists and swaps them in whole, so a view pass never sees
         * half-grouped data.
         */
        private void setMeetings(List<MCUMeeting> meetings) {
            List<List<MCUMeeting>> meetingsByDate = new ArrayList<List<MCUMeeting>>();
            List<String> dateHeaders = new ArrayList<String>();
            McuUtils.groupMeetingsByDate(meetings, meetingsByDate, dateHeaders);
            this.meetingsByDate = meetingsByDate;
            this.dateHeaders = dateHeaders;
        }

        /**
         * Only history and cancelled meetings can be selected; this is the set select all picks
         * and the size the select-all label is compared against.
         */
        private List<MCUMeeting> getSelectableMeetings() {
            List<MCUMeeting> selectableMeetings = new ArrayList<MCUMeeting>();
            for (List<MCUMeeting> meetings : meetingsByDate) {
                for (MCUMeeting meeting : meetings) {
                    if ((meeting.getStatus() == Status.History) ||
                            (meeting.getStatus() == Status.Cancelled)) {
                        selectableMeetings.add(meeting);
                    }
                }
            }
            return selectableMeetings;
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        /**
         * Leaving checkbox mode drops the selection by replacing the list rather than clearing it.
         */
        public void toggleSelectMode() {
            selectMode = !selectMode;
            if (!selectMode) selectedMeetings = new ArrayList<MCUMeeting>();
        }

        /**
         * The first toggled meeting also switches checkbox mode on, so after this call the adapter
         * is always in checkbox mode.
         */
        public void toggleMeetingSelection(MCUMeeting meeting) {
            if(!isSelectMode()) toggleSelectMode();

            if (selectedMeetings.contains(meeting)) {
                selectedMeetings.remove(meeting);
            } else {
                selectedMeetings.add(meeting);
            }
        }

        public void selectAll() {
            selectedMeetings.clear();
            selectedMeetings.addAll(getSelectableMeetings());
            notifyDataSetChanged();
        }

        /**
         * Leaves checkbox mode and empties the selection, then redraws so every checkbox hides.
         */
        public void clearSelection() {
            selectMode = false;
            selectedMeetings = new ArrayList<MCUMeeting>();
            notifyDataSetChanged();
        }

        /*
         *  (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Out-of-range positions return null instead of throwing; callers check the type with
            // instanceof and getChildView returns the row unchanged.
            try {
                return meetingsByDate.get(groupPosition).get(childPosition);
            } catch (Exception e) {
                return null;
            }
        }

        /*
         *  (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions inside a section, not meeting ids, which is why hasStableIds
            // reports false.
            return childPosition;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            final TextView nameView;
            final TextView timeView;
            final TextView creatorView;
            final CheckBox checkBox;
            View bottomRowLayout;


            ViewHolder holder;
            // A new row caches its views in a ViewHolder tag; recycled rows read them back instead
            // of calling findViewById again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_mcu_meeting_history_room_item,
                        parent, false);
                holder = new ViewHolder();
                nameView = (TextView) convertView.findViewById(R.id.name);
                holder.nameView = nameView;
                timeView = (TextView) convertView.findViewById(R.id.time);
                holder.timeView = timeView;
                creatorView = (TextView) convertView.findViewById(R.id.creator);
                holder.creatorView = creatorView;
                checkBox = (CheckBox) convertView.findViewById(R.id.meeting_item_checkbox);
                holder.checkBox = checkBox;
                bottomRowLayout = convertView.findViewById(R.id.bottom_row);
                holder.bottomRow = bottomRowLayout;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                nameView = holder.nameView;
                timeView = holder.timeView;
                creatorView = holder.creatorView;
                checkBox = holder.checkBox;
            }

            // Get the meeting
            Object entry = getChild(groupPosition, childPosition);
            // A missing meeting leaves the recycled row showing its old content.
            if (entry == null) return convertView;
            MCUMeeting meeting = (MCUMeeting) entry;

            // Set the item label
            String title = meeting.getAudioOnly() ? 
                    getString(R.string.audio_meeting) + " "+ meeting.getTitle() : meeting.getTitle();
            nameView.setText(title);
            
            // Set the creator
            NgnContact contact = getChairmanContact(meeting);
            if (contact != null) {
                creatorView.setText(contact.getDisplayName());
            } else {
                creatorView.setText(R.string.unknown);
            }
            timeView.setText(DateTimeUtils.formatClock(meeting.getDate(), true));

            // Checkboxes appear only in checkbox mode and only on history or cancelled meetings,
            // checked when the meeting is in the selection.
            if (isSelectMode() && ((meeting.getStatus() == Status.History)
                    || (meeting.getStatus() == Status.Cancelled))) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(selectedMeetings.contains(meeting));
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // The separator is hidden on the last row of each section, e.g. with 3 meetings under
            // a date only child 2 hides it.
            holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ?
                    View.INVISIBLE : View.VISIBLE);

            return convertView;
        }

        /*
         *  (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws for an index past the sections, unlike getChild, so callers must pass valid
            // group positions.
            return meetingsByDate.get(groupPosition).size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public String getGroupTitle(int groupPosition) {
            try {
                return dateHeaders.get(groupPosition);
            } catch (Exception e) {
                return null;
            }
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount() {
            return dateHeaders.size();
        }


        /**
         * Section view
         */
        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.view_list_header_selector, parent, false); 
            }
            String sectionTitle = getGroupTitle(groupPosition);
            // An empty or missing title leaves the recycled header unchanged.
            if (TextUtils.isEmpty(sectionTitle)) return  convertView;

            final TextView titleView = (TextView) convertView.findViewById(R.id.view_list_header_title);
            titleView.setText(sectionTitle);
            return convertView;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
         */
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        /**
         * Removes the first meeting with a matching id; the method returns right after the
         * removal, so the loops never continue over a list they just changed.
         */
        public boolean removeMeeting(MCUMeeting meeting) {
            synchronized (meetingsByDate) {
                //Search over all sections of current meetings
                for (List<MCUMeeting> section : meetingsByDate) {
                    for (MCUMeeting m : section) {
                        if(m.getId().equals(meeting.getId())) {
                            section.remove(m);
                            if (section.size() == 0) {
                                // The header index is taken before the empty section is removed,
                                // which keeps dateHeaders aligned with meetingsByDate.
                                dateHeaders.remove(meetingsByDate.indexOf(section));
                                meetingsByDate.remove(section);
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Appends a newly fetched page: the history and cancelled meetings already shown are put
         * in front of the page and everything is regrouped by date; meetings with other statuses
         * in the current list are not kept.
         */
        private void refillMeetings(List<MCUMeeting> meetings) {
            List<MCUMeeting> selectableMeetings = getSelectableMeetings();
            meetings.addAll(0, selectableMeetings);

            meetingsByDate.clear();
            dateHeaders.clear();
            McuUtils.groupMeetingsByDate(meetings,
                    meetingsByDate, dateHeaders);
            // Redraws only when the history adapter is on the list; otherwise the new data waits
            // for the next redraw.
            if(MeetingFragment.this.selectMode) notifyDataSetChanged();
        }

        /**
         * Total meetings across all date sections, used as the next paging offset and compared
         * with historyCount.
         */
        private int getMeetingCount() {
            int count = 0;
            for (List<MCUMeeting> section : meetingsByDate) {
                count += section.size();
            }
            return count;
        }
    }

    /**
     * Load the meetings and update the UI
     */
    private class LoadMeetingsTask extends AsyncTask<Void,Void,Boolean>{
        /**
         * When true the swipe spinner and loading view are shown during the load and hidden after
         * it.
         */
        boolean showProgress;
        boolean fullLoad;
        private int offset;
        private boolean cachedOnly;
        /**
         * True fetches only history meetings for paging; false fetches the schedule too and fills
         * the group adapter.
         */
        private boolean historyOnly;
        /**
         * Scheduled entries plus the synthetic history records entry, left empty when the fetched
         * map is empty.
         */
        List<MCUMeeting> allMeetings;
        List<MCUMeeting> historyMeetings;

        public LoadMeetingsTask(boolean showProgress, boolean fullLoad,
                int pageNum, boolean cachedOnly, boolean historyOnly) {
            this.fullLoad = fullLoad;
            this.offset = pageNum;
            this.showProgress = showProgress;
            // The paging footer is shown as soon as a history-only task is created, before it
            // runs.
            if(historyOnly) listScrollListener.setFooterVisible(true);
            this.cachedOnly = cachedOnly;
            this.historyOnly = historyOnly;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before any work so overlapping loadMeetings() calls are refused with a toast.
            loadingInProgress = true;
            if(showProgress) {
                homeScreen.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(swipeRefresh != null){
                            swipeRefresh.setRefreshing(true);
                        }
                        if(loadingView != null){
                            loadingView.setVisibility(View.VISIBLE);
                        }            
                    }});
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context appContext = AppConfig.getAppContext();
            Map<Integer, List<MCUMeeting>> map = null;
            historyMeetings = new ArrayList<MCUMeeting>();
            allMeetings = new ArrayList<MCUMeeting>();
            HistoryManager historyManager = AppEngine.getInstance().getHistoryManager(); 

            // Load the meetings
            if (!historyOnly) {
                if(cachedOnly) {
                    map = AppEngine.getInstance().getHistoryManager().getIncomingAndOngoing();
                } else {
                    // Non-cached loads go to the server starting at the offset; the item count
                    // given to the paging listener comes from the server total or, for history,
                    // from the total record count.
                    map = AppEngine.getInstance().getHistoryManager().fetchMeetings(fullLoad, offset);
                }
                listScrollListener.setItemCount(historyManager.getServerTotal());
            } else {
                if (cachedOnly) {
                    map = historyManager.getHistoryMeetings();
                } else {
                    map = historyManager.fetchMeetingsByType(fullLoad, offset,
                            MCUMeeting.Status.History.getCode());
                }
                // Stored so onPostExecute can end paging once the loaded count reaches this total.
                historyCount = historyManager.getTotalRecords();
                listScrollListener.setItemCount(historyManager.getTotalRecords());
            }

            // A null map means the load failed, and onPostExecute shows a server error.
            if (map == null) return false;

            // Get a schedule list 
            List<MCUMeeting> schedule = new ArrayList<MCUMeeting>();
            // Status codes are looked up one by one, so a map lacking either key just contributes
            // nothing for that status.
            if (map.containsKey(MCUMeeting.Status.Ongoing.getCode())) {
                schedule.addAll(map.get(MCUMeeting.Status.Ongoing.getCode()));
            }
            if (map.containsKey(MCUMeeting.Status.Incoming.getCode())) {
                schedule.addAll(map.get(MCUMeeting.Status.Incoming.getCode()));
            }
            String sectionTitle = appContext.getString(R.string.meeting_history_records);
            String description = appContext.getString(R.string.meeting_history_records_summary);
            MCUMeeting meetingEntry = new MCUMeeting(sectionTitle, description);
            // A date of Long.MAX_VALUE sorts this entry after every real meeting in
            // setScheduledMeetings, and id "1" is what the click and row code check for.
            meetingEntry.setDate(new Date(Long.MAX_VALUE));
            meetingEntry.setStatus(MCUMeeting.Status.History);
            meetingEntry.setId("1");
            schedule.add(meetingEntry);

            if (map.containsKey(MCUMeeting.Status.History.getCode())) {
                historyMeetings.addAll(map.get(MCUMeeting.Status.History.getCode()));
            }

            synchronized (allMeetings) {
                // An empty map yields no scheduled rows at all, not even the history entry, so the
                // group adapter keeps its previous schedule.
                if (!map.isEmpty()) allMeetings.addAll(schedule);
            }

            return true;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Cleared before the detached check so a later load can still start after the fragment
            // returns.
            loadingInProgress = false;

            //Cancel everything when fragment has detached
            if(!MeetingFragment.this.isAdded()) return;

            // On failure the error is shown only while the host is not paused; when paused no
            // toast is shown, and the code below skips both adapters because success is false.
            if (!success && !homeScreen.isPaused()) {
                Toast.makeText(homeScreen, R.string.string_server_error, Toast.LENGTH_LONG)
                .show();
                if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
                if(loadingView != null) loadingView.setVisibility(View.GONE);
                listScrollListener.finishLoading();
                return;
            }

            // Update the meeting history list
            try {
                if(historyAdapter != null && success && historyMeetings.size() > 0) {
                    synchronized (historyAdapter) {
                        // A nonzero offset means a page was appended; the task ends here, so the
                        // group adapter and progress views below are left alone, e.g. with 25
                        // records total and 25 now loaded, paging ends.
                        if(offset != 0) {
                            historyAdapter.refillMeetings(historyMeetings);
                            expandAllGroups();

                            if(historyCount == historyAdapter.getMeetingCount()) {
                                listScrollListener.endPaging();
                            }
                            listScrollListener.finishLoading();
                            return;
                        } else {
                            // Offset 0 replaces the history list with the fresh first page.
                            historyAdapter.setMeetings(historyMeetings);
                            historyAdapter.notifyDataSetChanged();
                            expandAllGroups();
                        }
                    }
                } else if(historyMeetings.size() <= 0) {
                    // An empty history result leaves nothing more to page through.
                    listScrollListener.endPaging();
                }
                
                //Apply server data to MeetingGroup list UI
                if(!historyOnly && allMeetings.size() > 0 && groupAdapter != null && success) {
                    synchronized (groupAdapter) {
                        //Refresh the group list
                        List<NgnMeetingGroup> groups = MeetingGroupManager.getInstance().getGroups();
                        // The group list is replaced only when the manager has groups, so an empty
                        // result never wipes groups already shown.
                        if (groups.size() > 0) groupAdapter.updateGroups(groups);
                        groupAdapter.setScheduledMeetings(allMeetings);
                        expandAllGroups();
                    }
                }
                
                // If the fragment is still added, the group adapter is put back on the list when
                // scheduled entries exist and the history view is not shown; otherwise the refresh
                // is deferred through refreshPending.
                if (MeetingFragment.this.isAdded()) {
                    homeScreen.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (meetingList != null) {
                                if(!historyOnly) {
                                    if(allMeetings.size() > 0 && !selectMode) {
                                        meetingList.setAdapter(groupAdapter);
                                        expandAllGroups();
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Move the pending refresh to the next cycle here if the fragment is detached
                    refreshPending = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Hide the loading view
            if(showProgress) {
                // Spinner and loading view are hidden and both adapters redrawn only if the list
                // view still exists.
                homeScreen.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if(meetingList != null){
                            if(swipeRefresh != null) swipeRefresh.setRefreshing(false);
                            if(loadingView != null) loadingView.setVisibility(View.GONE);
                            if(groupAdapter != null) groupAdapter.notifyDataSetChanged();
                            if(historyAdapter != null) historyAdapter.notifyDataSetChanged();
                            expandAllGroups();
                        }      
                    }});

                // While history is shown, the host keeps its meeting action bar in history mode
                // after the reload.
                if(selectMode) homeScreen.setMeetingActionBar(true);
            }

            // A first full load with fewer than 10 history meetings ends paging at once.
            if(!historyOnly && offset ==0 && historyMeetings.size() < 10) {
                listScrollListener.endPaging();
            }
            listScrollListener.finishLoading();
        }

    }

    /**
     * Deletes the selected history meetings on the server and then clears them from local history,
     * the adapter and their group chats.
     */
    private class DeleteMeetingsTask extends AsyncTask<Void,Void,Boolean> {
        ProgressDialog progressDialog;
        /**
         * Ids are copied at construction, so later selection changes do not change what is sent to
         * the server.
         */
        List<String> meetingIds = new ArrayList<String>();

            public DeleteMeetingsTask(List<MCUMeeting> meetings) {
                for (MCUMeeting meeting : meetings) {
                    meetingIds.add(meeting.getId());
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Dialog setup failures are only logged and the deletion still runs.
                try {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(AppConfig.getAppContext().getString(R.string.string_buddy_waiting));
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back dismisses the dialog and cancels the task; AsyncTask then calls
                            // onCancelled rather than onPostExecute, so the list is not updated.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                DeleteMeetingsTask.this.cancel(true);
                                return true;
                            }
                            return false;
                        }});
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteMeetingsRemote(params);
            }

            /**
             * Deletes the selected meetings on the server
             * @param params
             * @return whether the deletion succeeded
             */
            protected Boolean deleteMeetingsRemote(Void... params) {
                // Joins ids into one comma-separated string, e.g. ids 12 and 15 build ",12,15" and
                // substring(1) sends "12,15"; the delete button only starts the task when at least
                // one meeting is selected, which substring(1) needs.
                String meetingIdsStr = "";
                for (String id : this.meetingIds) {
                    meetingIdsStr += "," + id;
                }
                return MeetingApi.deleteMeeting(meetingIdsStr.substring(1));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onDeleteResult(success);
            }

            /**
             * Update the ui after the meetings have been deleted
             * @param success
             */
            protected void onDeleteResult(Boolean success) {
                super.onPostExecute(success);

                // On success, each meeting still in the selection is removed from the history
                // manager and the adapter, and its group chat and message history, keyed by the
                // group JID made from the meeting id, are deleted.
                if (success) {
                    for (MCUMeeting meeting : historyAdapter.selectedMeetings) {
                        AppEngine.getInstance().getHistoryManager().removeHistoryMeeting(meeting);
                        historyAdapter.removeMeeting(meeting);
                        String groupJid = ChatUtils.toGroupJid(meeting.getId());
                        AppEngine.getInstance().getHistoryService().deleteGroupChat(groupJid);
                        MessageHistory.getInstance().clearHistory(groupJid);
                    }
                } else {
                    Toast.makeText(homeScreen, getString(R.string.delete_meeting_failed),
                            Toast.LENGTH_SHORT).show();
                }
                
                // The dialog is dismissed after success or failure, then checkbox mode ends and
                // the right icon is updated from the remaining count.
                progressDialog.dismiss();
                resetSelection();
                homeScreen.updateRightIcon(historyAdapter.getMeetingCount() <= 0, selectMode);
            }
        }

    /**
     * Only history and cancelled meetings react; the first selection also turns on the host's
     * selection mode and shows the delete bar.
     */
    private void onMeetingSelected(MCUMeeting meeting, View view) {
        if ((meeting.getStatus() == Status.History) || (meeting.getStatus() == Status.Cancelled)) {
            boolean oldMode = historyAdapter.isSelectMode();
            historyAdapter.toggleMeetingSelection(meeting);

            // Prevent swipe refresh after select mode
            swipeRefresh.setEnabled(!historyAdapter.isSelectMode());
            
            if(oldMode != historyAdapter.isSelectMode()) {
                homeScreen.setSelectionMode(ScreenHome.meetingTab, true);
                deleteLayout.setVisibility(View.VISIBLE);
            }
            if (historyAdapter.isSelectMode()) {
                updateDeleteButton();
                updateSelectAllButton();
                // The tapped row's checkbox is flipped directly so it changes without waiting for
                // a redraw; the view may be null, in which case only the data changes.
                if(view != null) {
                    ((CheckBox) view.findViewById(R.id.meeting_item_checkbox)).toggle();
                }
            } else {
                homeScreen.setSelectionMode(ScreenHome.meetingTab, false);
                deleteLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flips checkbox mode from outside, e.g. the host's action bar; turning it off clears the
     * selection through the adapter.
     */
    public void toggleSelectMode() {
        historyAdapter.toggleSelectMode();
        historyAdapter.notifyDataSetChanged();

        // Prevent swipe refresh after select mode
        swipeRefresh.setEnabled(!historyAdapter.isSelectMode());
        
        if (historyAdapter.isSelectMode()) {
            homeScreen.setSelectionMode(ScreenHome.meetingTab, true);
            deleteLayout.setVisibility(View.VISIBLE);
            updateDeleteButton();
            updateSelectAllButton();
        } else {
            homeScreen.setSelectionMode(ScreenHome.meetingTab, false);
            deleteLayout.setVisibility(View.GONE);
        }
        // Tells the host to show its toggle state only when checkbox mode was just turned on.
        if(historyAdapter.selectMode) {
            homeScreen.setMeetingToggleMode();
        }
    }

    private void updateDeleteButton() {
        // Label shows the count when anything is selected, e.g. "Delete (3)"; with none the button
        // is disabled.
        final int size = historyAdapter.selectedMeetings.size();
        if (size > 0) {
            deleteButton.setText(getString(R.string.string_delete) + " (" + size + ")");
            deleteButton.setEnabled(true);
        } else {
            deleteButton.setText(getString(R.string.string_delete));
            deleteButton.setEnabled(false);
        }
    }

    private void updateSelectAllButton() {
        if (historyAdapter.isSelectMode()) {
            // Equal counts mean every selectable meeting is chosen, so the button offers deselect
            // all; otherwise it offers select all.
            if (historyAdapter.selectedMeetings.size() ==
                    historyAdapter.getSelectableMeetings().size()) {
                selectAllButton.setText(homeScreen.getString(R.string.deselect_all));
            } else {
                selectAllButton.setText(homeScreen.getString(R.string.select_all));
            }
        }
    }

    public boolean isHistorySelecting() {
        return historyAdapter.isSelectMode();
    }

    /**
     * True when the history list holds no meetings at all, not when the selection is empty.
     */
    public boolean hasNoSelection() {
        return (this.historyAdapter.getMeetingCount() <= 0);
    }

    /**
     * Ends checkbox mode in the host and the adapter and hides the delete bar, without leaving the
     * history view.
     */
    public void resetSelection() {
        homeScreen.setSelectionMode(ScreenHome.meetingTab, false);
        historyAdapter.clearSelection();
        deleteLayout.setVisibility(View.GONE);
    }

    @Override
    public void onTabReset() {
    }

    @Override
    public void onTabEvent(String status) {
    }

    /**
     * Return the chairman contact for a meeting
     * @param meeting
     * @return
     */
    private static NgnContact getChairmanContact(MCUMeeting meeting) {
        // Looks first among the meeting's own participants, matching user ids ignoring case, then
        // falls back to the contact service; null when the meeting names no chairman or neither
        // source knows it.
        String chairmanImpi = meeting.getChairmanId();
        if (TextUtils.isEmpty(chairmanImpi)) return null;

        // Search for a contact with the impi
        List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
        for (MCUMeetingParticipant p : participants) {
            if (p.getContact().getUserId().equalsIgnoreCase(chairmanImpi)) {
                return p.getContact();
            }
        }

        //Use the Chairman info from db
        NgnContact creator = AppEngine.getInstance().getContactService().findContact(chairmanImpi);
        if (creator != null) return creator;
        return null;
    }


    /**
     * Return the member names for a group
     * @param group
     * @return
     */
    public static String getMemberNames(NgnMeetingGroup group) {
        // Joins display names with ", ", e.g. members A, B and C give "A, B, C"; an empty member
        // list gives "".
        List<NgnContact> members = group.getListMembers();
        if (members.isEmpty()) return "";

        StringBuilder names = new StringBuilder();
        names.append(members.get(0).getDisplayName());

        for (int i=1, size=members.size(); i < size; i++) {
            NgnContact member = members.get(i);
            names.append(", ");
            names.append(member.getDisplayName());
        }

        return names.toString();
    }

    private String[] getGroupActions(NgnMeetingGroup group, int position) {
        // Always exactly two actions: a pin toggle and delete or leave, in that order.
        String[] actions = new String[2];

        //1."Pin to Top" or "Unpin from Top"
        if (position == 0 && (group.getPriority() == pinnedPriority)) {
            actions[0] = getString(R.string.unpin_on_top);
        } else {
            actions[0] = getString(R.string.pin_on_top);
        }

        //2. If it's the current user is the group owner, show delete group, else,
        //show leave meeting group.
        if (ScreenGroupInfo.isGroupOwner(group)) {
            actions[1] = getString(R.string.delete_meeting_group);
        } else {
            actions[1] = getString(R.string.leave_meeting_group);
        }

        return actions;
    }

    /**
     * Schedule meeting group adapter. The adapter handles pinned meeting groups and meeting events.
     */
    class MeetingGroupAdapter extends
    BaseExpandableListAdapter {
        /**
         * Inflater bound by attach(), needed before rows and headers are drawn.
         */
        private LayoutInflater inflater;
        /**
         * Sorted in place by date in setScheduledMeetings; the adapter keeps the caller's list,
         * not a copy.
         */
        private List<MCUMeeting> scheduledMeetings = new ArrayList<MCUMeeting>();
        /**
         * Pinned group first, if any, then the rest by newest creation time, as arranged by
         * updateGroups.
         */
        private List<NgnMeetingGroup> groups = new ArrayList<NgnMeetingGroup>();

        /**
         * Handler for the join and quick-start button click events. Joins an ongoing
         * meeting or opens the new meeting screen for a group.
         */
        private View.OnClickListener joinClickHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object data = view.getTag();

                if (data instanceof MCUMeeting) {
                    //Check if there's an ongoing call before quick-joining meeting 
                    final MCUMeeting meeting = (MCUMeeting) view.getTag();
                    // Joins only when no call is active; the active-call case is left to
                    // CallManager, and the join is dropped silently without a network.
                    CallManager.callMeetingOrNotify(homeScreen, meeting, new CallManager.CallListener() {
                        @Override
                        public void onNoActiveCall() {
                            if (!NetworkUtils.isNetworkAvailable(getActivity())) return;
                            MCUMeetingTask meetingTask = new MCUMeetingTask(homeScreen);
                            meetingTask.setFinishOnError(false);
                            meetingTask.joinMeeting(meeting);                           
                        }

                        @Override
                        public void onActiveCall(String callDirection, NgnMediaType callType,
                                long callTime) {
                        }});
                } else {
                    //Quick-start a meeting
                    final NgnMeetingGroup group = (NgnMeetingGroup) data;
                    // Quick start builds an immediate meeting whose participants are every group
                    // member except the current user, matched on the user id.
                    MCUMeeting meeting = MCUMeeting.createStartNowMeeting();

                    // Remove self from participants list
                    ArrayList<MCUMeetingParticipant> meetingParticipants = new ArrayList<MCUMeetingParticipant>();
                    List<NgnContact> members = group.getListMembers();
                    String sipId = AppEngine.getInstance().getImpi();
                    for (NgnContact member : members) {
                        if (!sipId.equals(member.getUserId())) {
                            meetingParticipants.add(new MCUMeetingParticipant(member));
                        }
                    }
                    meeting.setParticipantList(new MCUMeetingParticipantList(meetingParticipants));

                    // The create-meeting screen gets the prepared meeting, a start_again flag set
                    // and the group name, and is told not to create a new group.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("meeting", meeting);
                    bundle.putBoolean("start_again", true);
                    bundle.putBoolean("create_group", false);
                    bundle.putString("group_name", group.getName());
                    BaseScreen.startScreen(getActivity(), ScreenMCUCreateNewMeeting_ChinaMobile.class,
                            bundle);
                }
            }};

            @Override
            public Object getGroup(int groupPosition) {
                return getSectionTitle(groupPosition);
            }

            /**
             * Default constructor
             */
            public MeetingGroupAdapter() {
            }

            /**
             * Attach to the parent activity.
             * @param parent
             */
            public void attach(Activity parent) {
                this.inflater = parent.getLayoutInflater();
            }

            /**
             * Update the full list of meeting groups
             * @param newGroups
             */
            public synchronized void updateGroups(List<NgnMeetingGroup> newGroups) {
                //The previous pinned top group's id
                String oldTopId = (this.groups.size() > 0 &&
                        this.groups.get(0).getPriority() == pinnedPriority) ?
                                this.groups.get(0).getId() : null;

                        // Cleared before being refilled; the method is synchronized on the
                        // adapter, the lock used by the synchronized blocks in LoadMeetingsTask
                        // and by expandAllGroups.
                        this.groups.clear();

                        // Updated group list
                        if (newGroups.size() > 1) {
                            List<NgnMeetingGroup> pinnedGroupList = new ArrayList<NgnMeetingGroup>();
                            // Sorting a copy leaves the caller's list order unchanged, though the
                            // group objects are shared and the matching one has its priority set.
                            pinnedGroupList.addAll(newGroups);

                            for (int i = 0; i < pinnedGroupList.size(); i++) {
                                //Set the new top value for oldTopId
                                NgnMeetingGroup updatedGroup = pinnedGroupList.get(i);
                                if (oldTopId != null && updatedGroup.getId().equals(oldTopId)) {
                                    updatedGroup.setPriority(pinnedPriority);
                                    break;
                                }
                            }

                            // Sort the groups by priority
                            Collections.sort(pinnedGroupList, new Comparator<NgnMeetingGroup>() {
                                @Override
                                public int compare(NgnMeetingGroup lhs, NgnMeetingGroup rhs) {
                                    return comparePriority(lhs, rhs);
                                }

                                public int comparePriority(NgnMeetingGroup lhs, NgnMeetingGroup rhs) {
                                    return PinyinUtils.compareLong(rhs.getPriority(), lhs.getPriority());
                                }
                            });

                            // First item is the top group
                            if (pinnedGroupList.get(0).getPriority() == pinnedPriority) {
                                NgnMeetingGroup pinnedGroup = pinnedGroupList.remove(0);
                                groups.add(pinnedGroup);
                            }

                            // Sort the remaining groups
                            Collections.sort(pinnedGroupList, new Comparator<NgnMeetingGroup>() {
                                @Override
                                public int compare(NgnMeetingGroup lhs, NgnMeetingGroup rhs) {
                                    return compareCreated(lhs, rhs);
                                }

                                // Sort by last created time
                                public int compareCreated(NgnMeetingGroup lhs, NgnMeetingGroup rhs) {
                                    int val = PinyinUtils.compareLong(rhs.getCreatedTime(), lhs.getCreatedTime());
                                    if (val == 0) {
                                        if(rhs.getName() != null ) {
                                            val = rhs.getName().compareToIgnoreCase(lhs.getName());
                                        }
                                    }
                                    return val;
                                }
                            });
                            this.groups.addAll(pinnedGroupList);
                        } else {
                            // With zero or one group there is nothing to order, so the list is
                            // taken as given and no pinned priority is restored.
                            this.groups.addAll(newGroups);
                        }

                        notifyDataSetChanged();
            }

            /**
             * Sets the pin state
             * @param group
             * @param pinned
             */
            public void setGroupPinned(NgnMeetingGroup group,
                    boolean pinned) {
                // Get last pinned group list
                List<NgnMeetingGroup> oldPinnedList = new LinkedList<NgnMeetingGroup>();
                for (NgnMeetingGroup ngnMeetingGroup : groups) {
                    // Any positive priority counts as previously pinned, not only the pinned
                    // value.
                    if (ngnMeetingGroup.getPriority() > 0) {
                        oldPinnedList.add(ngnMeetingGroup);
                    }
                }

                // Adjust the pins
                if (pinned) {
                    group.setPriority(pinnedPriority);
                    groups.remove(group);
                    groups.add(0, group);
                } else {
                    group.setPriority(0);
                    groups.remove(group);
                    groups.add(group);
                }

                MeetingGroupHelper.sendPriorityUpdates(pinned, group, oldPinnedList);

                // Set priority to 0 after putting it on top.
                for(NgnMeetingGroup pinnedGroup : oldPinnedList) {
                    pinnedGroup.setPriority(0);
                }

                AppEngine.getInstance().getHistoryService().saveGroups(groups);
            }

            /**
             * Update the full list of scheduled meetings
             * @param meetings
             */
            public void setScheduledMeetings(List<MCUMeeting> meetings) {
                // The sentinel history entry, dated Long.MAX_VALUE, always sorts last; real
                // meetings are ordered from the earliest date.
                this.scheduledMeetings = meetings;
                // Sort the scheduled meetings by time
                Collections.sort(this.scheduledMeetings, new Comparator<MCUMeeting>() {
                    @Override
                    public int compare(MCUMeeting lhs, MCUMeeting rhs) {
                        return compareDates(lhs, rhs);
                    }

                    public int compareDates(MCUMeeting lhs, MCUMeeting rhs) {
                        return lhs.getDate().compareTo(rhs.getDate());
                    }
                });

                notifyDataSetChanged();
            }

            /*
             *  (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#getChild(int, int)
             */
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                // The join button is the only child item that's always displayed when
                // 'show join entry' is set.
                if (showJoinEntry) {
                    // Section mapping with the join entry: 0 is the join row, 1 is scheduled
                    // meetings when there are any, and otherwise the section is groups; e.g. no
                    // scheduled meetings makes section 1 the groups.
                    if (groupPosition == 0) {
                        return null;
                    } else if (groupPosition == 1 && !scheduledMeetings.isEmpty()) {
                        return scheduledMeetings.get(childPosition);
                    } else {
                        return groups.get(childPosition);
                    }
                }
                // Handle regular meetings/groups
                if (groupPosition == 0 && !scheduledMeetings.isEmpty()) {
                    return scheduledMeetings.get(childPosition);
                }
                return groups.get(childPosition);
            }

            /*
             *  (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#getChildId(int, int)
             */
            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getChildView(final int groupPosition, final int childPosition,
                    boolean isLastChild, View convertView, ViewGroup parent) {
                final TextView nameView, timeView, creatorView;
                final ImageView statusIcon, redDot;
                final Button joinButton;
                final CheckBox checkBox;
                View bottomRowLayout;

                // Inflate layout if needed
                ViewHolder holder;
                // Rows are recycled across all three row kinds, so each branch below resets
                // visibility, layout rules and join button state itself.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.view_mcu_meeting_room_item,
                            parent, false);
                    holder = new ViewHolder();
                    
                    statusIcon = (ImageView) convertView.findViewById(R.id.status);
                    holder.statusIcon = statusIcon;
                    redDot = (ImageView) convertView.findViewById(R.id.meeting_red_dot);
                    holder.redDot = redDot;
                    nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.nameView = nameView;
                    timeView = (TextView) convertView.findViewById(R.id.time);
                    holder.timeView = timeView;
                    joinButton = (Button) convertView.findViewById(R.id.meeting_item_join_btn);
                    holder.joinButton = joinButton;
                    checkBox = (CheckBox) convertView.findViewById(R.id.meeting_item_checkbox);
                    holder.checkBox = checkBox;
                    creatorView = (TextView) convertView.findViewById(R.id.creator);
                    holder.creatorView = creatorView;
                    bottomRowLayout = convertView.findViewById(R.id.bottom_row);
                    holder.bottomRow = bottomRowLayout;
                    
                    // The checkbox is not used in this list
                    checkBox.setVisibility(View.GONE);

                    // Set the default colors for the join button
                    ColorStateList colors = new ColorStateList(
                            new int[][] {new int[] { android.R.attr.state_pressed }, new int[] {}},
                            new int[] { getResources().getColor(android.R.color.white),
                                    getResources().getColor(R.color.app_main_color) });
                    joinButton.setTextColor(colors);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                    statusIcon = holder.statusIcon;
                    redDot = holder.redDot;
                    nameView = holder.nameView;
                    timeView = holder.timeView;
                    joinButton = holder.joinButton;
                    checkBox = holder.checkBox;
                    creatorView = holder.creatorView;
                }

                // Render layout
                Object entry = getChild(groupPosition, childPosition);
                // The join row centres its label vertically and hides every other view; the
                // meeting and group branches undo this layout rule when the row is reused.
                if (showJoinEntry && groupPosition == 0) {
                    // Render an item that asks the use to join a meeting by ID
                    statusIcon.setImageResource(R.drawable.meeting_state_ongoing);
                    nameView.setText(R.string.join_with_meeting_id);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView
                            .getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.ALIGN_TOP, 0);
                    holder.nameView.setLayoutParams(params);
                    checkBox.setVisibility(View.GONE);
                    redDot.setVisibility(View.GONE);
                    creatorView.setVisibility(View.GONE);
                    timeView.setVisibility(View.GONE);
                    joinButton.setVisibility(View.GONE);
                } else if (entry instanceof MCUMeeting) {
                    // Render an item that describes a scheduled meeting
                    creatorView.setVisibility(View.VISIBLE);

                    MCUMeeting meeting = (MCUMeeting) entry;

                    // is a Meeting History Record
                    boolean isMeetingHistory = meeting.getId().equals("1");
                    if(isMeetingHistory) {
                        statusIcon.setImageResource(R.drawable.ic_meeting_history);
                    } else {
                        statusIcon.setImageResource(R.drawable.meeting_state_ended);
                    }

                    String title = meeting.getAudioOnly() ? getString(R.string.audio_meeting) + " "
                            + meeting.getTitle() : meeting.getTitle();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView
                                    .getLayoutParams();
                            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                            params.addRule(RelativeLayout.ALIGN_TOP, statusIcon.getId());
                            holder.nameView.setLayoutParams(params);
                            nameView.setText(title);

                            if(!isMeetingHistory) {
                                NgnContact meetingCreator = getChairmanContact(meeting);
                                if (meetingCreator != null) {
                                    creatorView.setText(meetingCreator.getDisplayName());
                                } else {
                                    creatorView.setText(R.string.unknown);
                                }

                                // Set the chairman icon
                                creatorView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chairman,
                                        0, 0, 0);
                            } else {
                                creatorView.setText(meeting.getDescription());
                                creatorView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        null, null);
                                // Hide time view for meeting history records
                                timeView.setVisibility(View.GONE);
                            }

                    // Display a join button "Join" if the meeting can be joined
                    if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
                        joinButton.setVisibility(View.VISIBLE);
                        joinButton.setBackgroundResource(R.drawable.bg_app_button_border);
                        joinButton.setText(R.string.text_join);
                        joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        joinButton.setClickable(true);
                        joinButton.setTag(meeting);
                        joinButton.setOnClickListener(joinClickHandler);
                        timeView.setVisibility(View.GONE);
                    } else {
                        // Other meetings place the creator left of the time and pin the time to
                        // the right edge, the time text coming from describeDate.
                        RelativeLayout.LayoutParams creatorParams = (RelativeLayout.LayoutParams) holder.creatorView
                                .getLayoutParams();
                        creatorParams.addRule(RelativeLayout.LEFT_OF, R.id.time);
                        holder.creatorView.setLayoutParams(creatorParams);

                        params = (RelativeLayout.LayoutParams) holder.timeView
                                .getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        holder.timeView.setLayoutParams(params);

                        joinButton.setVisibility(View.GONE);
                        if(!isMeetingHistory) {
                            timeView.setVisibility(View.VISIBLE);
                            timeView.setText(DateTimeUtils.describeDate(meeting.getDate()));
                        } else {
                            // Hide time view for meeting history records
                            timeView.setVisibility(View.GONE);
                        }
                    }

                    // Show the red dot for current meeting if it's about to start soon.
                    long limit = DateTimeUtils.minutesUntil(meeting.getDate());
                    // The red dot marks incoming meetings starting within 15 minutes, e.g. 10
                    // minutes away shows it and 20 does not; a result of zero or less also hides
                    // it.
                    if (limit > 0 && limit <= 15 &&
                            meeting.getStatus() == MCUMeeting.Status.Incoming) {
                        redDot.setVisibility(View.VISIBLE);
                    } else if(isMeetingHistory) {
                        redDot.setVisibility(View.GONE);
                        // The history entry reuses the join button as a non-clickable arrow with
                        // no background or text.
                        joinButton.setVisibility(View.VISIBLE);
                        joinButton.setClickable(false);
                        joinButton.setBackgroundDrawable(null);
                        joinButton.setText("");
                        joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.selectable_indicator, 0);
                    } else {
                        redDot.setVisibility(View.GONE);
                    }

                    // Disable item highlighting
                    convertView.setBackgroundColor(Color.rgb(255, 255, 255));
                } else if (entry instanceof NgnMeetingGroup) {
                    // Render an item that describes a meeting group
                    final NgnMeetingGroup meetingGroup = (NgnMeetingGroup) entry;

                    nameView.setText(meetingGroup.getName());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView
                            .getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    params.addRule(RelativeLayout.ALIGN_TOP, statusIcon.getId());
                    holder.nameView.setLayoutParams(params);

                    creatorView.setVisibility(View.VISIBLE);
                    // Group rows show member names where meetings show the chairman, and never
                    // show a chairman icon.
                    creatorView.setText(getMemberNames(meetingGroup));

                    // Don't show the chairman icon
                    creatorView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    // Hide the time label for groups
                    timeView.setVisibility(View.GONE);
                    statusIcon.setImageResource(R.drawable.meeting_state_upcoming);

                    // Display a join button "Start"
                    joinButton.setVisibility(View.VISIBLE);
                    joinButton.setText(R.string.group_quick_start_meeting);
                    joinButton.setBackgroundResource(R.drawable.bg_app_button_border);
                    joinButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    joinButton.setClickable(true);
                    joinButton.setTag(meetingGroup);
                    joinButton.setOnClickListener(joinClickHandler);

                    // Only highlight a pinned item for the first item in the pinned section.
                    if (childPosition == 0 && (meetingGroup.getPriority() == pinnedPriority)) {
                        convertView.setBackgroundColor(Color.rgb(244, 244, 244));
                    } else {
                        convertView.setBackgroundColor(Color.rgb(255, 255, 255));
                    }
                    // The red dot is shown when the group's status equals "created_nok".
                    redDot.setVisibility(meetingGroup.getStatus().equals("created_nok") ? View.VISIBLE : View.GONE);
                }

                // The last row of each section hides its separator, the same rule as the history
                // adapter.
                holder.bottomRow.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ?
                        View.INVISIBLE : View.VISIBLE);

                return convertView;
            }

            /*
             *  (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#getChildrenCount(int)
             */
            @Override
            public int getChildrenCount(int groupPosition) {
                // The join button is the only child item that's always displayed when
                // 'show join entry' is set.
                if (showJoinEntry) {
                    // The join section always holds exactly one row; other indexes follow the same
                    // mapping as getChild.
                    if (groupPosition == 0) {
                        return 1;
                    } else if (groupPosition == 1 && !scheduledMeetings.isEmpty()) {
                        return scheduledMeetings.size();
                    } else {
                        return groups.size();
                    }
                }

                // Handle regular meetings/groups
                if (groupPosition == 0 && !scheduledMeetings.isEmpty()) {
                    return scheduledMeetings.size();
                }
                return groups.size();
            }

            /*
             *  (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
             */
            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            public String getSectionTitle(int groupPosition) {
                // Titles follow the same section mapping as getChild and getChildrenCount, so all
                // three must change together.
                if(showJoinEntry) {
                    // The join button has a static title
                    if (groupPosition == 0) {
                        return getString(R.string.join_existing_meeting);
                    } else if (groupPosition == 1 && !scheduledMeetings.isEmpty()) {
                        // Schedule meetings, show the title if we have such items.
                        return getString(R.string.meeting_schedule);
                    } else {
                        return getString(R.string.my_meeting_groups);
                    }
                }

                if (groupPosition == 0 && !scheduledMeetings.isEmpty()) {
                    // Schedule meetings, show the title if we have such items.
                    return getString(R.string.meeting_schedule);
                } else {
                    return getString(R.string.my_meeting_groups);
                }
            }

            /*
             * (non-Javadoc)
             * @see android.widget.ExpandableListAdapter#getGroupCount()
             */
            @Override
            public int getGroupCount() {
                // One section each for scheduled meetings, groups and the join entry
                return (scheduledMeetings.isEmpty() ? 0 : 1) + (groups.isEmpty() ? 0 : 1) +
                        ((showJoinEntry) ? 1 : 0);
            }


            /**
             * Section view
             */
            @SuppressLint("InflateParams")
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                    View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.view_list_header_selector, parent, false);
                }
                String sectionTitle = getSectionTitle(groupPosition);

                final TextView titleView = (TextView) convertView
                        .findViewById(R.id.view_list_header_title);
                titleView.setText(sectionTitle);
                return convertView;
            }

            /*
             * (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#hasStableIds()
             */
            @Override
            public boolean hasStableIds() {
                return false;
            }

            /*
             * (non-Javadoc)
             * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
             */
            @Override
            public boolean isChildSelectable(int arg0, int arg1) {
                return true;
            }
    }

    /**
     * Cached row views shared by both adapters; the history adapter fills only name, time,
     * creator, checkbox and bottom row, leaving the icons and join button null.
     */
    private static class ViewHolder {
        ImageView statusIcon;
        ImageView redDot;
        TextView nameView;
        TextView timeView;
        TextView creatorView;
        Button joinButton;
        CheckBox checkBox;
        public View bottomRow;
    }
}
