/*
 * Wraps a tinyWRAP MessagingSession to send SIP MESSAGE requests or to stand for received ones,
 * keeping each live wrapper in a static map until it is released. sendMessage and
 * sendMessageWithType are one-shot: they check registration, create a session for the normalized
 * destination, send, and release it at once. sendContent picks a content type from the payload's
 * opening text and then calls sendWithContentType, which adds the header and copies the payload
 * into a direct buffer.
 */
package org.norlevan.ngn.sip;

import android.util.Log;

import java.nio.ByteBuffer;

import org.doubango.tinyWRAP.MessagingSession;
import org.doubango.tinyWRAP.SipMessage;
import org.doubango.tinyWRAP.SipSession;
import org.norlevan.wifi.NgnEngine;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.utils.ObservableMap;

/**
 * Sends and receives SIP MESSAGE requests. Live instances are kept in mSessions, keyed by getId().
 */
public class MessageSession extends NgnSipSession {

	private static String TAG = MessageSession.class.getCanonicalName();
	private static int sCount = 0;

	private final MessagingSession messagingSession;
	private static final ObservableMap<Long, MessageSession> mSessions = new ObservableMap<Long, MessageSession>(true);


	public static MessageSession createFromMessage(NgnSipStack ngnSipStack, org.doubango.tinyWRAP.MessagingSession messagingSession2,
			SipMessage sipMessage) {
		// The message's "f" value, or null when there is no message, becomes this session's To
		// URI.
		String from = sipMessage == null ? null : sipMessage.a("f");
		final MessageSession session = new MessageSession(ngnSipStack, messagingSession2, from);
		mSessions.put(session.getId(), session);
		return session;
	}

	public static MessageSession create(NgnSipStack ngnSipStack, String from) {
		synchronized (mSessions) {
			final MessageSession session = new MessageSession(ngnSipStack, null, from);
			mSessions.put(session.getId(), session);
			return session;
		}
	}

	/**
	 * A null session or one no longer in the map is ignored, so a second release does nothing.
	 */
	public static void releaseSession(final MessageSession session) {
		synchronized (mSessions) {
			if (session != null && mSessions.containsKey(session.getId())) {
				final long id = session.getId();
				session.delete();
				mSessions.remove(id);
			}
		}
	}

	public static void releaseSessionById(final long sessionId) {
		synchronized (mSessions) {
			// findSession re-enters the same monitor, which Java allows, so the lookup and the
			// removal happen under one lock.
			MessageSession session = findSession(sessionId);
			if (session != null) {
				session.delete();
				mSessions.remove(sessionId);
			}
		}
	}

	public static MessageSession findSession(final long id) {
		synchronized (mSessions) {
			if (mSessions.containsKey(id)) {
				return mSessions.get(id);
			}
		}
		return null;
	}

	public static boolean sendMessage(String message, String destination) {
		return sendMessageWithType(message, destination, null);
	}

	public static boolean sendMessageWithType(String message, String destination, String messageType) {
		SipService sipService = NgnEngine.getInstance().getSipService();
		// When not registered, this returns false before any session is created.
		if(!sipService.isRegistered()){
			Log.e(TAG, "Not registered");
			return false;
		}

		destination = IdentityUtils.normalizeNumber(destination);

		MessageSession messageSession = create(sipService.getSipStack(), destination);
		// A null type lets sendContent pick one from the payload; the session is released right
		// after the send, whatever its result.
		boolean sent = messageType == null ? messageSession.sendContent(message) :
            messageSession.sendWithContentType(messageType, message);

		releaseSession(messageSession);
		return sent;
	}

	protected MessageSession(NgnSipStack ngnSipStack, org.doubango.tinyWRAP.MessagingSession messagingSession2,
			String from) {
		super(ngnSipStack);
		this.messagingSession = messagingSession2 == null ? new MessagingSession(ngnSipStack) : messagingSession2;

		super.init();
		super.setSigCompId(ngnSipStack.getSigCompId());
		// The from argument is stored as the To URI, so for outgoing sends it is the destination.
		super.setToUri(from);
	}

	@Override
	protected SipSession getSession() {
		return this.messagingSession;
	}
    
    /**
     * Checks run in order and are case-sensitive: "<?xml" with "<conference" gives
     * application/presentation+xml even if "<command " also appears, with "<command " gives
     * application/cmd+xml, and otherwise text/xml; "<html>" gives text/html; anything else,
     * including "", gives text/plain.
     */
    public boolean sendContent(String content) {
        String messageType = "text/plain";
        if (content.startsWith("<?xml")){
            messageType = "text/xml";
            if(content.contains("<conference")){
                messageType = "application/presentation+xml";
            }
            else if(content.contains("<command ")){
                messageType = "application/cmd+xml";
            }            
        } 
        
        else if(content.startsWith("<html>")){
            messageType = "text/html";
        }
        
        return sendWithContentType(messageType, content);
        
    }
    
    public boolean sendWithContentType(String messageType, String payload) {
        
        
        super.addHeader("Content-Type", messageType);
        
        // getBytes() uses the platform default charset, and the buffer is sized to the byte count:
        // under UTF-8, "é" takes 2 bytes, so the capacity is passed rather than the string length.
        final byte[] data = payload.getBytes();
        final ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
        bb.put(data);
        return this.messagingSession.a(bb, bb.capacity());
    }

	public boolean isPending() {
		return this.messagingSession.b();
	}

	public boolean isDone() {
		return this.messagingSession.c();
	}
}
