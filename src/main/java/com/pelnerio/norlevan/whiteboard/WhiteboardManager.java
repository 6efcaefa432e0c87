package com.pelnerio.norlevan.whiteboard;

import java.util.Map;
import java.util.TreeMap;

import org.norlevan.ngn.utils.NotifyingObservable;

/**
 * Singleton created on first use. It holds whiteboards keyed by group id.
 */
public class WhiteboardManager extends NotifyingObservable {

	private static WhiteboardManager instance;

	/**
	 * Get the singleton instance of WhiteboardManager.
	 * 
	 * @return the instance of WhiteboardManager.
	 */
	public static WhiteboardManager getInstance() {
		if (instance == null) {
			instance = new WhiteboardManager();
		}

		return instance;
	}

	/** map of whiteboard */
	private Map<String, Whiteboard> whiteboards;

	private WhiteboardManager() {
		whiteboards = new TreeMap<String, Whiteboard>();
	}

	/***
	 * Create a read-only whiteboard with specific group number
	 * @param group group name of a whiteboard
	 * @param port port of the whiteboard
	 * @return new whiteboard
	 */
	public Whiteboard createDefault(String group, String myId, int port,
			String server, String client) {
		// Whiteboards made here are always read-only.
		return create(group, myId, port, server, client, true);
	}

	/***
	 * Create a whiteboard with specific group number and register it by its group id
	 * @param group group name of a whiteboard
	 * @param port port of the whiteboard
	 * @return new whiteboard
	 */
	public Whiteboard create(String group, String myId, int port,
			String server, String client, boolean readOnly) {
		Whiteboard whiteboard = new Whiteboard(myId, server, port, group,
				client);
		whiteboard.setReadOnly(readOnly);
		// A second whiteboard with the same group id replaces the earlier entry.
		whiteboards.put(keyOf(whiteboard), whiteboard);
		return whiteboard;
	}

	private static String keyOf(Whiteboard whiteboard) {
		// The key is the group id as text, so the TreeMap orders keys as strings: "10" sorts
		// before "9".
		return "" + whiteboard.groupId;
	}
}
