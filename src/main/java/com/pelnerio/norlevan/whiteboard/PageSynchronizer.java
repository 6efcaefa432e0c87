/*
 * Tracks the keys still outstanding for one document page, and notifies observers with a Bundle
 * naming the document and page whenever a removal leaves the set empty.
 */
package com.pelnerio.norlevan.whiteboard;

import android.os.Bundle;

import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

public class PageSynchronizer extends Observable {

	private Set<String> pendingKeys = new TreeSet<String>();
	private String documentId;
	private int pageId;

	public PageSynchronizer(String documentId, int pageId) {
		this.documentId = documentId;
		this.pageId = pageId;
	}

	/**
	 * Returns false if the key is already pending.
	 */
	public boolean addPending(String key) {
		synchronized (pendingKeys) {
			return pendingKeys.add(key);
		}
	}
	
	public boolean removePending( String key ) {
		synchronized (pendingKeys) {
			boolean result = pendingKeys.remove(key);	
			// Checked after every removal, even of an absent key, so removing from an already
			// empty set notifies again. setChanged is required, or notifyObservers delivers
			// nothing, and observers run while the pendingKeys lock is held.
			if (pendingKeys.isEmpty()) {
				setChanged();
				Bundle bundle = new Bundle();
				bundle.putBoolean("synchronizer", true);
				bundle.putString("document_id", this.documentId);
				bundle.putInt("page_id", this.pageId);
				notifyObservers(bundle);
			}
			return result;
		}
	}
	
	public boolean isIdle() {
		synchronized (pendingKeys) {
			return pendingKeys.isEmpty();
		}
	}
}
