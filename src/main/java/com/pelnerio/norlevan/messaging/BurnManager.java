/*
 * Collects chat messages whose history entries must be deleted after they are seen, and deletes
 * them either at once or later in a batch. checkBurnAfterSeen picks the path: when the sender's
 * chat is the one on screen, the message is queued in pendingBurns, otherwise it is removed from
 * MessageHistory immediately. burnNow later empties the queue on a background thread, holding the
 * same lock the two prepare methods use to add entries.
 */
package com.pelnerio.norlevan.messaging;

import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.util.StringParts;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class BurnManager {
	/**
	 * Created lazily by getInstance; the synchronized getter keeps two threads from building
	 * separate instances.
	 */
	private static BurnManager instance;
	/**
	 * Ordered by remote party and unique id, so one message is kept only once.
	 */
	private Set<NgnHistorySMSEvent> pendingBurns = new TreeSet<>(new Comparator<NgnHistorySMSEvent>() {
		@Override
		public int compare(NgnHistorySMSEvent a, NgnHistorySMSEvent b) {
			// The key is the remote party, a slash, then the unique id, so alice and 42 give
			// alice/42, and adding that pair twice keeps one entry.
			return (a.getRemoteParty() + "/" + a.getUniqueId()).compareTo(b.getRemoteParty() + "/" + b.getUniqueId());
		}
	});

	public static synchronized BurnManager getInstance() {
		if (instance == null) instance = new BurnManager();
		return instance;
	}

	public void checkBurnAfterSeen(String rawJid, String id) {
		String jid = StringParts.beforeSlash(rawJid);
		GroupChatSession.logBurn("BURN @checkBurnAfterReceivedSeenSignal this message: " + jid + ", mid=" + id + ", current " +
				                         "chat-jid=" + ScreenChat.getCurrentPartnerId());
		// The chat is open, so removal waits for burnNow; the lookup uses the id alone, and an
		// unknown id queues nothing.
		if (ScreenChat.getCurrentPartnerId() != null && ScreenChat.getCurrentPartnerId().equals(jid)) {
			NgnHistorySMSEvent event = MessageHistory.getInstance().findMessageById(id);
			GroupChatSession.logBurn("HEHE user is in chat screen now! Event NULL ? " + (event == null));
			if (event != null) {
				// defer until burnNow() runs
				prepareToBurnOwnMessage(event);
			}
		} else {
			boolean removed = MessageHistory.getInstance().removeMessageById(jid, id);
			GroupChatSession.logBurn("HEHE burn it now! Result = " + removed);
		}
	}

	public void prepareToBurnFriendMessage(NgnHistorySMSEvent event) {
		synchronized (pendingBurns) {
			pendingBurns.add(event);
			GroupChatSession.logBurn("BURN @prepareToBurnMessageFromFriend for: " + event.getRemoteParty() + ", id=" + event.getUniqueId());
		}
	}

	public void prepareToBurnOwnMessage(NgnHistorySMSEvent event) {
		synchronized (pendingBurns) {
			pendingBurns.add(event);
			GroupChatSession.logBurn("BURN @prepareToBurnYourMessage for: " + event.getRemoteParty() + ", id=" + event
					.getUniqueId());
		}
	}

	public void burnNow() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				synchronized (pendingBurns) {
					GroupChatSession.logBurn("BURN @burnNow, list size = " + pendingBurns.size());
					MessageHistory history = MessageHistory.getInstance();
					// Iterating inside the lock makes adds from the prepare methods wait until the
					// set is cleared, so no entry added meanwhile is cleared unburned.
					for (NgnHistorySMSEvent event : pendingBurns) {
						boolean removed = history.removeMessageById(event.getRemoteParty(), event.getUniqueId());
						GroupChatSession.logBurn("BURN burn after I read it! Result = " + removed + " for " + event
								.getRemoteParty() + ", " + event.getUniqueId());
					}
					pendingBurns.clear();
				}
			}
		}.start();
	}

}
