/*
 * Checks chat rules through the production classes: custom XMPP extensions are parsed and written
 * back, group member lists are edited, message history is paged and unseen messages are counted,
 * burn-after-reading removes messages, and the reconnect backoff grows. The tests reach the shared
 * singletons MessageHistory, BurnManager and ReconnectionManager through getInstance. The history
 * test measures the conversation's size with getEventsByRemoteParty instead of assuming a fixed
 * count.
 */
package com.pelnerio.norlevan.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.CommandProvider;
import com.pelnerio.norlevan.messaging.Utils.EventProvider;
import com.pelnerio.norlevan.messaging.Utils.IqRoomLeave;
import com.pelnerio.norlevan.messaging.Utils.TimestampProvider;

import java.lang.reflect.Method;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat layer rests on, through its own classes. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
	@Test
	public void appExtensionsParseThroughTheRegisteredProvidersAndWriteBack() throws Exception {
		IMService.isReady(); // its static part registers the providers
		// Both fragments use single quotes, while the serializer may emit double quotes, so the
		// comparisons below swap every single quote for a double quote on both sides before
		// comparing.
		String ack = "<x xmlns='jabber:x:sevent'><request/><id>m1</id></x>";
		String cmd = "<x xmlns='jabber:x:norlevan:command'><code>-1</code></x>";
		// One stanza carries both custom extensions and a bare timestamp element, so all three
		// providers run on a single parse.
		Message m = PacketParserUtils.parseStanza("<message xmlns='jabber:client' from='01002@sip/phone' id='s1'><body>hi</body>" + ack + cmd
				+ "<timestamp>1700000000000</timestamp></message>");
		EventProvider.EventElement e = (EventProvider.EventElement) m.getExtension("jabber:x:sevent");
		assertTrue(e.isRequest());
		assertEquals("m1", e.getId());
		assertEquals(ack.replace('\'', '"'), e.toXML().toString().replace('\'', '"'));
		CommandProvider.CommandElement c = (CommandProvider.CommandElement) m.getExtension("jabber:x:norlevan:command");
		assertEquals(-1, c.getCode());
		assertEquals(cmd.replace('\'', '"'), c.toXML().toString().replace('\'', '"'));
		// The timestamp element has no namespace of its own and inherits jabber:client from the
		// message, so it is looked up by element name plus that namespace.
		assertEquals("1700000000000", ((TimestampProvider.TimestampElement) m.getExtension("timestamp", "jabber:client")).getValue());
		// A code that is not a number still parses, and it reads back as 0 rather than failing the
		// stanza.
		Message bad = PacketParserUtils.parseStanza("<message xmlns='jabber:client'><x xmlns='jabber:x:norlevan:command'><code>yes</code></x></message>");
		assertEquals(0, ((CommandProvider.CommandElement) bad.getExtension("jabber:x:norlevan:command")).getCode());

		// The reason type comes from the constructor and the element text from setReason, and both
		// appear in the serialized leave element.
		IqRoomLeave leave = new IqRoomLeave();
		IqRoomLeave.LeaveReason reason = new IqRoomLeave.LeaveReason("none");
		reason.setReason("r1@conference.sip");
		leave.setLeaveReason(reason);
		// The test checks with contains rather than equals because the IQ wrapper adds its own
		// attributes around the leave child.
		assertTrue(leave.toXML().toString().replace('\'', '"')
				.contains("<leave xmlns=\"sf:room\"><reason type=\"none\">r1@conference.sip</reason></leave>"));
	}

	@Test
	public void aMemberWhoseIdEndsAnotherMembersIdJoinsAndLeavesAsItsOwnEntry() {
		// The string "01@sip" ends with "1@sip", but that does not count as membership, so "1@sip"
		// is appended after a comma.
		assertEquals("01@sip,1@sip", ChatUtils.computeNewMemberList("01@sip", "1@sip", false));
		// Removal matches whole entries only: "01@sip" survives, and the other members keep their
		// order.
		assertEquals("01@sip,2@sip", ChatUtils.computeNewMemberList("1@sip,01@sip,2@sip", "1@sip", true));
	}

	/**
	 * Builds a stored SMS event whose content "text " + id lets assertions tell events apart,
	 * stamped with the current time.
	 */
	static NgnHistorySMSEvent event(String party, String id, NgnHistoryEvent.StatusType status) {
		NgnHistorySMSEvent e = new NgnHistorySMSEvent(party, status);
		e.setUniqueId(id);
		e.setContent("text " + id);
		e.setStartTime(System.currentTimeMillis());
		return e;
	}

	@Test
	public void historyPagesNewestFirstAndCountsUnseenPerConversation() {
		MessageHistory history = MessageHistory.getInstance();
		for (int i = 0; i < 50; i++) {
			history.saveMessage(event("01002@sip", "p" + i, NgnHistoryEvent.StatusType.Incoming));
		}
		int all = history.getEventsByRemoteParty("01002@sip").size(); // the 50 messages and the day's date marker
		// Page 0 holds the newest messages and ends with the newest, p49.
		List<NgnHistorySMSEvent> page = history.loadMessages("01002@sip", 0);
		assertEquals("text p49", page.get(page.size() - 1).getContent());
		assertTrue(page.size() < all);
		// Starting at offset page.size() and asking for 40, more than remain, returns every
		// remaining event; if page 0 held 20 of 51 events, the call would return the 31 older
		// ones.
		List<NgnHistorySMSEvent> older = history.getMessagesInRange("01002@sip", page.size(), 40);
		assertEquals(all - page.size(), older.size());
		// The full list keeps the older events at indices 0 to older.size() - 1, and the first
		// event of page 0 follows straight after them.
		assertEquals(page.get(0).getUniqueId(), ((NgnHistorySMSEvent) history.getEventsByRemoteParty("01002@sip").get(older.size())).getUniqueId());

		history.addUnseenMessage(history.findMessageById("p1"));
		history.addUnseenMessage(history.findMessageById("p2"));
		// Adding p2 a second time is not counted again: 01002 ends with 2 unseen (p1, p2), and q1
		// brings the total to 3.
		history.addUnseenMessage(history.findMessageById("p2"));
		history.addUnseenMessage(event("01003@sip", "q1", NgnHistoryEvent.StatusType.Incoming));
		assertEquals(2, history.getUnseenCount("01002@sip"));
		assertEquals(3, history.getTotalUnseen());
		// Only this conversation is cleared, so the total falls from 3 to 1, which is q1's count.
		history.markConversationSeen("01002@sip");
		assertEquals(0, history.getUnseenCount("01002@sip"));
		assertEquals(1, history.getTotalUnseen());
		// A party with no unseen entries reports 0 rather than failing.
		assertEquals(0, history.getUnseenCount("nobody@sip"));
	}

	@Test
	public void burnWaitsForLeavingTheOpenChatAndIsImmediateOtherwise() throws Exception {
		MessageHistory history = MessageHistory.getInstance();
		// b1 is a sent message with no burning delay, while b2 is an incoming message with a 5
		// delay that is held while the chat is open.
		NgnHistorySMSEvent mine = event("01002@sip", "b1", NgnHistoryEvent.StatusType.Delivered);
		mine.setBurningDelay(0);
		NgnHistorySMSEvent theirs = event("01002@sip", "b2", NgnHistoryEvent.StatusType.Incoming);
		theirs.setBurningDelay(5);
		history.saveMessage(mine);
		history.saveMessage(theirs);
		// The sender is given as a full JID with a resource, and it still matches the bare party
		// the message was stored under.
		BurnManager.getInstance().checkBurnAfterSeen("01002@sip/phone", "b1"); // chat not open: burnt at once
		assertNull(history.findMessageById("b1"));

		NgnHistorySMSEvent mine2 = event("01003@sip", "b3", NgnHistoryEvent.StatusType.Delivered);
		mine2.setBurningDelay(0);
		history.saveMessage(mine2);
		// A new event with no burning delay set does not need burning.
		assertFalse(new NgnHistorySMSEvent("01003@sip", NgnHistoryEvent.StatusType.Incoming).needBurning());
		BurnManager.getInstance().prepareToBurnFriendMessage(theirs); // shown in the open chat
		assertTrue(history.findMessageById("b2") != null);
		BurnManager.getInstance().burnNow(); // the user leaves the chat
		// Burning completes asynchronously, so the test polls up to 100 times at 20 ms, about 2
		// seconds in all.
		for (int i = 0; i < 100 && history.findMessageById("b2") != null; i++) Thread.sleep(20);
		assertNull(history.findMessageById("b2"));
		// b3 belongs to another conversation and was never prepared, so burnNow leaves it alone.
		assertTrue(history.findMessageById("b3") != null);
	}

	@Test
	public void reconnectBackoffDoublesToTwentyFourSecondsAndRestartsShortAfterConnecting() throws Exception {
		ReconnectionManager rm = ReconnectionManager.getInstance();
		// computeBackoff is private and moves its own state forward on each call, so each
		// reflective invoke yields the next delay.
		Method backoff = ReconnectionManager.class.getDeclaredMethod("computeBackoff");
		backoff.setAccessible(true);
		// The delay starts at 2000 and doubles, and 16000 × 2 = 32000 is capped to 24000, which
		// then repeats.
		int[] expected = {2000, 4000, 8000, 16000, 24000, 24000};
		for (int delay : expected) {
			assertEquals(delay, backoff.invoke(rm));
		}
		rm.pause(); // connected: the next outage starts at the minimum again
		// After a pause the sequence restarts at 1000, and after resume it doubles from there to
		// 2000.
		assertEquals(1000, backoff.invoke(rm));
		rm.resume();
		assertEquals(2000, backoff.invoke(rm));
	}
}
