// Stand-in for doubango tinyWRAP (the SWIG JNI SIP/media stack, not served): no media, no network.
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** SIP MESSAGE. Sending is accepted at once; a destination registered here receives it. */
public class MessagingSession extends SipSession {
	private boolean done;

	public MessagingSession(SipStack stack) {
		super(stack);
	}

	/** send(payload, length) */
	public boolean a(ByteBuffer payload, int length) {
		byte[] content = new byte[length];
		payload.rewind();
		payload.get(content, 0, length);
		done = true;
		String type = headers.get("Content-Type");
		SipStack.deliverMessage(toUri, stack.impu, type == null ? "text/plain" : type, content);
		return true;
	}

	/** is pending */
	public boolean b() { return !done; }

	/** is done */
	public boolean c() { return done; }
}
