/*
 * Models a contact shown in contact lists: identity, presence, avatar, phone numbers, group-tree
 * position and an index letter for sorting. It extends NotifyingObservable. The display name,
 * presence, avatar URL and status message setters call setChangedAndNotifyObservers with the
 * contact, so observers can refresh. The user id doubles as the SIP id and key and drives
 * compareTo; when it equals the display name, it is shown through getCustomizedUserId.
 * newPhoneContact builds address-book entries with no user id, with a phone number list and with a
 * sort index.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.norlevan.wifi.NgnProject;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.CollectionUtils;
import org.norlevan.ngn.utils.NotifyingObservable;
import org.norlevan.ngn.utils.PinyinUtils;

public class NgnContact extends NotifyingObservable implements Serializable, Comparable<NgnContact> {
	/**
	 * Values of treeElement: 0 leaf, 1 branch, 2 root. isGroup is true for branch and root, and
	 * refineTreeElement maps strings onto these values.
	 */
	public static final int TREE_LEAF   = 0;
	public static final int TREE_BRANCH = 1;
	public static final int TREE_ROOT   = 2;

	private static final long serialVersionUID = 1L;

	/**
	 * Type of contact
	 */
	public enum Type {
		Norlevan,
		Facebook,
		Twitter,
		Phone,
		Cug
	}

	/** Display name */
	private String mDisplayName;
	private Type mType;

	/** Norlevan identifier */
	private String userId;

	private String accountName = "";

	private NgnPresenceStatus presence = NgnPresenceStatus.None;
	private String statusMessage = "";
	private String avatarRemoteUrl = "";

	private String email = "";

	private String title = "";

	private int priority = 0;
	/**
	 * A single number string kept apart from mPhoneNumbers; its setter does not touch the list.
	 */
	private String phoneNumber = "";

	/**
	 * Created only by newPhoneContact. addPhoneNumber adds to it directly, so it needs a contact
	 * built that way.
	 */
	private List<NgnPhoneNumber> mPhoneNumbers;

	private String groupId = "";

	private String groupName = "";

	private int treeElement = TREE_LEAF;

	private boolean isSelected = false;

	private int groupUserCount = 0;

	private int subgroupUserCount = 0;
	
	/**
	 * Null until set; getSortIndex upper-cases it, so it must be set first.
	 */
	private String sortIndex;
	private long phoneId;

	/**
	 * Creates a contact with an empty user id, so hasNorlevanId is false, and a sort index of one
	 * uppercase letter or "#". name must be non-null and non-empty, or charAt(0) throws.
	 */
	public static NgnContact newPhoneContact(int id, String name, String url) {
		NgnContact contact = new NgnContact(String.valueOf(""), String.valueOf(""), name, Type.Phone);
		contact.mType = Type.Phone;
		contact.avatarRemoteUrl = url;
		contact.mPhoneNumbers = new ArrayList<NgnPhoneNumber>();
		String firstLetter = String.valueOf(name.charAt(0));
		// A Chinese first character is replaced by the first letter of its pinyin, or by # when
		// none comes back. Anything still not alphabetic becomes # below.
		if (PinyinUtils.startsWithChinese(firstLetter)) {
			String sortString = PinyinUtils.toPinyin(firstLetter);
			if (!sortString.isEmpty()) {
				firstLetter = sortString.charAt(0) + "";
			} else {
				firstLetter = "#";
			}
		}
		if (!PinyinUtils.isAlphabetic(firstLetter)) {
			firstLetter = "#";
		}
		firstLetter = firstLetter.toUpperCase();
		contact.setSortIndex(firstLetter);
		return contact;
	}



	public NgnContact(String userId, String sipId, String displayName, Type type) {
		this.userId = userId;
		this.mDisplayName = displayName;
		this.mType = type;
		
		// Non-Phone contacts start Offline; Phone contacts keep the default None.
		if (type != Type.Phone) {
			this.presence = NgnPresenceStatus.Offline;
		}
	}

	public NgnContact(String userId, String displayName) {
		// Uses userId as the SIP id too, with type Norlevan.
		this(userId, userId, displayName, Type.Norlevan);
	}
	
	public NgnContact(String userId, String sipId, String displayName) {
		this(userId, sipId, displayName, Type.Norlevan);
	}

	public NgnContact(String userId, String sipId, String displayName, Type type, String url) {
		this(userId, sipId, displayName, type);
		this.avatarRemoteUrl = url;
	}

	public String getPrimaryNumber() {
		// Returns the number of the element that CollectionUtils.find selects with
		// PrimaryNumberComparator, or null when none is found.
		NgnPhoneNumber phoneNum = CollectionUtils.find(mPhoneNumbers, new NgnPhoneNumber.PrimaryNumberComparator());
		if (null != phoneNum) {
			return phoneNum.getNumber();
		}
		return null;
	}
	
	
	public List<NgnPhoneNumber> getPhoneNumbers() {
		return mPhoneNumbers;
	}

	public void addPhoneNumber(NgnPhoneNumber.PhoneType type, String number, String label) {
		NgnPhoneNumber pNumber = new NgnPhoneNumber(type, number, label);
		// Mobile numbers go to index 0, so the latest mobile number comes first; other types are
		// appended in insertion order.
		if (NgnPhoneNumber.PhoneType.MOBILE == type) {
			mPhoneNumbers.add(0, pNumber);
		} else {
			mPhoneNumbers.add(pNumber);
		}
	}

	public void setDisplayName(String displayName) {
		// Null is stored as "", and observers are notified only when the value actually changes.
		if(displayName == null){
			displayName = "";
		}

		if(!displayName.equals(this.mDisplayName)){
			this.mDisplayName = displayName;
			super.setChangedAndNotifyObservers(this);
		}
	}

	public String getDisplayName(){
		// Never returns null. A null name gives "", and a name equal to the user id is passed
		// through getCustomizedUserId.
		return (this.mDisplayName == null) ?
				"" :
					this.mDisplayName.equals(this.userId) ? getCustomizedUserId(this.userId) : this.mDisplayName;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type mType) {
		this.mType = mType;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * getSipId, getVMeetId and getKey all return the user id.
	 */
	public String getSipId() {
		return getUserId();
	}
	
	public String getVMeetId() {
		return getUserId();
	}
	
	public String getKey() {
		return getUserId();
	}

	public NgnPresenceStatus getPresence() {
		return presence;
	}

	public void setPresence(NgnPresenceStatus presence) {
		if (presence != this.presence) {
			this.presence = presence;
			super.setChangedAndNotifyObservers(this);
		}
	}

	public String getAvatarRemoteUrl() {
		return avatarRemoteUrl;
	}

	public void setAvatarRemoteUrl(String avatarRemoteUrl) {
		// Notifies even when the URL is unchanged, unlike the display name and status setters.
		this.avatarRemoteUrl = avatarRemoteUrl;
		super.setChangedAndNotifyObservers(this);
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		// statusMessage must be non-null, because equals is called on it.
		if (!statusMessage.equals(this.statusMessage)) {
			this.statusMessage = statusMessage;
			super.setChangedAndNotifyObservers(this);
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public String getRegisterEmail() {
		return email;
	}

	public void setRegisterEmail(String email) {
		this.email = email;
	}


	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isGroupRoot() {
		return treeElement == TREE_ROOT;
	}

	public boolean isGroup() {
		return (treeElement == TREE_ROOT || treeElement == TREE_BRANCH);
	}

	public int getTreeElement() {
		return treeElement;
	}

	public void setTreeElement(int treeElement) {
		this.treeElement = treeElement;
	}

	public int getGroupUserCount() {
		return groupUserCount;
	}

	public void setGroupUserCount(int groupUserCount) {
		this.groupUserCount = groupUserCount;
	}

	public int getSubgroupUserCount() {
		return subgroupUserCount;
	}

	public void setSubgroupUserCount(int subgroupUserCount) {
		this.subgroupUserCount = subgroupUserCount;
	}
	
	/** Compare name.
	 */
	public int compareName(NgnContact that){
		String thisDisplayName = getDisplayName();
		String thatDisplayName = that.getDisplayName();
		int compareResult = thisDisplayName.compareTo(thatDisplayName);
		compareResult = compareResult == 0 ? 1 : compareResult;

		return compareResult;
	}

	@Override
	public int compareTo(NgnContact that) {
		String thisUserId = getUserId();
		String thatUserId = that.getUserId();
		int compareResult = thisUserId.compareTo(thatUserId);

		return compareResult;
	}


	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getSortIndex() {
		return sortIndex.toUpperCase();
	}

	public void setSortIndex(String sortIndex) {
		this.sortIndex = sortIndex;
	}

	public long getPhoneId() {
		return phoneId;
	}

	public void setPhoneId(long phoneId) {
		this.phoneId = phoneId;
	}
	
	public boolean hasNorlevanId() {
		return !TextUtils.isEmpty(this.userId);
	}

	/**
	 * Accepts a number or a word. "2" gives 2, and a number outside 0 to 2, such as "7", is
	 * returned as is. "-1" or non-numeric text goes to the word check: "Root" gives TREE_ROOT,
	 * "branch" gives TREE_BRANCH and anything else gives TREE_LEAF. el must be non-null.
	 */
	public static int refineTreeElement(String el) {
		int element = -1;
		try {
			element = Integer.parseInt(el);
		} catch (Exception ex) {
		}
		if (element == -1) {
			String temp = el.toLowerCase();
			if (temp.equals("root")) {
				element = TREE_ROOT;
			} else if (temp.equals("branch")) {
				element = TREE_BRANCH;
			} else {
				element = TREE_LEAF;
			}
		}
		return element;
	}


	public String getPhoneNumber() {

		return phoneNumber;
	}


	public void setPhoneNumber(String phoneNumbers) {
		this.phoneNumber = phoneNumbers;
	}

	public static String getCustomizedUserId(String userId) {
		// Drops only one leading "0", e.g. "00123" becomes "0123", and only when
		// NgnProject.isChinaMobileCode() (China Mobile user ids are phone numbers).
		if (!TextUtils.isEmpty(userId)
				&& NgnProject.isChinaMobileCode() && userId.startsWith("0")) {
			return userId.substring(1);
		}
		return userId;
	}
	
	public String getGeneralInfo() {
		// Debug summary: type, group flag, then user id, display name, group id and group name
		// joined by underscores.
		return getType().name()
				+ ", is group ? " + isGroup() + ", "
				+ getUserId() + "_" + getDisplayName() + "_" + getGroupId() 
				+ "_" + getGroupName();
	}
}
