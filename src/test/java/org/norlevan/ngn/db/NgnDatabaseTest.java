/*
 * Tests the upgrade of an account's SQLite store. A schema 10 or 12 store is built by hand in the
 * file that the account's database opens, and the engine is then pointed at that account. The
 * history service is loaded, which triggers the upgrade, and the test checks the migrated rows and
 * where the new columns landed.
 */
package org.norlevan.ngn.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NgnDatabaseTest {
	/**
	 * An account store written by schema 12 (plain-text columns, fewer IM columns, group chats without mode) is
	 * upgraded on first open: columns are added in the order the positional reads expect, old plain text is
	 * encrypted, chat rows (im_type 10) become media_type Chat, and the stored ordinals still mean the same.
	 */
	@Test
	public void aSchema12StoreIsUpgradedAndItsRowsReadBack() {
		// The file name impi + "@sip.db" matches the account key that open() sets up with realm
		// "sip".
		SQLiteDatabase old = oldStore("5001", 12);
		long t = 1700000000000L;
		// ordinals as stored: media 1 = Audio, status 1 = Incoming, 9 = Sent
		old.execSQL("INSERT INTO NorlevanHistoryTbl VALUES (1, 1, '5002', 'Eve', 1, ?, ?)", new Object[] {t, t + 60000});
		// The columns are _id, media 3, remote, name, status 9, start, unique id, sender, content,
		// im_type, three paths/info, seen and end. This row has im_type 10, so it becomes a Chat
		// message.
		old.execSQL("INSERT INTO IMHistoryTbl VALUES (1, 3, '5003', 'Eve', 9, ?, 'u1', '5001', 'hi', 10, '', '', '', 1, ?)", new Object[] {t, t});
		// This row has im_type 8 and must not appear after loading.
		old.execSQL("INSERT INTO IMHistoryTbl VALUES (2, 3, '5003', 'Eve', 9, ?, 'u2', '5001', 'x', 8, '', '', '', 1, ?)", new Object[] {t, t});
		// Closes the store so that the engine's open sees the old schema in the file.
		old.close();

		open("5001");
		HistoryService history = NgnEngine.getInstance().getHistoryService();
		assertTrue(history.load()); // opens (upgrades) and loads the account's store

		// flattenEvents turns the grouped call history into one list.
		List<NgnHistoryEvent> calls = HistoryServiceImpl.flattenEvents(history.getCallHistory());
		assertEquals(1, calls.size());
		assertEquals("5002", calls.get(0).getRemoteParty());
		assertEquals("Eve", calls.get(0).getDisplayName());
		assertEquals(NgnMediaType.Audio, calls.get(0).getMediaType());
		assertEquals(NgnHistoryEvent.StatusType.Incoming, calls.get(0).getStatus());
		List<NgnHistoryEvent> chat = history.getChatHistory().get("5003");
		assertEquals(2, chat.size()); // the date placeholder and the one chat row; im_type 8 rows are dropped
		// Index 0 is the date placeholder, so the message is at index 1.
		NgnHistorySMSEvent msg = (NgnHistorySMSEvent) chat.get(1);
		assertEquals(NgnMediaType.Chat, msg.getMediaType());
		assertEquals("hi", msg.getContent());
		assertEquals("5001", msg.getSender());
		assertEquals(NgnHistoryEvent.StatusType.Sent, msg.getStatus());

		Cursor c = NgnDatabase.getInstance().queryTable("GroupChatTbl", null, true);
		// The old GroupChatTbl had 7 columns (0 to 6), so mode must be added at 7 and
		// endMeetingTime at 8 to match the positional reads.
		assertEquals("mode", c.getColumnName(7));
		assertEquals("endMeetingTime", c.getColumnName(8));
		c.close();
		c = NgnDatabase.getInstance().queryImHistory();
		// The 15 columns of the schema 12 IMHistoryTbl grow to 23, and im_image_thumbnail_remote
		// is last at index 22.
		assertEquals(23, c.getColumnCount());
		assertEquals("im_image_thumbnail_remote", c.getColumnName(22));
		c.close();
	}

	/** A store as schema 10 (no group chats, meeting groups without status) or 12 left it. */
	private static SQLiteDatabase oldStore(String impi, int version) {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(NgnApplication.getContext().getDatabasePath(impi + "@sip.db"), null);
		old.execSQL("CREATE TABLE NorlevanHistoryTbl ( _id integer primary key autoincrement, media_type tinyint not null, remote_party varchar not null, display_name varchar not null, status_type tinyint not null, start_time bigint not null, end_time bigint);");
		old.execSQL("CREATE TABLE IMHistoryTbl ( _id integer primary key autoincrement, media_type tinyint not null, remote_party varchar not null, display_name varchar not null, status_type tinyint not null, start_time bigint not null, im_unique_id varchar not null, im_sender varchar not null, im_content varchar not null, im_type tinyint not null, im_local_path varchar, im_remote_url varchar, im_info varchar, im_seen bool, end_time bigint);");
		old.execSQL("CREATE TABLE NorlevanContactTbl ( _id integer primary key autoincrement, userID text(64) not null, userName text(64) not null, userEmail text(64), userLocalAvatar text(192), userRemoteAvatar text(192), userType text(16), userGroup text(64), userGid varchar, element text(10), priority int, title text(64), groupUserCount int, subGroupUserCount int, accountName text(64) );");
		// Meeting groups have the status column only when the version is above 10.
		old.execSQL("CREATE TABLE MeetingGroupTbl ( id integer primary key autoincrement, meetingID varchar not null, meetingName varchar not null, creatorId varchar not null, createdTime bigint not null, avatar varchar, members varchar not null" + (version > 10 ? ", status varchar" : "") + ");");
		// Only versions above 10 have GroupChatTbl, and then without mode or endMeetingTime.
		if (version > 10) old.execSQL("CREATE TABLE GroupChatTbl ( id integer primary key autoincrement, meetingID varchar not null, meetingName varchar not null, creatorId varchar not null, createdTime bigint not null, avatar varchar, members varchar not null);");
		// Stores the version in SQLite's user_version, which is the version the upgrade starts
		// from.
		old.setVersion(version);
		return old;
	}

	private static void open(String impi) {
		// Selects the account's settings profile and writes its identity before loading, so the
		// load opens that account's store.
		SettingsStore s = NgnEngine.getInstance().setConfigProfile(impi + "@sip");
		s.putString("IDENTITY_IMPI", impi);
		s.putString("NETWORK_REALM", "sip");
		s.commit();
		NgnEngine.getInstance().getHistoryService().load();
	}

	@Test
	public void aSchema10StoreGetsItsNewTablesWhole() {
		oldStore("5010", 10).close();
		open("5010");
		Cursor c = NgnDatabase.getInstance().queryTable("GroupChatTbl", null, true);
		// A store without GroupChatTbl gets it with all 9 columns at once.
		assertEquals(9, c.getColumnCount());
		c.close();
		c = NgnDatabase.getInstance().queryTable("MeetingGroupTbl", null, true);
		// A schema 10 MeetingGroupTbl gets its status column added at index 7.
		assertEquals("status", c.getColumnName(7));
		c.close();
	}
}
