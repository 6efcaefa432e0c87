package org.norlevan.ngn.services;

import java.util.Map;

import org.norlevan.ngn.model.AccountInfo;

/**
 * Config entries are read and saved as AccountInfo. saveConfigEntryWithFlag adds a notify flag.
 */
public interface ConfigService extends ManagedService {
    AccountInfo getConfigEntry(String entry);

    void saveConfigEntry(AccountInfo accountInfo);

    void saveConfigEntryWithFlag(AccountInfo accountInfo, boolean notify);

    boolean isConfigLoaded();

    Map<String, String> getConfigMap();

    void reloadConfig();
}
