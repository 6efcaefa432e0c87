/*
 * Hosts the five tab fragments in a ViewPager and shares one title bar and one selection bar among
 * them. The fragments drive the bars through the public setters here, and tab changes, the back
 * key and the bar buttons call back into the fragment stored in tabs for that position. Launch
 * extras are run once by handleAction from both onCreate and onNewIntent. A registration broadcast
 * reporting a replaced registration forces the logout dialog. Logout stops messaging, the native
 * service and the core, then returns to sign-in.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.push.PushHelper;
import com.pelnerio.norlevan.screen.contacts.ContactFragment;
import com.pelnerio.norlevan.screen.contacts.HistoryTabFragment;
import com.pelnerio.norlevan.screen.contacts.MeetingFragment;
import com.pelnerio.norlevan.screen.contacts.MoreFragment;
import com.pelnerio.norlevan.screen.contacts.MoreTabFragment;
import com.pelnerio.norlevan.screen.contacts.SelectionPage;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.IdentityUtils;

import java.util.List;

/**
 * Main screen after sign-in: a pager with the messages, contacts, meetings, call history and
 * more tabs, a title bar (back, search, clear-history and right icons) and a selection bar. It
 * also runs the "action" extras that Main, Splash and SignIn pass on.
 */
public class ScreenHome extends FragmentBaseScreen {
	private static final String TAG = ScreenHome.class.getCanonicalName();

	/**
	 * True between onResume and onPause. NativeService leaves a replaced registration to this
	 * screen while it is set.
	 */
	public static boolean isActive;

	/**
	 * Tab positions; the contacts tab is the literal 1 in ContactFragment.
	 */
	public static int messageTab = 0;
	public static int meetingTab = 2;
	/**
	 * These positions must match getItem's order and TAB_TITLES/TAB_IDS: page 1 is
	 * ContactFragment, page 3 is HistoryTabFragment.
	 */
	private static final int contactTab = 1;
	private static final int historyTab = 3;

	/**
	 * TAB_TITLES and TAB_IDS are parallel, entry i being the title and bar view of page i;
	 * TAB_IDS.length also sets the page count.
	 */
	private static final int[] TAB_TITLES = { R.string.home_tab_messages, R.string.home_tab_contacts,
			R.string.home_tab_meetings, R.string.home_tab_history, R.string.home_tab_more };
	private static final int[] TAB_IDS = { R.id.home_tab_messages, R.id.home_tab_contacts,
			R.id.home_tab_meetings, R.id.home_tab_history, R.id.home_tab_more };

	/**
	 * Indexed by pager position and filled as the pager instantiates each page, so a slot is null
	 * until then. Every page must be a MoreTabFragment, because instantiateItem casts to it.
	 */
	private final MoreTabFragment[] tabs = new MoreTabFragment[TAB_IDS.length];
	private ViewPager pager;
	private View tabBar;
	private View selectionBar;
	private TextView titleView;
	private TextView selectionCountView;
	private EditText searchEdit;
	private View backButton;
	private View searchButton;
	private View callLogButton;
	private ImageView rightIcon;
	private View deleteButton;

	/**
	 * -1 means no tab is selecting; otherwise it is the position whose counts the selection bar
	 * shows.
	 */
	private int selectingTab = -1;
	private boolean meetingActionBar;
	/**
	 * Kept so updateTitleBar can reapply the call-log icon each time the history tab is entered.
	 */
	private boolean callLogVisible;
	private boolean paused;
	private final Handler handler = new Handler();
	private BroadcastReceiver registrationReceiver;

	/**
	 * Posted by setTabsClickableDelayed and removed in onDestroy so it never runs after the
	 * activity is gone.
	 */
	private final Runnable enableTabs = new Runnable() {
		@Override
		public void run() {
			setTabsClickable(true);
		}
	};

	public ScreenHome() {
		super(BaseScreen.SCREEN_TYPE.HOME_T, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_home);

		pager = (ViewPager) findViewById(R.id.home_pager);
		tabBar = findViewById(R.id.home_tabs);
		selectionBar = findViewById(R.id.home_selection_bar);
		titleView = (TextView) findViewById(R.id.home_title);
		selectionCountView = (TextView) findViewById(R.id.home_selection_count);
		searchEdit = (EditText) findViewById(R.id.home_search);
		backButton = findViewById(R.id.home_back);
		searchButton = findViewById(R.id.home_search_button);
		callLogButton = findViewById(R.id.home_call_log);
		rightIcon = (ImageView) findViewById(R.id.home_right_icon);
		deleteButton = findViewById(R.id.home_selection_delete);

		// A limit equal to the page count keeps every page alive once created, so its tabs entry
		// and list state survive tab switches.
		pager.setOffscreenPageLimit(TAB_IDS.length);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0: return new SelectionPage();
				case 1: return new ContactFragment();
				case 2: return new MeetingFragment();
				case 3: return new HistoryTabFragment();
				default: return new MoreFragment();
				}
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A recreated activity gets the fragments the manager restored, not getItem's.
				tabs[position] = (MoreTabFragment) super.instantiateItem(container, position);
				return tabs[position];
			}

			@Override
			public int getCount() {
				return TAB_IDS.length;
			}
		});
		// The search is cleared before the new tab resets, so a filter typed on one tab does not
		// carry over.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				hideSearch();
				if (tabs[position] != null) {
					tabs[position].onTabReset();
				}
				updateTitleBar();
			}
		});

		// A tab click only moves the pager; highlighting and the title follow from onPageSelected
		// through updateTitleBar.
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int position = i;
			TextView tab = (TextView) findViewById(TAB_IDS[i]);
			tab.setText(TAB_TITLES[i]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSearchVisible()) {
					hideSearch();
				} else {
					searchEdit.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.GONE);
					searchEdit.requestFocus();
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Only the current tab is filtered; an empty field passes null, so typing "an" sends
			// "an" and deleting it all sends null.
			@Override
			public void afterTextChanged(Editable s) {
				MoreTabFragment tab = tabs[pager.getCurrentItem()];
				if (tab != null) {
					tab.onTabEvent(s.length() == 0 ? null : s.toString());
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		callLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HistoryTabFragment) tabs[historyTab]).confirmClear();
			}
		});
		rightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MeetingFragment) tabs[meetingTab]).toggleSelectMode();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// deleteSelected also ends the selection mode.
				((SelectionPage) tabs[messageTab]).deleteSelected();
			}
		});
		findViewById(R.id.home_selection_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSelection();
			}
		});

		// Only REGISTRATION_REPLACED is acted on; other registration events are ignored here.
		registrationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args != null && args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_REPLACED) {
					confirmLogout(true);
				}
			}
		};
		UiHelper.registerAppReceiver(this, registrationReceiver, new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));

		updateTitleBar();
		// Run last, after all views and receivers exist, because an action may open other screens
		// or dialogs.
		handleAction(getIntent().getExtras());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent becomes the current one, so the removeExtra in handleAction clears this
		// intent's action.
		setIntent(intent);
		handleAction(intent.getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		paused = true;
	}

	@Override
	protected void onDestroy() {
		// A pending re-enable is dropped first; the receiver is then unregistered to pair with
		// onCreate.
		handler.removeCallbacks(enableTabs);
		unregisterReceiver(registrationReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123: ScreenUserChangePassword, started by the More tab through this activity. A changed
		// password signs the account out, so the new one is used at the next sign-in.
		if (requestCode == 123 && resultCode == RESULT_OK) {
			logout();
		}
	}

	@Override
	public void onBackPressed() {
		// Back undoes the innermost state first: selection, then search, then meeting history,
		// then an opened contact group.
		if (selectingTab >= 0) {
			exitSelection();
		} else if (isSearchVisible()) {
			hideSearch();
		} else if (meetingActionBar && pager.getCurrentItem() == meetingTab) {
			((MeetingFragment) tabs[meetingTab]).exitSelectMode();
			setMeetingActionBar(false);
		} else if (pager.getCurrentItem() == contactTab && !((ContactFragment) tabs[contactTab]).isAdapterEmpty()) {
			((ContactFragment) tabs[contactTab]).restoreSelection();
			updateBackButtonVisibility();
		} else {
			// The task is sent to the background rather than finished, so the home screen stays
			// alive.
			moveTaskToBack(true);
		}
	}

	/**
	 * Runs the "action" extra: 2 opens a call session, 4 a chat, 8/9 a meeting, 17/18 a
	 * third-party or guest command. The other codes only bring this screen up.
	 */
	private void handleAction(Bundle extras) {
		if (extras == null) {
			return;
		}
		// A missing action reads as 0 and falls to the default branch.
		int action = extras.getInt("action", 0);
		switch (action) {
		case 2:
			CallManager.openSession(this, extras.getLong("session-id", 0));
			break;
		case 4:
			if (!TextUtils.isEmpty(extras.getString("remote_party"))) {
				ScreenChat.startChat(this, extras.getString("remote_party"));
			}
			break;
		case 8:
		case 9: {
			// Action 8 reads the id from "mcc_id" and 9 from "meetingId"; a meeting already in the
			// history is shown directly, and any other one is fetched by id.
			String meetingId = extras.getString(action == 8 ? "mcc_id" : "meetingId");
			if (TextUtils.isEmpty(meetingId)) {
				break;
			}
			MCUMeeting meeting = getCore().getHistoryManager().findMeetingById(meetingId);
			if (meeting != null) {
				PushHelper.showMeetingInfo(meeting, extras.getBoolean("ringtone", false));
			} else {
				PushHelper.fetchMeetingInfo(meetingId, 0, extras.getBoolean("ringtone", false));
			}
			break;
		}
		case 17:
		case 18:
			handleCommand(extras);
			break;
		default:
			break;
		}
		// An action is run once, also when the activity is recreated with this intent.
		getIntent().removeExtra("action");
	}

	/**
	 * An unknown command, or "call" or "send" without a user id, does nothing.
	 */
	private void handleCommand(Bundle extras) {
		String command = extras.getString("command");
		String userId = extras.getString("user_id");
		if ("join".equals(command)) {
			MCUMeeting meeting = (MCUMeeting) extras.getSerializable("meeting");
			if (meeting == null) {
				return;
			}
			// Only an ongoing meeting is joined; History gives the closed toast and any other
			// status the not-started toast.
			if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
				MCUMeetingTask task = new MCUMeetingTask(this);
				task.setFinishOnError(false);
				task.joinMeeting(meeting);
			} else {
				Toast.makeText(this, meeting.getStatus() == MCUMeeting.Status.History ? R.string.meeting_closed
						: R.string.meeting_not_started, Toast.LENGTH_SHORT).show();
			}
		} else if ("call".equals(command) && !TextUtils.isEmpty(userId)) {
			// Any call_type other than "audio", including none, places an audio-video call.
			NgnMediaType type = "audio".equals(extras.getString("call_type")) ? NgnMediaType.Audio : NgnMediaType.AudioVideo;
			CallManager.makeCall(this, IdentityUtils.normalizeNumber(userId), type);
		} else if ("send".equals(command) && !TextUtils.isEmpty(userId)) {
			Intent intent = new Intent(this, ScreenChat.class);
			intent.putExtra("chat.partnerid", userId);
			intent.putExtra("chat.sharemessage", extras.getString("content"));
			startActivity(intent);
		} else if ("create".equals(command)) {
			startActivity(new Intent(this, ScreenMCUCreateNewMeeting_ChinaMobile.class));
		}
	}

	/**
	 * Signs the account out. With replaced true the account signed in elsewhere and the user is
	 * only told; otherwise the user confirms first.
	 */
	public void confirmLogout(boolean replaced) {
		// No dialog is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		// A replaced registration gives a non-cancelable dialog with only OK, so the user cannot
		// stay signed in.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.notice)
				.setCancelable(!replaced)
				.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						logout();
					}
				});
		if (replaced) {
			builder.setMessage(R.string.string_login_replaced);
		} else {
			builder.setMessage(R.string.home_confirm_logout).setNegativeButton(R.string.string_cancel, null);
		}
		dialog = builder.show();
	}

	private void logout() {
		IMService.startLogout(this);
		NativeService.stopNow(this);
		getCore().logout();
		// Sign-in is started before finish, so the home screen leaves the back stack and back from
		// sign-in cannot return to it.
		startActivity(new Intent(this, ScreenSignIn.class));
		finish();
	}

	/**
	 * While selecting, the selection bar takes the tab bar's place; the count starts blank until
	 * updateSelectionCount sets it.
	 */
	public void setSelectionMode(int tab, boolean selecting) {
		selectingTab = selecting ? tab : -1;
		selectionBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
		tabBar.setVisibility(selecting ? View.GONE : View.VISIBLE);
		// Messages are deleted from this bar; the other tabs have their own buttons.
		deleteButton.setVisibility(tab == messageTab ? View.VISIBLE : View.GONE);
		if (selecting) {
			selectionCountView.setText("");
		}
	}

	public void updateSelectionCount(int tab, int count) {
		// A count from a tab that is not the selecting one is ignored.
		if (tab == selectingTab) {
			selectionCountView.setText(getString(R.string.home_selected_count, count));
		}
	}

	private void exitSelection() {
		// The tab is saved before setSelectionMode resets selectingTab to -1; with -1 no branch
		// matches and only the bars are reset.
		int tab = selectingTab;
		setSelectionMode(tab, false);
		if (tab == messageTab) {
			((SelectionPage) tabs[messageTab]).clearSelection();
		} else if (tab == contactTab) {
			((ContactFragment) tabs[contactTab]).exitSelectionMode();
		} else if (tab == meetingTab) {
			((MeetingFragment) tabs[meetingTab]).resetSelection();
		}
	}

	/**
	 * While a list is touched the tabs stop reacting; they come back shortly after the touch ends.
	 */
	public void setTabsClickableDelayed(boolean clickable) {
		// Any pending re-enable is cancelled first, so a new touch within 300 ms keeps the tabs
		// disabled until 300 ms after that touch ends.
		handler.removeCallbacks(enableTabs);
		if (clickable) {
			handler.postDelayed(enableTabs, 300);
		} else {
			setTabsClickable(false);
		}
	}

	private void setTabsClickable(boolean clickable) {
		for (int id : TAB_IDS) {
			findViewById(id).setClickable(clickable);
		}
	}

	public String getSearchText() {
		return searchEdit.getText().toString();
	}

	public boolean isSearchVisible() {
		return searchEdit.getVisibility() == View.VISIBLE;
	}

	private void hideSearch() {
		if (isSearchVisible()) {
			// Clearing the text fires afterTextChanged, which sends null to the current tab before
			// the field is hidden.
			searchEdit.setText("");
			searchEdit.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
		}
	}

	public List<NgnContact> getSelectableContacts() {
		return ContactGroupManager.getAllContacts();
	}

	public void setCallLogIconVisible(boolean visible) {
		callLogVisible = visible;
		// The icon shows only when requested and on the history tab; the flag is kept for later
		// tab switches.
		callLogButton.setVisibility(visible && pager.getCurrentItem() == historyTab ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the opened contact group as the title, or the tab's name for the top level.
	 */
	public void setTitleContact(NgnContact contact) {
		// A null contact means the top level, so the current tab's title is shown.
		titleView.setText(contact == null ? getString(TAB_TITLES[pager.getCurrentItem()]) : contact.getDisplayName());
	}

	public void updateBackButtonVisibility() {
		// These two cases mirror the onBackPressed branches that back handles itself, so the
		// button shows only when back has something to undo.
		boolean groupOpen = pager.getCurrentItem() == contactTab && tabs[contactTab] != null
				&& !((ContactFragment) tabs[contactTab]).isAdapterEmpty();
		boolean meetingHistory = pager.getCurrentItem() == meetingTab && meetingActionBar;
		backButton.setVisibility(groupOpen || meetingHistory ? View.VISIBLE : View.GONE);
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * True while the meetings tab shows its history list: back returns to the groups, and the
	 * right icon switches the history's select mode.
	 */
	public void setMeetingActionBar(boolean show) {
		meetingActionBar = show;
		titleView.setText(show ? getString(R.string.meeting_history_records) : getString(TAB_TITLES[pager.getCurrentItem()]));
		// Each switch resets the icon to edit, so a previous done state never carries over.
		rightIcon.setImageResource(R.drawable.actionbar_edit);
		rightIcon.setVisibility(show ? View.VISIBLE : View.GONE);
		updateBackButtonVisibility();
	}

	public void setMeetingToggleMode() {
		rightIcon.setImageResource(R.drawable.actionbar_done);
	}

	/**
	 * Hides the right icon when the history is empty; otherwise shows edit, or done while
	 * selecting.
	 */
	public void updateRightIcon(boolean empty, boolean selectMode) {
		// For example, with the history bar shown, a non-empty list and selectMode true while the
		// fragment is selecting, the icon is visible as done; an empty list hides it.
		rightIcon.setVisibility(meetingActionBar && !empty ? View.VISIBLE : View.GONE);
		rightIcon.setImageResource(selectMode && ((MeetingFragment) tabs[meetingTab]).isHistorySelecting()
				? R.drawable.actionbar_done : R.drawable.actionbar_edit);
	}

	/**
	 * Run at start and on every page change: it restores the title, right icon, call-log icon and
	 * back button for the current position, and marks only that tab as selected.
	 */
	private void updateTitleBar() {
		int position = pager.getCurrentItem();
		titleView.setText(meetingActionBar && position == meetingTab ? getString(R.string.meeting_history_records)
				: getString(TAB_TITLES[position]));
		rightIcon.setVisibility(meetingActionBar && position == meetingTab ? View.VISIBLE : View.GONE);
		callLogButton.setVisibility(callLogVisible && position == historyTab ? View.VISIBLE : View.GONE);
		updateBackButtonVisibility();
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == position);
		}
	}
}
