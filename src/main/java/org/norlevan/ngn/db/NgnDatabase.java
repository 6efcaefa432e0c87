/*
 * Stores per-account call history, chat (IM) history, contacts, meeting groups and group chats in
 * one SQLite file, and phone contacts in a second file that every account shares. getInstance
 * keeps a single cached instance and builds a new one when the configured account key changes. The
 * constructor opens both databases, which may run the schema upgrade; if that upgrade flagged old
 * plain-text rows, the constructor then encrypts them. Write paths turn model objects into
 * ContentValues, encrypting identifying and message columns with one shared AesCipher, and read
 * paths decrypt the same columns while reading by fixed column positions. Most database calls
 * first check that the main database is open and return null or a negative code when it is not,
 * and call events of the Chat media type are sent to the IM table instead of the call table.
 */
package org.norlevan.ngn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;

public class NgnDatabase {

	private static final String TAG = "a";
	/**
	 * Opens the per-account file named after the account key plus ".db", so each account keeps
	 * separate tables.
	 */
	private MainDbHelper mainHelper;
	/**
	 * Opens "LocalContact.db", a file name that does not depend on the account, so every account
	 * reads and writes the same phone-contact table.
	 */
	private LocalContactHelper localHelper;
	/**
	 * Handles set by openDatabases; the isMainDbOpen and isLocalDbOpen guards test these before
	 * any query runs.
	 */
	private SQLiteDatabase localDb;
	private SQLiteDatabase mainDb;
	/**
	 * One cipher instance is used for every encrypt and decrypt call, so a column written by a
	 * build method can be read back by the matching read method.
	 */
	private org.norlevan.ngn.utils.secure.AesCipher codec;
	/** Call history table column indexes */
	final int colId = 0;
	/**
	 * These positions follow the column order of NorlevanHistoryTbl in onCreate (_id 0, media_type
	 * 1 up to end_time 6) and only work with cursors that select all columns in table order.
	 */
	final int colMediaType = 1;
	final int colRemoteParty = 2;
	final int colDisplayName = 3;
	final int colStatusType = 4;
	final int colStartTime = 5;
	final int colEndTime = 6;
	/** IM history table column indexes */
	final int imColRemoteParty = 2;
	/**
	 * Positions in IMHistoryTbl as created in onCreate; _id and media_type sit at 0 and 1, the
	 * same as colId and colMediaType. Columns added later by ALTER TABLE go to the end of the
	 * table, so the upgrade steps must add columns in this same order for indexes 15 to 22 to stay
	 * valid.
	 */
	final int imColDisplayName = 3;
	final int imColStatusType = 4;
	final int imColStartTime = 5;
	final int imColUniqueId = 6;
	final int imColSender = 7;
	final int imColContent = 8;
	final int imColType = 9;
	final int imColLocalPath = 10;
	final int imColRemoteUrl = 11;
	final int imColInfo = 12;
	final int imColSeen = 13;
	final int imColEndTime = 14;
	final int imColFileName = 15;
	final int imColFileSize = 16;
	final int imColFileMime = 17;
	final int imColThumbnail = 18; // Thumbnail
	final int imColImageDimension = 19; // Dimension in pixels
	final int imColBurning = 20; // Burning delay
	final int imColHasOpened = 21; // Has been opened ?
	final int imColThumbnailRemote = 22; // Remote url for thumbnail
	/** CONTACTS TABLE SCHEMA */
	final int contactColUserId = 1;
	/**
	 * Positions in NorlevanContactTbl, where 0 is _id and 4 is userLocalAvatar; readContact skips
	 * position 4.
	 */
	final int contactColUserName = 2;
	final int contactColEmail = 3;
	final int contactColLocalAvatar = 4;
	final int contactColRemoteAvatar = 5;
	final int contactColType = 6;
	final int contactColGroup = 7;
	final int contactColGid = 8;
	final int contactColElement = 9;
	final int contactColPriority = 10;
	final int contactColTitle = 11;
	final int contactColGroupUserCount = 12;
	final int contactColSubgroupUserCount = 13;
	final int contactColAccountName = 14;
	/** LOCAL PHONE CONTACT */
	final int phoneColUserId = 1;
	final int phoneColUserName = 2;
	final int phoneColLocalAvatar = 3; // avatar
	final int phoneColSortIndex = 4; // index
	final int phoneColHasUsedNorlevan = 5; // hasNorlevanUser
	final int phoneColPhoneNumber = 6;
	/** Schemas for Meeting group history & Group chat tables */
	final int meetingColId = 1;
	/**
	 * MeetingGroupTbl and GroupChatTbl share their first seven columns, so both read methods use
	 * the same positions; position 0 is the autoincrement id, not meetingID.
	 */
	final int meetingColName = 2;
	final int meetingColCreatorId = 3;
	final int meetingColCreatedTime = 4;
	final int meetingColAvatar = 5;
	final int meetingColMembers = 6;
	final int meetingColStatus = 7; // status for meeting groups, mode for group chats
	final int meetingColEndTime = 8;

	
	/**
	 * Names the main database file and is compared in getInstance to decide whether the cached
	 * instance still belongs to the current account.
	 */
	String accountKey;
	/**
	 * Cached instance, replaced whenever getInstance sees a different account key.
	 */
	static NgnDatabase instance;
	boolean ready;
	/**
	 * Set by MainDbHelper.onUpgrade while openDatabases runs, and read by the constructor right
	 * after the open returns.
	 */
	private boolean needsRepair;
	
	public String getAccountKey(){
		return this.accountKey;
	}

	/**
	 * Guard used before every main-database query or write in this class; a null handle or a
	 * closed database both count as not open.
	 */
	public boolean isMainDbOpen() {
		return mainDb != null && mainDb.isOpen();
	}

	public boolean isLocalDbOpen() {
		return localDb != null && localDb.isOpen();
	}

	/**
	 * getWritableDatabase creates the file or runs onCreate, onUpgrade or onDowngrade before it
	 * returns, so the schema is current once this method finishes.
	 */
	public void openDatabases() {
		mainDb = mainHelper.getWritableDatabase();
		localDb = localHelper.getWritableDatabase();
	}

	public void release() {
		// Databases are kept open for the lifetime of this instance.
	}

	/**
	 * A new instance opens fresh handles for this account's file and for the shared local file.
	 */
	private NgnDatabase(Context context, String accountKey) {
		ready = false;
		this.needsRepair = false;
		this.accountKey = accountKey;
		this.codec = new org.norlevan.ngn.utils.secure.AesCipher();
		mainHelper = new MainDbHelper(context, accountKey + ".db");
		localHelper = new LocalContactHelper(context, "LocalContact.db");
		// The open must come before the needsRepair check, because only the upgrade that runs
		// during the open can set the flag.
		openDatabases();
		// Auto repair data
		if(this.needsRepair){
			repairLegacyData();
		}
	}

	/**
	 * Reads the account key from the config service on each call, so a caller always gets the
	 * database of the account that is configured now. If the key matches the cached instance, that
	 * instance and its open handles are reused.
	 */
	public static NgnDatabase getInstance() {
		Context context = NgnApplication.getContext();
		String accountKey = NgnEngine.getInstance().getConfigService().getAccountKey();
		if (instance == null || !instance.getAccountKey().equals(accountKey))
			instance = new NgnDatabase(context, accountKey);
		return instance;
	}

	// ========================HISTORY ===========================
	public Cursor queryHistory() {
		// Selects every column in table order, so readHistoryEvent can read each row of this
		// cursor; the caller owns the cursor and must close it. Returns null when the database is
		// closed.
		if (isMainDbOpen()) {
			Cursor cursor = mainDb.query(
					"NorlevanHistoryTbl", null, null, null, null,
					null, null);
			return cursor;
		}
		return null;
	}

	/**
	 * Enums are stored as their ordinal values and the two text fields are encrypted. For example,
	 * an event whose media type is the third constant is stored with media_type 2, so reordering
	 * the enum constants would change the meaning of rows already stored.
	 */
	ContentValues buildHistoryValues(NgnHistoryEvent event){
		ContentValues values = new ContentValues();

		values.put("media_type", event.getMediaType().ordinal());
		values.put("remote_party", codec.encrypt(event.getRemoteParty()));
		values.put("display_name", codec.encrypt(event.getDisplayName()));
		values.put("status_type", event.getStatus().ordinal());
		values.put("start_time", event.getStartTime());
		values.put("end_time", event.getEndTime());
		return values;
	}
	/**
	 * Picks the main database when mainDbQ is true and the local one otherwise, and returns null
	 * if that database is closed. A null fields array selects all columns. The repair methods use
	 * it with a short projection, so their column indexes follow that projection and not the table
	 * layout.
	 */
	public Cursor queryTable(String table, String[] fields, boolean mainDbQ) {

		if (mainDbQ) {
			if (isMainDbOpen())
				return mainDb.query(table, fields, null, null, null, null, null);
			else
				return null;
		} else {
			if (isLocalDbOpen())
				return localDb.query(table, fields, null, null, null, null, null);
			else
				return null;
		}
		
	}

	/**
	 * Chat events go to IMHistoryTbl, so a Chat event must be an NgnHistorySMSEvent instance or
	 * the cast throws ClassCastException.
	 */
	public long insertHistory(NgnHistoryEvent e) {

		if (e.getMediaType() == NgnMediaType.Chat) {
			return this.insertImHistory((NgnHistorySMSEvent) e);
		} else {
			if (this.isMainDbOpen() == false) {
				// SQLiteDatabase.insert itself returns -1 on failure, so -7 tells a closed
				// database apart from a failed insert.
				return -7; 
			}
			ContentValues values = buildHistoryValues(e);
			long rowID = mainDb.insert("NorlevanHistoryTbl", null, values);
			// Storing the new row id on the event lets a later update or delete match by _id
			// instead of by field values.
			e.setDBId(rowID);
			return rowID;
		}
	}

	/**
	 * Rewrites every column of the row from the event. Chat events go to updateImHistory, and the
	 * return value is the number of rows changed, or -1 when closed.
	 */
	public int updateHistory(NgnHistoryEvent e) {
		Log.e("mydb", "@@@updateHistoryEvent");
		if (e.getMediaType() == NgnMediaType.Chat) {
			return this.updateImHistory((NgnHistorySMSEvent) e);
		} else {
			if (this.isMainDbOpen() == false) {
				return -1; 
			}

			ContentValues values = buildHistoryValues(e);
			String where = null;
			String[] whereArgs = null;
			// With no row id known, the row is matched on party, media type, status and start
			// time. The party is compared as ciphertext, so this only finds the row if encrypt
			// returns the same text for the same input. Every row that matches all four fields is
			// changed.
			if (e.getDBId() < 0) {// Unknown row ID
				where = "remote_party =? and media_type =? and status_type =? and start_time =? ";
				whereArgs = new String[] { codec.encrypt(e.getRemoteParty()),
						String.valueOf(e.getMediaType().ordinal()),
						String.valueOf(e.getStatus().ordinal()),
						String.valueOf(e.getStartTime()) };
			} else {
				where = "_id =?";
				whereArgs = new String[] { String.valueOf(e.getDBId()) };
			}

			return mainDb.update("NorlevanHistoryTbl", values,
					where, whereArgs);
		}

	}

	/**
	 * Uses the same two ways to find the row as updateHistory (by _id, or by the four fields when
	 * no id is known) and returns the number of rows removed.
	 */
	public int deleteHistory(NgnHistoryEvent e) {
		if (e.getMediaType() == NgnMediaType.Chat) {
			return this.deleteImHistory((NgnHistorySMSEvent) e);
		} else {
			if (this.isMainDbOpen() == false) {
				return -1; // not ready
			}
			String where = null;
			String[] whereArgs = null;
			if (e.getDBId() < 0) {// Unknown row ID
				where = "remote_party =? and media_type =? and status_type =? and start_time =? ";
				whereArgs = new String[] { codec.encrypt(e.getRemoteParty()),
						String.valueOf(e.getMediaType().ordinal()),
						String.valueOf(e.getStatus().ordinal()),
						String.valueOf(e.getStartTime()) };
			} else {
				where = "_id =?";
				whereArgs = new String[] { String.valueOf(e.getDBId()) };
			}
			return mainDb.delete("NorlevanHistoryTbl", where,
					whereArgs);
		}
	}

	/**
	 * Returns the total number of rows removed across the list. A -1 from deleteHistory cannot
	 * occur inside the loop, because the open check has already passed.
	 */
	public int deleteHistoryList(List<NgnHistoryEvent> eList) {
		if (this.isMainDbOpen() == false) {
			return -1; 
		}
		int rs = 0;
		// Chat events in the list are deleted from IMHistoryTbl, which lives in the same database,
		// so those deletes are inside this transaction too. Locking the list stops other code that
		// locks the same list from changing it during the loop.
		mainDb.beginTransaction();
		synchronized (eList) {
			for (NgnHistoryEvent e : eList) {
				rs += this.deleteHistory(e);
			}
		}
		mainDb.setTransactionSuccessful();
		mainDb.endTransaction();
		return rs;
	}

	public NgnHistoryEvent readHistoryEvent(Cursor cursor) {
		// The media type decides the row layout. Chat rows are read with the IM column positions,
		// so a Chat row must come from an IMHistoryTbl cursor and any other row from
		// NorlevanHistoryTbl.
		NgnMediaType mediaType = NgnMediaType.values()[cursor
				.getInt(colMediaType)];
		if (mediaType == NgnMediaType.Chat) {
			return this.readImHistory(cursor); 
		} else {
			long _id = cursor.getLong(colId);
			String remoteParty = cursor.getString(colRemoteParty);
			remoteParty = codec.decrypt(remoteParty);
			String displayName = cursor.getString(colDisplayName);
			displayName = codec.decrypt(displayName);
			// values()[ordinal] throws ArrayIndexOutOfBoundsException if the stored number is
			// outside the enum's range.
			NgnHistoryEvent.StatusType status = NgnHistoryEvent.StatusType.values()[cursor
					.getInt(colStatusType)];
			long startTime = cursor.getLong(colStartTime);
			long endTime = cursor.getLong(colEndTime);
			NgnHistoryEvent e = new NgnHistoryEvent(mediaType, remoteParty);
			e.setStatus(status);
			e.setDBId(_id);
			e.setDisplayName(displayName);
			e.setStartTime(startTime);
			e.setEndTime(endTime);
			return e;
		}
	}

	/**
	 * Deletes every row of NorlevanHistoryTbl; returns -1 without touching anything when the
	 * database is closed.
	 */
	public int clearHistory() {
		if (this.isMainDbOpen()) {
			return mainDb.delete("NorlevanHistoryTbl", null, null);
		}
		return -1; 
	}

	// =========================CONTACT============================

	public Cursor queryContacts() {
		// Returns every contact of every type with all columns in table order, so readContact can
		// read each row; the caller closes the cursor.
		if (isMainDbOpen()) {
			return mainDb.query(
					"NorlevanContactTbl", null, null, null,
					null, null, null);
		}
		return null;
	}

	/**
	 * Only contacts whose stored type name equals Norlevan are returned, sorted by group name.
	 * userGroup is stored unencrypted, which is what lets SQL sort it alphabetically. Returns null
	 * when the database is closed.
	 */
	public Cursor queryNorlevanContacts(){
		Cursor cursor = null; 
		if(this.isMainDbOpen()){
			String where = "userType =? ";
			String[] whereArgs = new String[]{NgnContact.Type.Norlevan.name()};
			cursor = mainDb.query("NorlevanContactTbl", null, where, whereArgs, null, null, "userGroup ASC");
		}
		return cursor;
	}
	
	public Cursor queryContactGroups(){
		if(this.isMainDbOpen()){
			String[] columns = new String[]{"userGroup" };
			String where = "userType =? ";
			String[] whereArgs = new String[]{NgnContact.Type.Norlevan.name()};
			// Grouping by userGroup returns one row per distinct group name among Norlevan contacts.
			return mainDb.query("NorlevanContactTbl", columns, where, whereArgs, "userGroup", null, null);
		}
		return null;
	}
	
	/**
	 * The user id, name, email, group id and account name are encrypted, while the group name,
	 * type name, title and counts stay in plain text so queries can filter and group on them. The
	 * type is stored by its enum name, so renaming a constant breaks matching and reading of old
	 * rows.
	 */
	private ContentValues buildContactValues(NgnContact contact){
		ContentValues values = new ContentValues();
		
		values.put("userID", codec.encrypt(contact.getKey()));
		values.put("userName", codec.encrypt(contact.getDisplayName()));
		values.put("userGroup", contact.getGroupName());
		values.put("userType", contact.getType().name());
		values.put("userEmail", codec.encrypt(contact.getRegisterEmail()));
		// The local avatar column is always written empty; no method in this class reads it back.
		values.put("userLocalAvatar", "");
		values.put("userRemoteAvatar", contact.getAvatarRemoteUrl());
		values.put("userGid", codec.encrypt(contact.getGroupId()));
		// The tree element is stored as its string form and passed through
		// NgnContact.refineTreeElement when read.
		values.put("element", String.valueOf(contact.getTreeElement()));
		values.put("priority", contact.getPriority());
		values.put("title", contact.getTitle());
		values.put("groupUserCount", contact.getGroupUserCount());
		values.put("subGroupUserCount", contact.getSubgroupUserCount());
		values.put("accountName", codec.encrypt(contact.getAccountName()));
		return values;
	}
	/**
	 * Returns the new row id, -1 if the insert failed, or -7 when the database is closed. Nothing
	 * in the table stops a second row with the same userID.
	 */
	public long insertContact(NgnContact contact){
		if(this.isMainDbOpen() == false) return -7; // Local Row ID
		ContentValues values = buildContactValues(contact);
		return mainDb.insert("NorlevanContactTbl", null, values);
	}
	
	/**
	 * All inserts run in one transaction. The result is the size of the list, not a count of the
	 * rows each insert call actually added, and an empty list returns 0.
	 */
	public long insertContacts(List<NgnContact> cList){
		if (this.isMainDbOpen() == false) {
			return -1; // not ready
		}
		int rs = cList.size();
		mainDb.beginTransaction();
		synchronized (cList) {
			for (NgnContact contact : cList) {
				ContentValues values = buildContactValues(contact);
				mainDb.insert("NorlevanContactTbl", null, values);
			}
		}
		mainDb.setTransactionSuccessful();
		mainDb.endTransaction();
		return rs;
	}
	

	public int updateContact(NgnContact contact) {
		if (this.isMainDbOpen() == false) {
			return -1; // not ready
		}
		ContentValues values = buildContactValues(contact);
		// Only Norlevan-type contacts are updated. A contact of another type with the same key is
		// left unchanged.
		String where = "userID =?  and userType =?";
		// The key is matched as ciphertext, so it must encrypt to the same text that
		// buildContactValues stored.
		String[] whereArgs = new String[] { codec.encrypt(contact.getKey()), NgnContact.Type.Norlevan.name() };
		return mainDb.update("NorlevanContactTbl", values, where,
				whereArgs);
	}
	
	/**
	 * Unlike updateContact, this matches on the encrypted id alone, so rows of every contact type
	 * with that id move to the new group. A null id returns -1 before encryption is attempted.
	 */
	public int moveContactToGroup(String contactId, String destGroupName){
		if (this.isMainDbOpen() == false || contactId == null) {
			return -1;  
		}
		ContentValues values = new ContentValues();
		values.put("userGroup", destGroupName);
		String where = "userID =?";
		String[] whereArgs = new String[] { codec.encrypt(contactId) };
		return mainDb.update("NorlevanContactTbl", values, where,
				whereArgs);
	}
	
	/**
	 * Group names are stored in plain text, so the old name is matched directly; every contact in
	 * that group is renamed, whatever its type, and the number of rows changed is returned.
	 */
	public int renameContactGroup(String oldName, String newName) {
		if (this.isMainDbOpen() == false) {
			return -1; 
		}
		ContentValues values = new ContentValues();
		values.put("userGroup", newName);
		String where = "userGroup =?";
		String[] whereArgs = new String[] { oldName };
		return mainDb.update("NorlevanContactTbl", values, where,
				whereArgs);
	}
	
	/**
	 * Runs one delete per id, outside any transaction, and returns the total number of rows
	 * removed; a null or empty array returns -1. For example, ids {"a","b"} with two rows for "a"
	 * and none for "b" return 2.
	 */
	public int deleteContacts(String[] contactIds) {
		if (this.isMainDbOpen() == false || contactIds == null || contactIds.length == 0) {
			return -1; 
		}

		int rs = 0;
		
		String where = "userID =?";
		String[] whereArgs;
		for(int i = 0; i < contactIds.length; i++){
			whereArgs = new String[] { codec.encrypt(contactIds[i]) };
			rs += mainDb.delete("NorlevanContactTbl", where,
					whereArgs);
		}
		
		return rs;
	}

	/**
	 * Reads a row from a cursor over all NorlevanContactTbl columns, decrypting the same five
	 * columns that buildContactValues encrypts. The decrypted user id is passed as both of the
	 * first two constructor arguments.
	 */
	public NgnContact readContact(Cursor cursor) {
		String userId = codec.decrypt(cursor.getString(contactColUserId));
		String userName = codec.decrypt(cursor.getString(contactColUserName));
		String userEmail = codec.decrypt(cursor.getString(contactColEmail));
		String avatarRemoteUrl = cursor.getString(contactColRemoteAvatar);
		// valueOf throws IllegalArgumentException if the stored type name is not a constant of
		// NgnContact.Type.
		NgnContact.Type userType = NgnContact.Type.valueOf(cursor.getString(contactColType));
		String groupName = cursor.getString(contactColGroup);
		String groupId = codec.decrypt(cursor.getString(contactColGid));
		String treeElement = cursor.getString(contactColElement);
		int priority = cursor.getInt(contactColPriority);
		String title = cursor.getString(contactColTitle);
		// Positions 12, 13 and 14 are the same as contactColGroupUserCount,
		// contactColSubgroupUserCount and contactColAccountName.
		int guc = cursor.getInt(12);
		int subgc = cursor.getInt(13);
		String accountName = codec.decrypt(cursor.getString(14));
		NgnContact contact = new NgnContact(userId, userId, userName, userType,
				avatarRemoteUrl);
		contact.setRegisterEmail(userEmail);
		contact.setGroupName(groupName);
		contact.setGroupId(groupId);
		contact.setTreeElement(NgnContact.refineTreeElement(treeElement));
		contact.setPriority(priority);
		contact.setTitle(title);
		contact.setGroupUserCount(guc);
		contact.setSubgroupUserCount(subgc);
		contact.setAccountName(accountName);
		return contact;

	}
	
	/**
	 * Deletes every contact row of any type; returns -1 when the database is closed.
	 */
	public int clearContacts() {
		if (this.isMainDbOpen()) {
			return mainDb.delete("NorlevanContactTbl", null, null);
		}
		return -1; // not ready
	}

	/**
	 * ===========================IM EVENT====================================
	 */

	public Cursor queryImHistory() {
		// Returns all IMHistoryTbl columns in table order so readImHistory or readHistoryEvent can
		// read each row; the caller closes the cursor.
		if (isMainDbOpen()) {
			Cursor cursor = mainDb.query(
					"IMHistoryTbl", null, null, null, null,
					null, null);
			return cursor;
		}
		return null;
	}

	/**
	 * Matches by _id when the event has one. Otherwise it matches by encrypted party, status and
	 * start time; media type is left out because this table holds only chat rows.
	 */
	public int deleteImHistory(NgnHistorySMSEvent e) {
		if (this.isMainDbOpen() == false) {
			return -1; 
		}
		String where = null;
		String[] whereArgs = null;

		if (e.getDBId() < 0) { 
			where = "remote_party =? and status_type =? and start_time =? ";
			whereArgs = new String[] { codec.encrypt(e.getRemoteParty()),
					String.valueOf(e.getStatus().ordinal()),
					String.valueOf(e.getStartTime()) };
		} else {
			where = "_id =?";
			whereArgs = new String[] { String.valueOf(e.getDBId()) };
		}

		return mainDb.delete("IMHistoryTbl", where,
				whereArgs);
	}
	
	/**
	 * Removes every message exchanged with one party, matching the party as ciphertext, and
	 * returns the number of rows removed.
	 */
	public int deleteImHistoryByParty(String party){
		if (this.isMainDbOpen() == false) {
			return -1;
		}
		
		String where = "remote_party =?";
		String[] whereArgs = new String[] { codec.encrypt(party) };
		
		return mainDb.delete("IMHistoryTbl", where,
				whereArgs);
	}

	/**
	 * Works like the call-history insert: -7 when closed, otherwise the insert result, which is
	 * also stored as the event's row id.
	 */
	public long insertImHistory(NgnHistorySMSEvent e) {
		if (this.isMainDbOpen() == false) {
			return -7;
		}
		Log.e("mydb", "@insertIMHistoryEvent: " + e.getMessageInDetails());
		ContentValues values = buildImValues(e);
		long rowID = mainDb
				.insert("IMHistoryTbl", null, values);
		e.setDBId(rowID);
		Log.e("mydb", "@insertIMHistoryEvent return " + rowID
				+ " with e=" + e.getMessageInDetails());

		return rowID;
	}

	/**
	 * Rewrites every IM column of the matched row from the event, finding the row by _id or, when
	 * no id is known, by the same three fields as deleteImHistory.
	 */
	public int updateImHistory(NgnHistorySMSEvent e) {

		if (this.isMainDbOpen() == false)
			return -1; 
		Log.e("mydb", "@updateIMHistoryEvent with e= "
				+ e.getMessageInDetails());
		ContentValues values = buildImValues(e);

		String where = null;
		String[] whereArgs = null;
		if (e.getDBId() < 0) {// Unknown row ID,has never been insert
			where = "remote_party =? and status_type =? and start_time =? ";
			whereArgs = new String[] { codec.encrypt(e.getRemoteParty()),
					String.valueOf(e.getStatus().ordinal()),
					String.valueOf(e.getStartTime()) };
		} else {
			where = "_id =?";
			whereArgs = new String[] { String.valueOf(e.getDBId()) };
		}
		Log.e("mydb", "@updateIMHistoryEvent: whereClause=" + where
				+ ", whereArgs=" + whereArgs);
		return mainDb.update("IMHistoryTbl", values,
				where, whereArgs);
	}

	/**
	 * Reads a row from a cursor over all IMHistoryTbl columns. Party, sender, content and remote
	 * URL are decrypted, matching what buildImValues encrypts.
	 */
	public NgnHistorySMSEvent readImHistory(Cursor cursor) {
		long _id = cursor.getLong(colId);

		String remoteParty = cursor.getString(imColRemoteParty);
		remoteParty = codec.decrypt(remoteParty);
		// The display name is read as stored, because buildImValues writes it unencrypted, unlike
		// the call-history table.
		String displayName = cursor.getString(imColDisplayName);
		NgnHistoryEvent.StatusType status = NgnHistoryEvent.StatusType.values()[cursor.getInt(imColStatusType)];

		long startTime = cursor.getLong(imColStartTime);

		String msgId = cursor.getString(imColUniqueId); 

		String sender = cursor.getString(imColSender);
		sender = codec.decrypt(sender);

		String content = cursor.getString(imColContent);
		content = codec.decrypt(content); 

		int imType = cursor.getInt(imColType);

		String local_path = cursor.getString(imColLocalPath);

		String remoteUrl = cursor.getString(imColRemoteUrl);
		remoteUrl = codec.decrypt(remoteUrl);

		String info = cursor.getString(imColInfo);

		// Booleans are stored as integers, so any nonzero value reads as true.
		boolean seen = cursor.getShort(imColSeen) != 0;

		long endTime = cursor.getLong(imColEndTime);

		String fName = cursor.getString(imColFileName);
		String fSize = cursor.getString(imColFileSize);
		String fMime = cursor.getString(imColFileMime);

		String thumbnail = cursor.getString(imColThumbnail);
		String imageDimension = cursor.getString(imColImageDimension);
		int burningDelay = cursor.getInt(imColBurning);
		boolean hasBeenOpened = cursor.getShort(imColHasOpened) != 0;
		String thumbnailRemoteUrl = cursor.getString(imColThumbnailRemote);

		NgnHistorySMSEvent e = new NgnHistorySMSEvent(remoteParty, status);
		e.setDBId(_id);
		e.setDisplayName(displayName);
		e.setStartTime(startTime);
		e.setEndTime(endTime);
		e.setUniqueId(msgId);
		e.setSender(sender);
		e.setContent(content);
		e.setImType(imType);
		e.setLocalPath(local_path);
		e.setRemoteUrl(remoteUrl);
		e.setInfo(info);
		e.setSeen(seen);
		e.setImageThumbnail(thumbnail);
		e.setFileName(fName);
		// The size column is text. A null or empty value leaves the event's default size, and text
		// that is not a number makes Long.parseLong throw NumberFormatException.
		if (TextUtils.isEmpty(fSize) == false) {
			e.setFileSize(Long.parseLong(fSize));
		}
		e.setFileMime(fMime);
		// Dimension and remote thumbnail are set only when present, so the event keeps its own
		// defaults for empty columns.
		if (TextUtils.isEmpty(imageDimension) == false) {
			e.setImageDimension(imageDimension);
		}
		e.setBurningDelay(burningDelay);
		e.setOpened(hasBeenOpened);
		if (TextUtils.isEmpty(thumbnailRemoteUrl) == false) {
			e.setImageThumbnailRemote(thumbnailRemoteUrl);
		}
		return e;
	}
	
	/**
	 * @param e
	 * @return the values of an IM history row
	 */
	ContentValues buildImValues(NgnHistorySMSEvent e){
		ContentValues values = new ContentValues();
		values.put("media_type", e.getMediaType().ordinal());
		values.put("remote_party", codec.encrypt(e.getRemoteParty()));
		// Left unencrypted here, which readImHistory depends on when it reads the name back
		// without decrypting.
		values.put("display_name", e.getDisplayName());
		values.put("status_type", e.getStatus().ordinal());
		values.put("start_time", e.getStartTime());
		values.put("end_time", e.getEndTime());
		values.put("im_unique_id", e.getUniqueId());
		values.put("im_sender", codec.encrypt(e.getSender()));
		values.put("im_content", codec.encrypt(e.getContent()));
		values.put("im_type", e.getImType());
		values.put("im_local_path", e.getLocalPath());
		values.put("im_remote_url", codec.encrypt(e.getRemoteUrl()));
		values.put("im_info", e.getInfo());
		// A boolean value is stored as 1 or 0, which readImHistory turns back into a boolean by
		// comparing with zero.
		values.put("im_seen", e.isSeen());
		values.put("burning", e.getBurningDelay());
		values.put("im_image_thumnail", e.getImageThumbnail());
		values.put("im_file_name", e.getFileName());
		// The long value goes into a text column and is parsed back with Long.parseLong on read.
		values.put("im_file_size", e.getFileSize());
		values.put("im_file_mime", e.getFileMime());
		values.put("im_image_dimension", e.getImageDimension());
		values.put("im_has_opened", e.hasOpened()); 
		values.put("im_image_thumbnail_remote", e.getImageThumbnailRemote());
		
		return values;
	}
	/**
	 * ================================== MEETING GROUPS
	 ***************************/
	ContentValues buildMeetingGroupValues(NgnMeetingGroup meetingGroup){
		ContentValues values = new ContentValues();
		
		// The autoincrement id is left out, so SQLite assigns it; meetingID is the key that update
		// and delete use.
		values.put("meetingID", meetingGroup.getId());
		values.put("meetingName", meetingGroup.getName());
		values.put("creatorId", meetingGroup.getCreatorId());
		values.put("createdTime", meetingGroup.getCreatedTime());
		values.put("avatar", meetingGroup.getAvatar());
		values.put("members", meetingGroup.getMembers());
		values.put("status", meetingGroup.getStatus());
		return values;
	}
	
	/**
	 * Returns null when the database is closed and an empty list when the table has no rows. The
	 * cursor is closed in both branches.
	 */
	public List<NgnMeetingGroup> listMeetingGroups() {
		if (this.isMainDbOpen() == false)
			return null;
		List<NgnMeetingGroup> mgList = new ArrayList<NgnMeetingGroup>();
		String query = "select * from MeetingGroupTbl";
		Cursor cursor = mainDb.rawQuery(query, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				NgnMeetingGroup mg = readMeetingGroup(cursor);
				mgList.add(mg);
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mgList;
	}

	/**
	 * Reads a row from a cursor over all MeetingGroupTbl columns; status is free text, so any
	 * stored value comes back unchanged.
	 */
	private NgnMeetingGroup readMeetingGroup(Cursor cursor) {
		String id = cursor.getString(meetingColId);
		String name = cursor.getString(meetingColName);
		String creatorId = cursor.getString(meetingColCreatorId);
		long time = cursor.getLong(meetingColCreatedTime);
		String avatar = cursor.getString(meetingColAvatar);
		String members = cursor.getString(meetingColMembers);
		String status = cursor.getString(meetingColStatus);
		NgnMeetingGroup meetingGroup = new NgnMeetingGroup(id);
		meetingGroup.setAvatar(avatar);
		meetingGroup.setCreatedTime(time);
		meetingGroup.setCreatorId(creatorId);
		meetingGroup.setMembers(members);
		meetingGroup.setName(name);
		meetingGroup.setStatus(status);
		return meetingGroup;
	}
	
	/**
	 * The table has no unique constraint on meetingID, so inserting the same group twice adds two
	 * rows, and the update and delete methods then act on both.
	 */
	public long insertMeetingGroup(NgnMeetingGroup meetingGroup) {
		if (this.isMainDbOpen() == false) {
			return -1;
		}
		
		ContentValues values = buildMeetingGroupValues(meetingGroup);
		return mainDb.insert("MeetingGroupTbl",
				null, values);
	}
	
	/**
	 * Inserts all groups in one transaction and returns the list size, not a count of the rows
	 * actually added.
	 */
	public long insertMeetingGroups(List<NgnMeetingGroup> mGroups){
		if (this.isMainDbOpen() == false) {
			return -1; 
		}
		int rs = mGroups.size();
		mainDb.beginTransaction();
		synchronized (mGroups) {
			for (NgnMeetingGroup contact : mGroups) {
				ContentValues values = buildMeetingGroupValues(contact);
				mainDb.insert("MeetingGroupTbl", null, values);
			}
		}
		mainDb.setTransactionSuccessful();
		mainDb.endTransaction();
		return rs;
	}

	/**
	 * Removes every row with this meetingID and returns how many rows were removed.
	 */
	public int deleteMeetingGroup(String meetingId) {
		if (this.isMainDbOpen() == false)
			return -1;
		return mainDb.delete("MeetingGroupTbl", "meetingID = ?", 
				new String[] { meetingId });
	}
	
	/**
	 * Rewrites all stored fields of every row whose meetingID matches the group's id; returns 0 if
	 * there is no such row.
	 */
	public int updateMeetingGroup(NgnMeetingGroup meetingGroup) {
		if(this.isMainDbOpen() == false) return -1;
		ContentValues values = buildMeetingGroupValues(meetingGroup);
		return mainDb.update("MeetingGroupTbl", values, 
				"meetingID = ?", new String[]{meetingGroup.getId()});
		
	}
	
	/**
	 * Removes every group whose status text equals the argument exactly. Rows added by the version
	 * 10 and 11 upgrade default to 'created_ok'.
	 */
	public int deleteMeetingGroupByStatus(String status) {
		if (this.isMainDbOpen() == false)
			return -1;
		return mainDb.delete("MeetingGroupTbl", "status = ?", 
				new String[] { status });
	}

	/***************************** GROUP CHATS ***************************************/

	ContentValues buildGroupChatValues(NgnGroupChat groupChat){
		// Uses the same column names as meeting groups, except that mode and endMeetingTime take
		// the place of status.
		ContentValues values = new ContentValues();
		
		values.put("meetingID", groupChat.getId());
		values.put("meetingName", groupChat.getName());
		values.put("creatorId", groupChat.getCreatorId());
		values.put("createdTime", groupChat.getCreatedTime());
		values.put("avatar", groupChat.getAvatar());
		values.put("members", groupChat.getMembers());
		values.put("mode", groupChat.getMode());
		values.put("endMeetingTime", groupChat.getEndMeetingTime());
		return values;
	}
	
	/**
	 * Same loop and cursor handling as listMeetingGroups: null when closed, empty when the table
	 * is empty.
	 */
	public List<NgnGroupChat> listGroupChats() {
		if (this.isMainDbOpen() == false)
			return null;
		List<NgnGroupChat> mgList = new ArrayList<NgnGroupChat>();
		String query = "select * from GroupChatTbl";
		Cursor cursor = mainDb.rawQuery(query, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				NgnGroupChat mg = readGroupChat(cursor);
				mgList.add(mg);
			} while (cursor.moveToNext());
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mgList;
	}

	/**
	 * Reads a row from a cursor over all GroupChatTbl columns; mode is read as an integer from
	 * position 7 and end time from position 8.
	 */
	private NgnGroupChat readGroupChat(Cursor cursor) {
		String id = cursor.getString(meetingColId);
		String name = cursor.getString(meetingColName);
		String creatorId = cursor.getString(meetingColCreatorId);
		long time = cursor.getLong(meetingColCreatedTime);
		String avatar = cursor.getString(meetingColAvatar);
		String members = cursor.getString(meetingColMembers);
		int mode = cursor.getInt(meetingColStatus);
		long endTime = cursor.getLong(meetingColEndTime);
		NgnGroupChat groupChat = new NgnGroupChat(id);
		groupChat.setAvatar(avatar);
		groupChat.setCreatedTime(time);
		groupChat.setCreatorId(creatorId);
		groupChat.setMembers(members);
		groupChat.setName(name);
		groupChat.setMode(mode);
		groupChat.setEndMeetingTime(endTime);
		return groupChat;
	}
	
	/**
	 * Returns the new row id, or -1 when the database is closed or the insert fails. As with
	 * meeting groups, duplicate meetingIDs are not prevented.
	 */
	public long insertGroupChat(NgnGroupChat groupChat) {
		if (this.isMainDbOpen() == false) {
			return -1;
		}
		
		ContentValues values = buildGroupChatValues(groupChat);
		return mainDb.insert("GroupChatTbl",
				null, values);
	}
	
	public int deleteGroupChat(String meetingId) {
		if (this.isMainDbOpen() == false)
			return -1;
		return mainDb.delete("GroupChatTbl", "meetingID = ?", 
				new String[] { meetingId });
	}
	
	/**
	 * Matches on the chat's id and rewrites all stored columns, including mode and end time.
	 */
	public int updateGroupChat(NgnGroupChat groupChat) {
		if(this.isMainDbOpen() == false) return -1;
		ContentValues values = buildGroupChatValues(groupChat);
		return mainDb.update("GroupChatTbl", values, 
				"meetingID = ?", new String[]{groupChat.getId()});
	}
	// =========================HELPER CLASSES
	// ===================================
	private class MainDbHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper compares 23 with the version stored in the file and calls onCreate for
		 * a new file, onUpgrade for a lower version, or onDowngrade for a higher one.
		 */
		public MainDbHelper(Context context, String path) {
			super(context, path, null, 23);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every CREATE uses IF NOT EXISTS, so onUpgrade can call onCreate to add missing
			// tables without touching tables that already exist.
			db.execSQL("CREATE TABLE IF NOT EXISTS NorlevanHistoryTbl ( _id integer primary key autoincrement, media_type tinyint not null, remote_party varchar not null, display_name varchar not null, status_type tinyint not null, start_time bigint not null, end_time bigint);");
			db.execSQL("CREATE TABLE IF NOT EXISTS IMHistoryTbl ( _id integer primary key autoincrement, media_type tinyint not null, remote_party varchar not null, display_name varchar not null, status_type tinyint not null, start_time bigint not null, im_unique_id varchar not null, im_sender varchar not null, im_content varchar not null, im_type tinyint not null, im_local_path varchar, im_remote_url varchar, im_info varchar, im_seen bool, end_time bigint, im_file_name varchar, im_file_size varchar, im_file_mime varchar, im_image_thumnail varchar, im_image_dimension varchar, burning integer default -1,im_has_opened bool default false, im_image_thumbnail_remote varchar );");
			db.execSQL("CREATE TABLE IF NOT EXISTS NorlevanContactTbl ( _id integer primary key autoincrement, userID text(64) not null, userName text(64) not null, userEmail text(64), userLocalAvatar text(192), userRemoteAvatar text(192), userType text(16), userGroup text(64), userGid varchar, element text(10), priority int, title text(64), groupUserCount int, subGroupUserCount int, accountName text(64) );");
			db.execSQL("CREATE TABLE IF NOT EXISTS MeetingGroupTbl ( id integer primary key autoincrement, meetingID varchar not null, meetingName varchar not null, creatorId varchar not null, createdTime bigint not null, avatar varchar, members varchar not null, status varchar);");
			db.execSQL("CREATE TABLE IF NOT EXISTS GroupChatTbl ( id integer primary key autoincrement, meetingID varchar not null, meetingName varchar not null, creatorId varchar not null, createdTime bigint not null, avatar varchar, members varchar not null, mode integer default 0, endMeetingTime integer default 0 );");
			 // Lists the IMHistoryTbl column names in the log; the query reads no rows and only
			 // inspects the cursor's columns.
			 Cursor cur = db.query("IMHistoryTbl", null,
			 null, null, null, null, null);
			 if(cur != null){
				int counter = cur.getColumnCount();
				String allColumns ="";
				for(int index = 0; index < counter; index++){
					allColumns +=cur.getColumnName(index) + ",";					
				}
				Log.e("mydb", "ON_CREATE Column count="+counter+", columns = "+ allColumns);
				cur.close();
			 }
		}

		/**
		 * Steps are guarded by version checks, so a file at any old version runs every later step
		 * in order. For example, a file at version 19 runs the burning, endMeetingTime,
		 * im_has_opened and im_image_thumbnail_remote steps.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// This drop must stay before the oldVersion < 10 step, whose onCreate recreates
			// NorlevanContactTbl with the current schema.
			if (oldVersion < 8) {
				db.execSQL("DROP TABLE IF EXISTS NorlevanContactTbl");
			}
			// For files below version 10 this creates whichever of the five tables are missing,
			// with the current column set.
			if (oldVersion < 10) {
				onCreate(db);
			}
			if (oldVersion < 11) {
				db.execSQL("CREATE TABLE IF NOT EXISTS GroupChatTbl ( id integer primary key autoincrement, meetingID varchar not null, meetingName varchar not null, creatorId varchar not null, createdTime bigint not null, avatar varchar, members varchar not null, mode integer default 0, endMeetingTime integer default 0 );");
			}
			// Only files at version 10 or 11 get the status column; a failure is caught and
			// printed so the remaining steps still run.
			if(oldVersion == 11 || oldVersion == 10){
				try {
					String alterToAddCol_IMHistory = "alter table MeetingGroupTbl add status varchar  default 'created_ok'";
					db.execSQL(alterToAddCol_IMHistory);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 13) {// Older versions stored these columns unencrypted
					// The repair cannot run here because the codec belongs to the outer instance
					// and the rows are rewritten through mainDb, which is only assigned after
					// getWritableDatabase returns.
					needsRepair = true;
			}
			// Rows whose im_type is 10 get media_type 0; unlike the repair flag, this step also
			// runs for version 13 itself.
			if (oldVersion <= 13) {
				ContentValues values = new ContentValues();
				values.put("media_type", 0);
				db.update("IMHistoryTbl", values,
						"im_type = ?", new String[]{"10"});
			}
			// The three file columns are added in the same order as in onCreate, which keeps
			// positions 15 to 17 in line with the im* index constants.
			if (oldVersion <= 14) {
				// Add missing properties for table IMHistoryTbl				
				String alterToAddCol_IMHistory = "alter table IMHistoryTbl add COLUMN im_file_name varchar ";
				db.execSQL(alterToAddCol_IMHistory);

				alterToAddCol_IMHistory = "alter table IMHistoryTbl add COLUMN im_file_size varchar ";
				db.execSQL(alterToAddCol_IMHistory);

				alterToAddCol_IMHistory = "alter table IMHistoryTbl add COLUMN im_file_mime varchar ";
				db.execSQL(alterToAddCol_IMHistory);

			}
			
			if(oldVersion >= 11 && oldVersion <= 15){ // before 11 the table was just created with every column
				String alter = "alter table GroupChatTbl add COLUMN mode integer default 0 ";
				db.execSQL(alter);
			}
			// Removes every IM row whose im_type is 8 and logs how many rows were removed.
			if(oldVersion<=16){
				int rowDeleted = db.delete("IMHistoryTbl", "im_type =?", new String[]{"8"});
				HistoryServiceImpl.logHistory("DB", "DELETED IM rows = "+rowDeleted);
			}
			// The columns from here on are added in the same order as onCreate lists them, keeping
			// the index constants 18 to 22 valid.
			if(oldVersion<=17){
				String alter = "alter table IMHistoryTbl add COLUMN im_image_thumnail varchar ";
				db.execSQL(alter);
			}
			
			if(oldVersion<=18){
				String alter = "alter table IMHistoryTbl add COLUMN im_image_dimension varchar ";
				db.execSQL(alter);
			}
			if(oldVersion<=19){
				String alter = "alter table IMHistoryTbl add COLUMN burning integer default -1";
				db.execSQL(alter);
				Log.e("mydb", "ON UPGRADE old-version <= 19");
			}
			if(oldVersion >= 11 && oldVersion<=20){
				String alter = "alter table GroupChatTbl add COLUMN endMeetingTime integer default 0 ";
				db.execSQL(alter);
			}
			if(oldVersion<=21){
				String alter = "alter table IMHistoryTbl add COLUMN im_has_opened bool default false";
				db.execSQL(alter);
			}
			if(oldVersion<=22){
				String alter = "alter table IMHistoryTbl add COLUMN im_image_thumbnail_remote varchar ";
				db.execSQL(alter);
			}
			// Logs the final IMHistoryTbl column list so the upgraded layout can be checked
			// against the index constants.
			Cursor cur = db.query("IMHistoryTbl", null,
					null, null, null, null, null);
			if (cur != null) {
				int counter = cur.getColumnCount();
				String allColumns = "";
				for (int index = 0; index < counter; index++) {
					allColumns += cur.getColumnName(index) + ",";
				}
				Log.e("mydb", "Column count=" + counter + ", columns = "
						+ allColumns);
				cur.close();
			}
		}

		/**
		 * A file newer than version 23 loses all five tables and gets empty ones. Without this
		 * override, SQLiteOpenHelper throws an exception on a downgrade instead of opening the
		 * file.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS NorlevanContactTbl");
			db.execSQL("DROP TABLE IF EXISTS NorlevanHistoryTbl");
			db.execSQL("DROP TABLE IF EXISTS IMHistoryTbl");
			db.execSQL("DROP TABLE IF EXISTS MeetingGroupTbl");
			db.execSQL("DROP TABLE IF EXISTS GroupChatTbl");
			onCreate(db);
		}

	}

	/**
	 * NORLEVAN LOCAL CONTACTS TABLE
	 *
	 */
	private class LocalContactHelper extends SQLiteOpenHelper {

		/**
		 * Uses its own version number; any change to it runs onUpgrade or onDowngrade below.
		 */
		public LocalContactHelper(Context context, String path) {
			super(context, path, null, 23);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS PhoneContactTbl ( _id integer primary key autoincrement, userID text(64) not null, userName text(64) not null, userLocalAvatar text(192), sortIndex text(1), hasUsedNorlevan int, phoneNumber text(64) );");
		}

		/**
		 * Any version change, up or down, empties the phone-contact table by dropping and
		 * recreating it, so its data is not carried across.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS PhoneContactTbl");
			onCreate(db);

		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS PhoneContactTbl");
			onCreate(db);
		}

	}
	
	// Encrypts values that older versions stored in plain text
	public void repairLegacyData(){
		// Encrypts the same columns that the build methods encrypt, one table at a time. Each call
		// encrypts whatever is stored, so running it on rows that are already encrypted would
		// leave them needing two decryptions; the constructor runs it only when the upgrade
		// flagged plain-text data.
		repairContactUrls();
		repairHistoryUrls();
		repairImHistoryUrls();
	}
	
	/**
	 * Rewrites one row at a time, skipping the work when the database is closed and queryTable
	 * returns null.
	 */
	public void repairImHistoryUrls(){
		Cursor cursor = queryTable("IMHistoryTbl", new String[]{"_id", "remote_party" , "im_sender", "im_content", "im_remote_url"}, true);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					// The row id is read back as text from the same row and appended to the
					// statement, while the four new values are bound in the order of the SET list,
					// which matches projection positions 1 to 4.
					String updateUrlQuery = "UPDATE IMHistoryTbl SET remote_party=?,im_sender=?,im_content=?,im_remote_url=?"
							+ " WHERE _id="
							+ cursor.getString(0);
					this.mainDb.execSQL(updateUrlQuery, new Object[] {
							String.valueOf(this.codec.encrypt(cursor.getString(1))),
							String.valueOf(this.codec.encrypt(cursor.getString(2))),
							String.valueOf(this.codec.encrypt(cursor.getString(3))),
							String.valueOf(this.codec.encrypt(cursor.getString(4))) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Encrypts the five contact columns that buildContactValues encrypts, one row at a time.
	 * Projection positions 1 to 5 line up with the SET list.
	 */
	public void repairContactUrls(){
		Cursor cursor = queryTable("NorlevanContactTbl", new String[]{"_id", "userID", "userName", "userEmail", "userGid", "accountName"}, true);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do {
					String updateUrlQuery = "UPDATE NorlevanContactTbl SET userID=?,userName=?,userEmail=?,userGid=?,accountName=?"
							+ " WHERE _id="
							+ cursor.getString(0);
					this.mainDb.execSQL(updateUrlQuery, new Object[] {
							String.valueOf(this.codec.encrypt(cursor.getString(1))),
							String.valueOf(this.codec.encrypt(cursor.getString(2))),
							String.valueOf(this.codec.encrypt(cursor.getString(3))),
							String.valueOf(this.codec.encrypt(cursor.getString(4))),
							String.valueOf(this.codec.encrypt(cursor.getString(5))) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Encrypts only the two text columns that buildHistoryValues encrypts. The enum ordinals and
	 * times are numbers, so they stay as they are.
	 */
	public void repairHistoryUrls(){
		
		
		Cursor cursor = queryTable("NorlevanHistoryTbl",
				new String[] { "_id",
				"remote_party",
				"display_name" }, true);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String updateUrlQuery = "UPDATE NorlevanHistoryTbl SET remote_party=?,display_name=?"
							+ " WHERE _id="
							+ cursor.getString(0);
					this.mainDb.execSQL(updateUrlQuery, new Object[] {
							String.valueOf(this.codec.encrypt(cursor.getString(1))),
							String.valueOf(this.codec.encrypt(cursor.getString(2))) });
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

}
