/*
 * Holds one account's details and maps them to and from XML with the Simple framework, each field
 * bound to a named element. Only user_id is required, so a missing optional element leaves its
 * field at the initial value (empty string or 0). Accounts sort by their name string through
 * compareTo. toString builds a one-line debug dump, and getFormattedUserId derives a zero-prefixed
 * id from userId.
 */
package org.norlevan.ngn.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 *         Account information
 */
@Root
public class AccountInfo implements Comparable {

	@Element(name = "server", required = false)
	private String server = "";
	/**
	 * Required element: Simple rejects an input document without user_id, unlike every other field
	 * here.
	 */
	@Element(name = "user_id", required = true)
	private String userId = "";
	@Element(name = "accountName", required = false)
	private String accountName = "";
	@Element(name = "name", required = false)
	private String name = "";
	@Element(name = "user_name", required = false)
	private String userName = "";
	
	@Element(name = "email", required = false)
	private String email = "";
	@Element(name = "user_title", required = false)
	private String title = "";
	@Element(name = "avatar", required = false)
	private String avatar = "";
	@Element(name = "dob", required = false)
	private String dob = "";
	@Element(name = "gender", required = false)
	private int gender = 0;

	@Element(name = "country", required = false)
	private String country = "";
	@Element(name = "state", required = false)
	private String state = "";
	@Element(name = "city", required = false)
	private String city = "";

	@Element(name = "priority", required = false)
	private int priority = 0;
	@Element(name = "position", required = false)
	private String position = "";
	
	@Element(name = "phoneNumber", required = false)
	private String phoneNumber = "";

	public AccountInfo() {

	}

	/**
	 * Raw Comparable, so the argument is cast and anything other than an AccountInfo throws
	 * ClassCastException; sorting a list of accounts therefore orders them by name.
	 */
	public int compareTo(Object another) {
		return compareByName((AccountInfo) another);
	}

	/**
	 * Lists every field except userName and phoneNumber; a null field prints as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Server: ").append(server);
		sb.append(", Id: ").append(userId);
		sb.append(", name: ").append(name);
		sb.append(", accountName: ").append(accountName);
		sb.append(", email: ").append(email);
		sb.append(", title: ").append(title);
		sb.append(", avatar: ").append(avatar);
		sb.append(", dob: ").append(dob);
		sb.append(", gender: ").append(gender);
		sb.append(", country: ").append(country);
		sb.append(", state: ").append(state);
		sb.append(", city: ").append(city);
		sb.append(", priority: ").append(priority);
		sb.append(", position: ").append(position);

		return sb.toString();
	}

	/**
	 * Case-sensitive lexicographic order from String.compareTo, so "B" sorts before "a"; both
	 * names must be non-null, which holds unless setName was given null.
	 */
	public int compareByName(AccountInfo another) {
		return this.name.compareTo(another.name);
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUserId() {
		return this.userId;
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

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String name) {
		this.userName = name;
	}
	
	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	/**
	 * Adds a single leading zero when the id does not already start with one: "123" becomes
	 * "0123", "0123" stays as is, and null is returned unchanged. The stored userId itself is
	 * never modified.
	 */
	public String getFormattedUserId() {
		if (userId != null && !userId.startsWith("0")) {
			return "0" + userId;
		} else {
			return userId;
		}
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String number) {
		this.phoneNumber = number;
	}
}
