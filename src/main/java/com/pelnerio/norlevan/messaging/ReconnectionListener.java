/*
 * Handles Smack connection events on behalf of IMService. When the connection closes on error, it
 * either broadcasts that the registration was replaced (on a stream conflict) or, if the
 * connection is not authenticated and not in debug mode, releases the meeting groups, resumes the
 * ReconnectionManager, clears IMService's connecting and connected flags and asks the manager to
 * reconnect. On authentication it sets those flags the other way, pauses the manager, broadcasts
 * "state_connected", sets up the chat engine and runs onLoggedIn on a new thread. It also builds
 * and sends a chat stanza that carries a push-registration register element.
 */
package com.pelnerio.norlevan.messaging;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.NativeService;
import com.pelnerio.norlevan.messaging.Utils.XmppLogger;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.util.NetworkUtils;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.norlevan.ngn.utils.DebugLog;

import java.util.Set;

/**
 * Connection listener that drives XMPP reconnection and sends the push registration message.
 */
public class ReconnectionListener extends AbstractConnectionListener {

    private IMService imService;

    private ReconnectionManager connectionStateHelper;

    /**
     * Captured once at construction; canReconnect checks this object, while
     * sendPushRegisterMessage fetches IMService.getConnection() at send time.
     */
    private XMPPConnection connection;

    protected ReconnectionListener(IMService service){
        imService = service;
        connection = IMService.getConnection();
        connectionStateHelper = ReconnectionManager.getInstance();
    }

    @Override
    public void connectionClosed() {
        // intentionally left blank
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: connectionClosedOnError, caused by " + e.getMessage());

        // a stream conflict means this session was replaced by another one
        if (e instanceof XMPPException.StreamErrorException) {
            StreamError err = ((XMPPException.StreamErrorException) e).getStreamError();
            // A missing condition becomes "", so the conflict check below fails and the reconnect
            // path is taken.
            String condition = (err.getCondition() != null) ? err.getCondition().name() : "";
            if ("conflict".equals(condition)) {
                NativeService.broadcastRegistrationReplaced(imService);
                return;
            }
        }

        if (canReconnect()){
            MeetingGroupManager.getInstance().release();
            connectionStateHelper.resume();
            XmppLogger.log("XMPP - MyReconnectionManager", ">>>>> (isInternetAvailable) =" + NetworkUtils.isNetworkAvailableWithToast(AppConfig.getAppContext(), false));
            // Both flags are cleared before reconnect so IMService sees a disconnected, idle state
            // while the manager retries.
            IMService.isConnecting = false;
            IMService.chatConnected = false;

            reconnect();
        }
    }

    @Override
    public void connected(XMPPConnection connection) {
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: XMPP connection CONNECTED.");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // The resumed flag is ignored, so a resumed stream is handled like a fresh login.
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: XMPP connection AUTHENTICATED, user=" + connection.getUser());
        IMService.isConnecting = false;
        IMService.chatConnected = true;

        connectionStateHelper.pause();
        broadcastState("state_connected");

        imService.setupChatEngine();

        // onLoggedIn runs on its own thread so this callback returns without waiting for it.
        new Thread(){
            @Override
            public void run() {
                imService.onLoggedIn(true);
            }
        }.start();
    }

    public void sendPushRegisterMessage(final String appId, final String token, final String tokenType) {
        DebugLog.logSip("IM-SERVICE @sendPushRegisterMessage package="
                + appId + ", Token=" + token + ", TokenType=" + tokenType);
        // The stanza body is empty; the data travels in the register extension, whose element name
        // and namespace are empty and whose XML is the builder's output.
        Message msg = new Message();
        msg.setType(Message.Type.chat);
        msg.setTo("service.sip");
        msg.setBody("");

        final XmlStringBuilder xml = new XmlStringBuilder();
        xml.openElement("register");
        xml.optElement("app-id", appId);
        xml.optElement("token", token);
        xml.optElement("type", tokenType);
        xml.closeElement("register");

        msg.addExtension(new ExtensionElement() {
            @Override public CharSequence toXML() { return xml; }
            @Override public String getElementName() { return ""; }
            @Override public String getNamespace() { return ""; }
        });

        // Send failures are only printed, so the caller gets no sign that registration was not
        // sent.
        try {
            IMService.getConnection().sendStanza(msg);
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: reconnectingIn " + seconds + " seconds.");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: RECONNECTION failed > " + e.getMessage());
    }

    @Override
    public void reconnectionSuccessful() {
        XmppLogger.log("XMPP - MyReconnectionManager","@Ren: RECONNECTION successful");
        // The thread count is used only for its logging; the return value is discarded.
        countReconnectThreads();
    }

    /*
    * reconnect only while not authenticated and not in debug mode
    */
    private boolean canReconnect() {
        boolean ok = !connection.isAuthenticated() && !PushConfig.isDebugMode();
        if (!ok) {
            XmppLogger.log("XMPP - MyReconnectionManager","@Ren WOW, NO need to reconnect, stop now");
        }
        return ok;
    }

    private void reconnect() {
        XmppLogger.log("XMPP - MyReconnectionManager","reconnect");
        connectionStateHelper.reconnect();
    }

    /**
     * Applies only the canReconnect guard and checks no network state itself.
     */
    public void reloginIfNetworkUp() {
        XmppLogger.log("XMPP - MyReconnectionManager","reloginWhenNetworkConnected");
        if (canReconnect()) {
            reconnect();
        }
    }

    public void onNetworkChanged() {
        // Pausing the manager on a network change stops reconnect attempts until resume is called
        // again.
        connectionStateHelper.pause();
    }

    private void broadcastState(String state) {
        XmppLogger.log("XMPP - MyReconnectionManager",">>>>>>>>>> broadcastConnectionState = "+ state);
        IMService.broadcastConnectionState(state);
    }

    /**
     * Counts live threads whose name contains "XMPP Reconnection Thread", logging each with its
     * state.
     */
    public static int countReconnectThreads(){
        // A snapshot of the live threads taken at call time; threads that start later are not
        // counted.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        int counter = 0;
        for (Thread t : threads) {

            if (t.getName().contains("XMPP Reconnection Thread")){
                XmppLogger.log("XMPP - MyReconnectionManager", "Thread NAME = " + t.getName() + " " + t.getState().name());
                counter++;
            }
        }
        return counter;
    }
}
