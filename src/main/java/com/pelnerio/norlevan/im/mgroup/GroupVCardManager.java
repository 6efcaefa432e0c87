/*
 * Keeps one process-wide manager that stores and loads meeting-group vCards over XMPP. getInstance
 * builds it lazily from a connection, and reset drops it so that the next getInstance call builds
 * a fresh one. The ready flag gates every public operation. storeVCard turns a group plus extra
 * fields into a VCard and sends it as a custom set IQ on IMService's connection. loadGroup
 * resolves a bookmark to a group JID, fetches its vCard through Smack's VCardManager with retries
 * and converts it back to a group. Failures are logged and come back as false or null rather than
 * as exceptions.
 */
package com.pelnerio.norlevan.im.mgroup;

import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.model.NgnMeetingGroup;

public class GroupVCardManager {

    /**
     * Volatile so that the unsynchronized null check in getInstance sees a fully built instance.
     */
    private static volatile GroupVCardManager instance;
    private static Object LOCK = new Object();
    private List<String> jidCache;
    /**
     * Set only when the constructor obtains the VCardManager. While it is false, storeVCard
     * returns false and loadGroup returns null.
     */
    private boolean ready = false;
    VCardManager vCardManager;

    /**
     * If getInstanceFor throws, ready stays false and the instance is still kept, but it refuses
     * all work until reset.
     */
    private GroupVCardManager(XMPPConnection conn) {
        try {
            vCardManager = VCardManager.getInstanceFor(conn);
            jidCache = new ArrayList<>();
            ready = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears ready as well as the static instance, so callers still holding the old object get
     * false or null from it instead of using its VCardManager.
     */
    public void reset() {
        synchronized (LOCK) {
            if (!ready) return;
            if (instance != null) {
                ready = false;
                instance = null;
            }
        }
    }

    /**
     * Double-checked locking: the connection is used only on the first call after start or after
     * reset. Later calls return the existing instance, whatever connection they pass.
     */
    public static GroupVCardManager getInstance(XMPPConnection conn) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new GroupVCardManager(conn);
                }
            }
        }
        return instance;
    }

    public boolean storeVCard(NgnMeetingGroup group, Map<String, String> fields) {
        if (!ready) return false;

        VCard vCard = MeetingGroupHelper.toVCard(group);
        // Entries are applied after the group's own fields, so a key in fields overrides the value
        // that toVCard set.
        for (Map.Entry<String, String> field: fields.entrySet()) {
            vCard.setField(field.getKey(), field.getValue());
        }

        boolean result = false;

        try {
            if (IMService.getConnection() == null) return false;

            // Send to the server
            VCardSetIQ setIQ = new VCardSetIQ(vCard);
            // Sends on IMService's current connection, not the one given to getInstance, and
            // blocks until the reply arrives. An error reply throws XMPPErrorException, which ends
            // in a false result.
            IQ response = IMService.getConnection().createStanzaCollectorAndSend(setIQ).nextResultOrThrow();
            if (response != null) {
                result = true;

                ChatUtils.logGroupError("MGBOOKMARK @storeActionVcardToServer: " + response.toString() + ", result = " + result);
            }
        } catch (SmackException.NoResponseException e) {
            ChatUtils.logGroupError("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            ChatUtils.logGroupError("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            ChatUtils.logGroupError("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            ChatUtils.logGroupError("FAIL WHEN storeActionVcardToServer ON SERVER " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public NgnMeetingGroup loadGroup(Bookmark bookmark) {
        if (!ready) return null;
        String groupJid = ChatUtils.toGroupJid(bookmark.getJid());
        VCard vCard = fetchVCard(groupJid);
        ChatUtils.logGroupError("GET VCARD: " + groupJid + ", " + (vCard != null ? vCard.toXML().toString() : "null"));
        return vCard != null ? MeetingGroupHelper.fromVCard(vCard) : null;
    }

    private VCard fetchVCard(String groupJid) {
        Jid jid = null;
        try {
            jid = JidCreate.bareFrom(groupJid);
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
        return jid != null ? fetchVCardForJid(jid.asEntityBareJidIfPossible()) : null;
    }

    /**
     * Makes up to three load attempts. Timeouts, disconnection and other exceptions are retried,
     * and only an XMPP error reply stops early. Loads are serialized on vCardManager. Returns null
     * if every attempt fails or if vCardManager is null.
     */
    private VCard fetchVCardForJid(EntityBareJid jid) {
        VCard vCard = null;
        for (int i = 0; i < 3; i++) {
            // An error answer from the server ends the retries
            boolean serverRejected = false;
            try {
                if (vCardManager != null) {
                    synchronized (vCardManager) {
                        vCard = vCardManager.loadVCard(jid);
                    }
                }
            } catch (XMPPException.XMPPErrorException e) {
                ChatUtils.logGroupError("XMPPErrorException when load vCard = " + e.getMessage());
                serverRejected = true;
            } catch (Exception e) {
                ChatUtils.logGroupError("Exception when load vCard = " + e.getMessage());
                e.printStackTrace();
            }

            if (vCard != null) return vCard;
            if (serverRejected) break;
        }
        return vCard;
    }
}
