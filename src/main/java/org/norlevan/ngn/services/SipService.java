package org.norlevan.ngn.services;

import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.sip.NgnSipStack;

/**
 * Setters and getters for account, transport and presence settings, plus stack start/stop and
 * register/unregister.
 */
public interface SipService extends ManagedService {
    /**
     * Returns a String, unlike the other setters, which return void or boolean.
     */
    String setDisplayName(String displayName);

    void setPort(int port);

    /**
     * The expiry is set as a long, but getExpiry returns a String.
     */
    void setExpiry(long expiryValue);

    void setKeepAlive(boolean keepAlive);

    boolean setPresenceStatus(NgnPresenceStatus ngnPresenceStatus);

    void setProxyHost(String host);

    void setSecure(boolean secure);

    String getPassword();

    void setPassword(String password);

    String getRealm();

    void setRealm(String realm);

    NgnSipStack getSipStack();

    void setPrivateIdentity(String identity);

    String getPublicIdentity();

    boolean isValidIdentity(String identity);

    String getProxyHost();

    void setUserAgent(String ua);

    String getDisplayName();

    String getUserAgent();

    boolean isRegistered();

    /**
     * Connection state uses the enum nested in NgnSipSession.
     */
    NgnSipSession.ConnectionState getConnectionState();

    void register();

    void unregister();

    void startStack();

    boolean isStackStarted();

    int getPort();

    boolean isSecure();

    boolean isKeepAlive();

    NgnPresenceStatus getPresenceStatus();

    String getExpiry();

    void stopStack();

    /**
     * Re-registers with the credentials now in the settings.
     */
    void updateCredentials();

    /**
     * Stops the stack and registers again, for another profile.
     */
    void restart();

    /**
     * A property the server sent in the REGISTER 200 OK (e.g. "ptt"), or null.
     */
    String getProperty(String name);

    String getWebServiceUrl();

    String getFileServerUrl();

    void registerBaiduPushToken(String token);

    void registerXiaomiPushToken(String token);

    void registerFirebasePushToken(String token);

    String getQuickMessage();

    void setQuickMessage(String quickMessage);

    void refreshRegistration();

    /**
     * Unregisters after delayMs; a call in progress postpones it until onCallEnded.
     */
    void scheduleUnregister(long delayMs);

    void unregisterNow();

    void registerWithRetry(int retries);

    void onCallEnded();

    /**
     * The last call ended because the callee could not be reached (404/477).
     */
    void setRemoteUnavailable(boolean unavailable);
}
