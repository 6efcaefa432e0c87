package org.norlevan.ngn.services;

import java.util.Map;

import org.norlevan.ngn.model.AccountInfo;

/**
 * Accounts are read and saved as AccountInfo. saveAccount(info, notify) also notifies observers.
 */
public interface ConfigService extends ManagedService {
    AccountInfo getAccount(String userId);

    void saveAccount(AccountInfo accountInfo);

    void saveAccount(AccountInfo accountInfo, boolean notify);

    boolean loadAccounts();

    Map<String, String> getInfo();

    void saveInfo();
}
