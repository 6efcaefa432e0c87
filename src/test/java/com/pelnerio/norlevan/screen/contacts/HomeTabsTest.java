/*
 * Exercises the home screen's four tabs end to end: each test signs in through TestApp, switches
 * to a tab, finds its fragment and drives its lists as touches would, polling with
 * TestApp.waitUntil and runFor until asynchronous loads land. Static helpers flatten each list
 * into one string (rows, historyRows, messageRows, meetingRows), so a single assertion covers
 * order, grouping and badges at once. Data is seeded through the app's own services (the history
 * service, MessageHistory, MeetingApi) or a fake contacts provider, either before a tab opens or
 * while it shows. Each test depends on the reset in freshProcess, because singleton state would
 * otherwise carry over between tests.
 */
package com.pelnerio.norlevan.screen.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.contacts.ContactLoader;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.McuUtils;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.screen.ScreenAbout;
import com.pelnerio.norlevan.screen.ScreenAddContact;
import com.pelnerio.norlevan.screen.ScreenDetailContact;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenJoinMeetingById;
import com.pelnerio.norlevan.screen.ScreenMCUMeetingDetails;
import com.pelnerio.norlevan.screen.ScreenSetting;
import com.pelnerio.norlevan.screen.ScreenSignIn;
import com.pelnerio.norlevan.screen.ScreenUserManager;
import com.pelnerio.norlevan.screen.ScreenDetailHistory;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.screen.ScreenGroupCall;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenPhoneContacts;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.IdentityUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home tabs as a user drives them, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

	@Before
	public void freshProcess() {
		ContactLoader.getInstance().reset(); // app statics outlive Robolectric's per-test application; a new process starts without them
	}

	/**
	 * Clicks the tab's view, then returns the first fragment of the requested class that the
	 * activity's support fragment manager holds. If none is attached, it fails with the class's
	 * simple name.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tab(ScreenHome home, int tabId, Class<T> cls) {
		TestApp.click(home, tabId);
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError(cls.getSimpleName());
	}

	/** Group title -> member names as the contacts list holds them now. */
	static List<String> rows(ContactListAdapter a) {
		List<String> out = new ArrayList<>();
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Each group becomes "Title:a,b,c"; a group with no children gives just "Title:".
			StringBuilder sb = new StringBuilder(a.getGroupContact(g).getDisplayName()).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				sb.append(c == 0 ? "" : ",").append(a.getContact(g, c).getDisplayName());
			}
			out.add(sb.toString());
		}
		return out;
	}

	/**
	 * Scans every group, so a title that appears more than once is searched in full. It returns
	 * the first match packed with the group index in the high 16 bits and the child index in the
	 * low 16, e.g. group 2, child 1 gives 0x20001. If nothing matches, it fails and lists the
	 * current rows.
	 */
	static int find(ContactListAdapter a, String group, String name) {
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (a.getGroupContact(g).getDisplayName().equals(group) && a.getContact(g, c).getDisplayName().equals(name)) {
					return g << 16 | c;
				}
			}
		}
		throw new AssertionError(group + "/" + name + " not in " + rows(a));
	}

	/** Taps (or long-presses) a contact row as the list passes it on. */
	static View touch(ExpandableListView list, String group, String name, boolean longPress) {
		ContactListAdapter a = (ContactListAdapter) list.getExpandableListAdapter();
		int at = find(a, group, name);
		// Turns the packed pair into the flat position the ListView itself uses, so the click
		// lands where a finger on that row would.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at >> 16, at & 0xffff));
		// The child view is built fresh from the adapter rather than taken from the list, since
		// the list may not have laid out that row.
		View row = a.getChildView(at >> 16, at & 0xffff, false, null, list);
		// The id comes from the list's flat adapter at that position, matching what the list
		// passes to its own listeners.
		long id = list.getAdapter().getItemId(flat);
		if (longPress) {
			// The long-click listener is called directly with the same arguments the list would
			// give it.
			list.getOnItemLongClickListener().onItemLongClick(list, row, flat, id);
		} else {
			list.performItemClick(row, flat, id);
		}
		// Lets 300 ms of queued work run, so the click's effects are visible to the caller's next
		// check.
		TestApp.runFor(300);
		return row;
	}

	@Test
	public void contactsTabShowsTheDirectoryOpensGroupsSearchesAndStartsAMeetingWithTheSelection() {
		// The directory arrives from the server asynchronously, so the test waits for at least
		// three groups before reading rows.
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		ContactFragment contacts = tab(home, R.id.home_tab_contacts, ContactFragment.class);
		ExpandableListView list = contacts.getView().findViewById(android.R.id.list);
		ContactListAdapter a = (ContactListAdapter) list.getExpandableListAdapter();
		TestApp.waitUntil("directory", 10000, () -> rows(a).size() >= 3);
		assertTrue(rows(a).toString(), rows(a).contains("Head Office:Engineering,Sales,Carol Wang"));

		touch(list, "Head Office", "Engineering", false); // a group opens in place
		// Opening a group shows only its members and puts its name in the home title; back returns
		// to the top level with the root group first.
		assertEquals("Engineering", ((TextView) home.findViewById(R.id.home_title)).getText().toString());
		assertEquals("[Engineering:Alice Chen]", rows(a).toString());
		home.onBackPressed();
		TestApp.runFor(500);
		assertTrue(rows(a).toString(), rows(a).get(0).startsWith("Head Office:"));

		// The search matches across groups, and a contact who is in two groups is listed once
		// under each.
		TestApp.click(home, R.id.home_search_button);
		TestApp.type(home, R.id.home_search, "bob");
		TestApp.runFor(500);
		assertEquals("[Sales:Bob Li, Friends:Bob Li]", rows(a).toString());
		home.onBackPressed();
		TestApp.runFor(500);

		touch(list, "Friends", "Bob Li", true); // long-press: selection mode with Bob
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_selection_bar).getVisibility());
		touch(list, "Colleagues", "Carol Wang", false);
		// The selection now holds the long-pressed contact and the tapped one.
		assertEquals(2, a.getUniqueCount());
		// The floating button starts a group call with the selection. The meeting is then read
		// back from the server by the active session's remote URI, and both picked user ids must
		// be among its participants.
		contacts.getView().findViewById(R.id.fabbutton).performClick();
		TestApp.waitFor(ScreenGroupCall.class, 15000);
		MCUMeeting onServer = MeetingApi.getMeeting(CallManager.getActiveSession().getRemoteUri());
		String parties = onServer.getParticipants().getKeyFromParticipantIds();
		assertTrue(parties, parties.contains("01002") && parties.contains("01003"));
	}

	@Test
	public void aContactIsRefusedOnceTheSelectionHoldsTheParticipantCap() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		ContactFragment contacts = tab(home, R.id.home_tab_contacts, ContactFragment.class);
		ExpandableListView list = contacts.getView().findViewById(android.R.id.list);
		ContactListAdapter a = (ContactListAdapter) list.getExpandableListAdapter();
		TestApp.waitUntil("directory", 10000, () -> rows(a).size() >= 3);
		touch(list, "Friends", "Bob Li", true);
		// Fills the selection with made-up contacts, ids "0200" plus the counter (the tenth would
		// be "020010"), until the unique count reaches AppConfig.getLogLevel(), the cap this test
		// checks.
		for (int i = 1; a.getUniqueCount() < AppConfig.getLogLevel(); i++) {
			a.selectContact(new NgnContact("0200" + i, "P" + i), true);
		}
		// One more tap at the cap must leave the checkbox unticked and the count unchanged, and
		// the toast must name the cap plus one.
		CheckBox carol = touch(list, "Colleagues", "Carol Wang", false).findViewById(R.id.contact_item_checkbox);
		assertFalse(carol.isChecked());
		assertEquals(AppConfig.getLogLevel(), a.getUniqueCount());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("" + (AppConfig.getLogLevel() + 1)));
		touch(list, "Friends", "Bob Li", false); // unticking stays allowed
		assertEquals(AppConfig.getLogLevel() - 1, a.getUniqueCount());
	}

	@Test
	public void phoneContactsAreMatchedOnTheServerAndListedAToZ() {
		// A fake phone book: a provider registered under the contacts authority answers every
		// query with this one cursor. Numbers come in several formats, and one has a country code
		// and separators.
		MatrixCursor book = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.PHOTO_THUMBNAIL_URI, Phone.DATA2, Phone.DATA3});
		book.addRow(new Object[] {1, "Bob Li", "13800001002", null, Phone.TYPE_MOBILE, null});
		book.addRow(new Object[] {2, "Zed Nobody", "555123", null, Phone.TYPE_HOME, null});
		book.addRow(new Object[] {3, "9 Lives", "5550000", null, Phone.TYPE_WORK, null});
		book.addRow(new Object[] {4, "Alice C", "13800001001", null, Phone.TYPE_MOBILE, null});
		book.addRow(new Object[] {5, "Carol (work)", "+86 138-0000-1003", null, Phone.TYPE_MOBILE, null});
		book.addRow(new Object[] {6, "Aaron (home)", "010-6666-1234", null, Phone.TYPE_HOME, null}); // not sent: takes no reply entry
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			// URI, projection and selection are ignored; rewinding to -1 lets each query read the
			// cursor from its first row again.
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { book.moveToPosition(-1); return book; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		ContactFragment contacts = tab(home, R.id.home_tab_contacts, ContactFragment.class);
		contacts.getView().findViewById(R.id.btSyncLocalContact).performClick(); // the footer's sync (staging editions show it)
		ScreenPhoneContacts phone = TestApp.waitFor(ScreenPhoneContacts.class, 10000);
		ExpandableListView list = phone.findViewById(R.id.contacts_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Sections are "#" first for names not starting with a letter, then "A" to "Z", so index 2
		// is "B" and index 26 is "Z"; this holds only if all 26 letter sections exist, empty ones
		// included.
		assertEquals("Bob Li", ((NgnContact) a.getChild(2, 0)).getDisplayName()); // "#", "A", "B"...
		assertEquals("Zed Nobody", ((NgnContact) a.getChild(26, 0)).getDisplayName());
		assertEquals("9 Lives", ((NgnContact) a.getChild(0, 0)).getDisplayName());
		// Matching against the server runs in the background; the user id fills in once the reply
		// arrives, and an unmatched entry keeps an id that does not end in the matched number.
		TestApp.waitUntil("Bob matched", 10000, () -> ((NgnContact) a.getChild(2, 0)).getUserId().endsWith("1002"));
		assertFalse(((NgnContact) a.getChild(26, 0)).getUserId().endsWith("1002"));
		// The country-code number ends up as the plain user id "01003", as does the bare mobile
		// number as "01001".
		TestApp.waitUntil("Alice and Carol matched as ids", 10000, () -> "01001".equals(((NgnContact) a.getChild(1, 1)).getUserId())
				&& "01003".equals(((NgnContact) a.getChild(3, 0)).getUserId()));
		// Within a section names sort A to Z, so the "Aaron" entry comes before the matched
		// "Alice" entry and keeps an unmatched id.
		assertEquals("Aaron (home)", ((NgnContact) a.getChild(1, 0)).getDisplayName());
		assertFalse(((NgnContact) a.getChild(1, 0)).getUserId().endsWith("1001"));
	}

	/** Day title -> "name (count)" rows, "!" marking a shown missed label. */
	static String historyRows(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			sb.append(g == 0 ? "" : " ").append(a.getGroup(g)).append(':');
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				// Each child view is built fresh; "!" is appended when the missed-call label is
				// visible.
				View row = a.getChildView(g, c, false, null, list);
				sb.append(c == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.screen_tab_history_item_av_textView_remote)).getText())
						.append(row.findViewById(R.id.tvMissingCall).getVisibility() == View.VISIBLE ? "!" : "");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a finished 30 s audio call with a normalized number and stores it in the history
	 * service. It returns the event, so a test can later check that same object's status.
	 */
	static NgnHistoryEvent call(String party, NgnHistoryEvent.StatusType status, long start) {
		NgnHistoryEvent e = new NgnHistoryEvent(NgnMediaType.Audio, IdentityUtils.normalizeNumber(party));
		e.setStatus(status);
		e.setStartTime(start);
		e.setEndTime(start + 30000);
		AppEngine.getInstance().getHistoryService().addEvent(e); // as a call session does when it ends
		return e;
	}

	@Test
	public void callHistoryGroupsByDayAndPartyMarksMissedSeenSearchesDeletesAndClears() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		// The calls are seeded before the history tab opens: one three days back, the others
		// within the last few minutes.
		long now = System.currentTimeMillis();
		call("01003", NgnHistoryEvent.StatusType.Outgoing, now - 3 * 86400000L);
		call("01003", NgnHistoryEvent.StatusType.Incoming, now - 180000);
		call("01002", NgnHistoryEvent.StatusType.Outgoing, now - 120000);
		NgnHistoryEvent missed = call("01002", NgnHistoryEvent.StatusType.Missed, now - 60000);
		HistoryTabFragment history = tab(home, R.id.home_tab_history, HistoryTabFragment.class);
		ExpandableListView list = history.getView().findViewById(R.id.list_history);
		// The older day's title is formatted the same way the fragment formats it, so the expected
		// string needs no fixed date.
		String older = McuUtils.formatDateKey(McuUtils.DATE_FORMAT.format(new Date(now - 3 * 86400000L)));
		// Today's calls merge into one row per party with a count, the newest party first. The
		// 01002 row carries "!" for its missed call, and the three-day-old call gets its own day
		// group.
		TestApp.waitUntil("history", 5000, () -> historyRows(list).equals("Today:Bob Li (2)!,Carol Wang " + older + ":Carol Wang"));

		TestApp.click(home, R.id.home_search_button);
		TestApp.type(home, R.id.home_search, "bob");
		TestApp.waitUntil("search", 5000, () -> historyRows(list).equals("Today:Bob Li (2)!"));
		home.onBackPressed();
		TestApp.waitUntil("all again", 5000, () -> historyRows(list).startsWith("Today:Bob Li (2)!,Carol Wang "));

		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		// Opening the merged row marks the missed call Seen; the assertion checks the very event
		// object that call() returned.
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		ScreenDetailHistory detail = TestApp.waitFor(ScreenDetailHistory.class, 5000);
		assertEquals(NgnHistoryEvent.StatusType.Seen, missed.getStatus());
		shadowOf(detail).clickMenuItem(R.id.menu1); // delete this party's calls of the day
		TestApp.waitFor(ScreenHome.class, 5000);
		// After the delete, only 01003's calls remain, in both day groups.
		TestApp.waitUntil("deleted", 5000, () -> historyRows(list).equals("Today:Carol Wang " + older + ":Carol Wang"));

		TestApp.click(home, R.id.home_call_log); // clear all
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitUntil("cleared", 5000, () -> historyRows(list).isEmpty());
		// Clearing empties the service's stored history as well as the list.
		assertTrue(AppEngine.getInstance().getHistoryService().getCallHistory().size() == 0);
	}

	/**
	 * The unique id is built from the timestamp, so two messages given the same time would share
	 * an id.
	 */
	static void receive(String jid, String text, long at) { // as IMService saves an incoming chat message
		NgnHistorySMSEvent e = new NgnHistorySMSEvent(jid, NgnHistoryEvent.StatusType.Incoming);
		e.setSender(jid);
		e.setContent(text);
		e.setStartTime(at);
		e.setUniqueId("m" + at);
		MessageHistory.getInstance().addUnseenMessage(e);
		MessageHistory.getInstance().saveMessage(e);
	}

	/** "title: content (unseen)" per row. */
	static String messageRows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The badge counts only when visible; a hidden badge adds nothing to the row string.
			TextView unseen = row.findViewById(R.id.unseen_number);
			sb.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.title)).getText()).append(": ")
					.append(((TextView) row.findViewById(R.id.content)).getText())
					.append(unseen.getVisibility() == View.VISIBLE ? " (" + unseen.getText() + ")" : "");
		}
		return sb.toString();
	}

	@Test
	public void messagesTabListsConversationsNewestFirstWithUnreadCountsOpensChatsAndDeletesSelected() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		SelectionPage page = tab(home, R.id.home_tab_messages, SelectionPage.class);
		ListView list = page.getView().findViewById(R.id.list_messages);
		long now = System.currentTimeMillis();
		// Messages arrive after the tab opens, so the list must refresh on its own.
		receive("01002@127.0.0.1", "hi", now - 60000);
		receive("01003@127.0.0.1", "hello", now - 30000);
		receive("01002@127.0.0.1", "again", now - 10000);
		// Conversations sort newest first: the third message moves 01002 to the top with 2 unread.
		TestApp.waitUntil("conversations", 5000, () -> messageRows(list).equals("Bob Li: again (2), Carol Wang: hello (1)"));

		// Tapping row 1 only records the start intent here, so the test checks the target activity
		// and the partner extra.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(TestApp.app()).getNextStartedActivity(); // taken here: ScreenChat itself is covered by ChatJobsTest
		assertEquals(ScreenChat.class.getName(), open.getComponent().getClassName());
		assertEquals("01003@127.0.0.1", open.getStringExtra("chat.partnerid"));
		MessageHistory.getInstance().markConversationSeen("01003@127.0.0.1"); // as the open chat does
		TestApp.waitUntil("seen", 5000, () -> messageRows(list).equals("Bob Li: again (2), Carol Wang: hello"));

		// Long-pressing row 0 starts selection mode with it, and the tap on row 1 adds the second
		// conversation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		TestApp.runFor(200);
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_selection_bar).getVisibility());
		// Deleting both conversations empties the list and MessageHistory's cache.
		TestApp.click(home, R.id.home_selection_delete);
		TestApp.waitUntil("deleted", 5000, () -> list.getAdapter().getCount() == 0);
		assertEquals(0, MessageHistory.getInstance().getHistoryCache().size());
		// Timestamps now+1 to now+8 make "m8" the newest message, and its 8 unread show as "7+".
		for (int i = 1; i <= 8; i++) {
			receive("01002@127.0.0.1", "m" + i, now + i);
		}
		TestApp.waitUntil("7+", 5000, () -> messageRows(list).equals("Bob Li: m8 (7+)")); // more than 7 unread show as 7+
	}

	static String meetingRows(ExpandableListView list) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				Object o = a.getChild(g, c);
				sb.append(sb.length() == 0 ? "" : ",").append(o instanceof MCUMeeting ? ((MCUMeeting) o).getTitle() : String.valueOf(o));
			}
		}
		return sb.toString();
	}

	static void tapChild(ExpandableListView list, int g, int c) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		list.performItemClick(list.getExpandableListAdapter().getChildView(g, c, false, null, list), flat, list.getAdapter().getItemId(flat));
		TestApp.runFor(300);
	}

	static void tapMeeting(ExpandableListView list, String title) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (a.getChild(g, c) instanceof MCUMeeting && title.equals(((MCUMeeting) a.getChild(g, c)).getTitle())) {
					tapChild(list, g, c);
					return;
				}
			}
		}
		throw new AssertionError(title + " not in " + meetingRows(list));
	}

	@Test
	public void meetingsTabShowsScheduledMeetingsOpensThemAndDeletesFromTheHistory() throws Exception {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		// Seeds meetings on the server by reusing one object and saving it again after each
		// change. The reply to the first save gives the id checked at the end.
		MCUMeeting past = MCUMeeting.createStartNowMeeting();
		past.setTitle("Last week");
		past.setDate(new Date(System.currentTimeMillis() - 7 * 86400000L));
		past.setDuration(3600);
		past.setStatus(MCUMeeting.Status.Incoming); // scheduled, not started now
		String pastId = MeetingApi.parseMeeting(MeetingApi.saveMeeting(past, false).optJSONObject("meeting")).getId();
		for (int i = 1; i <= 10; i++) { // newer ones: "Last week" is on the history's second page (the first one holds 10 meetings)
			past.setTitle("Earlier " + i);
			// "Earlier i" lies i+1 hours back, so "Earlier 1" is the newest past meeting and heads
			// the history page.
			past.setDate(new Date(System.currentTimeMillis() - i * 3600000L - 3600000L));
			MeetingApi.saveMeeting(past, false);
		}
		MeetingFragment meetings = tab(home, R.id.home_tab_meetings, MeetingFragment.class);
		ExpandableListView list = meetings.getView().findViewById(android.R.id.list);
		// The first child is a row that is not a meeting, so String.valueOf gives "null"; then
		// come any coming meetings, including the server's "Weekly review", and the history entry
		// last.
		TestApp.waitUntil("meetings", 10000, () -> meetingRows(list).matches("null,(.*,)?Weekly review,Meeting history records"));

		// Child (0, 0) is that first row, which opens the join-by-id screen.
		tapChild(list, 0, 0);
		TestApp.waitFor(ScreenJoinMeetingById.class, 5000).finish();
		TestApp.waitFor(ScreenHome.class, 5000);
		tapMeeting(list, "Weekly review");
		ScreenMCUMeetingDetails details = TestApp.waitFor(ScreenMCUMeetingDetails.class, 5000);
		// The details screen receives the tapped meeting itself as a serializable extra.
		assertEquals("Weekly review", ((MCUMeeting) details.getIntent().getSerializableExtra("meeting")).getTitle());
		details.finish();
		TestApp.waitFor(ScreenHome.class, 5000);
		// with only past meetings on the first page the history pages on (fewer than 10 there end it): the coming ones go
		for (List<MCUMeeting> coming : MeetingApi.getIncomingOngoing(0).values()) {
			for (MCUMeeting m : coming) {
				assertTrue(MeetingApi.deleteMeeting(m.getId()));
			}
		}

		// SwipeRefreshLayout offers no public way to fire its listener, so reflection reads the
		// private mListener field and calls onRefresh as a pull would; this depends on that
		// private field name.
		Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener"); // the user pulls the list down to refresh
		pull.setAccessible(true);
		String busy = home.getString(R.string.text_duplicate_loading_meetings);
		// While an earlier load runs, the fragment toasts text_duplicate_loading_meetings; the
		// loop clears the toast and pulls again until a pull brings a different toast or none.
		do { // pulled again if another load still ran
			ShadowToast.reset();
			((SwipeRefreshLayout.OnRefreshListener) pull.get(meetings.getView().findViewById(R.id.swipeContainer))).onRefresh();
			TestApp.runFor(1000);
		} while (busy.equals(ShadowToast.getTextOfLatestToast()));
		TestApp.waitUntil("refreshed", 10000, () -> !meetingRows(list).contains("Weekly review"));
		tapMeeting(list, "Meeting history records");
		TestApp.waitUntil("history", 10000, () -> meetingRows(list).startsWith("Earlier 1,"));
		assertFalse(meetingRows(list).contains("Last week"));
		// The scroll listener is reached the same way, through AbsListView's private field.
		Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener"); // the user scrolls to the end of the list
		scroll.setAccessible(true);
		((AbsListView.OnScrollListener) scroll.get(list)).onScroll(list, list.getCount() - 5, 5, list.getCount());
		TestApp.waitUntil("next page", 10000, () -> meetingRows(list).contains("Last week"));
		TestApp.click(home, R.id.home_right_icon); // select mode
		tapMeeting(list, "Last week");
		meetings.getView().findViewById(R.id.btn_delete_meeting).performClick();
		TestApp.waitUntil("deleted", 10000, () -> !meetingRows(list).contains("Last week"));
		// The delete reached the server, not just the list.
		assertNull(MeetingApi.getMeeting(pastId));
	}

	@Test
	public void moreTabOpensProfileSettingsShareAboutAndLogsOut() {
		ScreenHome home = TestApp.signIn("01001", "pass1001");
		MoreFragment more = tab(home, R.id.home_tab_more, MoreFragment.class);
		// The tab shows the signed-in user's name.
		assertEquals("Alice Chen", ((TextView) more.getView().findViewById(R.id.contact_item_name)).getText().toString());
		// Each pair is a view to click and the screen it must open; each screen is finished, and
		// the test waits for home to return.
		Object[][] entries = {{R.id.account_info_panel, ScreenUserManager.class}, {R.id.setting, ScreenSetting.class},
				{R.id.about, ScreenAbout.class}};
		for (Object[] e : entries) {
			more.getView().findViewById((Integer) e[0]).performClick();
			TestApp.waitFor((Class<? extends android.app.Activity>) e[1], 5000).finish();
			TestApp.waitFor(ScreenHome.class, 5000);
		}
		more.getView().findViewById(R.id.sharing).performClick();
		TestApp.runFor(200);
		// Sharing opens a dialog, which is dismissed before the next step.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		more.getView().findViewById(R.id.logout).performClick();
		TestApp.runFor(200);
		// Confirming logout returns to the sign-in screen and clears the engine's logged-in state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(ScreenSignIn.class, 10000);
		assertFalse(AppEngine.isLoggedIn());
	}

	static void menu(Activity a, int id) { // taps the screen's own menu item
		// Takes the item from the options menu Robolectric recorded for the activity and hands it
		// to onOptionsItemSelected, as the framework would.
		a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
		TestApp.runFor(200);
	}

	@Test
	public void aFoundContactIsAddedIntoAGroupRenamedShownAndRemoved() {
		// Signs in as the second user, whose directory lists the first user under Friends.
		ScreenHome home = TestApp.signIn("01002", "pass1002");
		ContactFragment contacts = tab(home, R.id.home_tab_contacts, ContactFragment.class);
		ExpandableListView list = contacts.getView().findViewById(android.R.id.list);
		ContactListAdapter a = (ContactListAdapter) list.getExpandableListAdapter();
		TestApp.waitUntil("directory", 10000, () -> rows(a).contains("Friends:Alice Chen"));

		contacts.getView().findViewById(R.id.fabNewContact).performClick();
		ScreenAddContact add = TestApp.waitFor(ScreenAddContact.class, 5000);
		TestApp.type(add, R.id.search_edt, "carol");
		TestApp.click(add, R.id.search_start);
		ListView found = add.findViewById(android.R.id.list);
		// Waits until the adapter exists and holds exactly one result.
		TestApp.waitUntil("found", 10000, () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		assertTrue(found.isAttachedToWindow()); // the results stay on screen
		// The add button on the result opens the group chooser; pump lets its list draw, so the
		// row check below sees real text.
		found.getAdapter().getView(0, null, found).findViewById(R.id.contact_item_ibAddContact).performClick();
		Dialog groups = ShadowDialog.getLatestDialog();
		TestApp.pump();
		ListView chooser = groups.findViewById(R.id.lvGroupList); // the group chooser draws its rows
		assertTrue(chooser.getChildCount() > 0 && ((TextView) chooser.getChildAt(0)).getText().length() > 0);
		((EditText) groups.findViewById(R.id.edt)).setText("Colleagues");
		groups.findViewById(R.id.btAdd).performClick();
		add.finish();
		TestApp.waitFor(ScreenHome.class, 5000);
		TestApp.waitUntil("added", 10000, () -> rows(a).contains("Colleagues:Carol Wang"));

		touch(list, "Colleagues", "Carol Wang", false);
		ScreenDetailContact detail = TestApp.waitFor(ScreenDetailContact.class, 5000);
		menu(detail, R.id.menu_change_alias_contact);
		Dialog alias = ShadowDialog.getLatestDialog();
		((EditText) alias.findViewById(R.id.edt)).setText("Boss");
		alias.findViewById(R.id.btUpdate).performClick();
		menu(detail, R.id.menu_view_detail_info); // profile from the server
		// Waits until the profile fetched from the server fills the email field.
		TestApp.waitUntil("profile", 10000, () -> "carol@example.com".equals(((TextView) detail.findViewById(R.id.contact_email)).getText().toString()));
		detail.finish();
		TestApp.waitFor(ScreenHome.class, 5000);
		TestApp.waitUntil("renamed", 10000, () -> rows(a).contains("Colleagues:Boss"));

		touch(list, "Colleagues", "Boss", false);
		ScreenDetailContact again = TestApp.waitFor(ScreenDetailContact.class, 5000);
		menu(again, R.id.menu_add_delete_contact);
		// Confirming the delete returns to home, and the contact drops out of every group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(ScreenHome.class, 10000);
		TestApp.waitUntil("removed", 10000, () -> !rows(a).toString().contains("Boss"));
	}
}
