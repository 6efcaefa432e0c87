package org.norlevan.ngn.services;

/**
 * Exposes the current identity as a name and a URI.
 */
public interface IdentityService extends ManagedService {
    String getIdentityName();

    String getIdentityUri();

    /**
     * Folder of the app's own files (account list, contact hash cache).
     */
    String getDataPath();
}
