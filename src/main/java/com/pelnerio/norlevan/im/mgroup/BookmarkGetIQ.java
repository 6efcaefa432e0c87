/*
 * Builds the request for the stored bookmark list, an sf:group query wrapping an empty
 * storage:bookmarks storage element.
 */
package com.pelnerio.norlevan.im.mgroup;

import org.jivesoftware.smack.packet.IQ;

public class BookmarkGetIQ extends IQ{
	
	public BookmarkGetIQ() {
		super("query", "sf:group");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the query's opening tag so that the storage element becomes its child.
		xml.rightAngleBracket();
		xml.append("<storage xmlns='storage:bookmarks'/>");
		return xml;
	}

}
