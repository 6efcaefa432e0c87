/*
 * Root accounts element holding AccountInfo entries in an ObservableList; addAccount inserts at
 * index 0, so the newest account comes first.
 */
package org.norlevan.ngn.model;

import java.util.List;

import org.norlevan.ngn.utils.ObservableList;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "accounts")
public class AccountList {

	private final ObservableList<AccountInfo> accountSet = new ObservableList<AccountInfo>(
			true);
	/**
	 * Inline list: each AccountInfo is written as a direct account child of accounts, with no
	 * wrapper element.
	 */
	@ElementList(name = "account", entry = "account", inline = true, required = false, type = AccountInfo.class)
	private List<AccountInfo> accounts = accountSet.getItems();

	public ObservableList<AccountInfo> getAccountSet() {
		return accountSet;
	}

	public void addAccount(AccountInfo user) {
		accountSet.add(0, user);
	}
}
