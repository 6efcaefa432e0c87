/*
 * Carries the bookmarks parsed from a server reply, filled in order through addBookmark.
 */
package com.pelnerio.norlevan.im.mgroup;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class BookmarkListIQ extends IQ{
	
	private final List<Bookmark> bookmarks;
	
	public BookmarkListIQ() {
		super("query", "sf:group");
		bookmarks = new ArrayList<Bookmark>();
	}
	
	public void addBookmark(Bookmark bookmark){
		bookmarks.add(bookmark);
	}
	
	public List<Bookmark> getBookmarks() { 
		// Returns the list this IQ holds, so a change made through it changes the IQ's contents.
		return bookmarks; 
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Adds no child content, so serialising this IQ gives an empty query element.
		return xml;
	}
}
