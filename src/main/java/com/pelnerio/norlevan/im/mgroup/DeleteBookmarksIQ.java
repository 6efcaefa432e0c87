/*
 * Builds a set-type IQ asking the server to delete bookmarked conferences. Each addJid queues one
 * JID, and serialisation wraps the queued JIDs in a storage element whose action is delete.
 */
package com.pelnerio.norlevan.im.mgroup;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Request that deletes bookmarked conferences from the server.
 *
 */
public class DeleteBookmarksIQ extends IQ {
    
	/**
	 * JIDs are written in the order they were added, and duplicates are kept.
	 */
	List<DeleteItem> items;
	
	/**
	 * Creates a new empty delete request.
	 */
	public DeleteBookmarksIQ() {
		super("query", "sf:group");
		this.setType(IQ.Type.set);
		items = new LinkedList<DeleteItem>();
	}
	
	public void addJid(String jid){
		DeleteItem item = new DeleteItem(jid);
		items.add(item);
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		StringBuilder sb = new StringBuilder();
		// Example: JIDs a and b give <storage action='delete'><conference
		// jid='a'></conference><conference jid='b'></conference></storage>. With no JIDs the
		// storage element is empty.
		sb.append("<storage action='delete'>");
		for(DeleteItem item : items){
			sb.append(item.toXml());
		}
		sb.append("</storage>");
		xml.append(sb.toString());
		return xml;
	}
	
	private class DeleteItem{
		
		// Conference data
        public String jid;
		
		public DeleteItem(String jid){
			this.jid = jid;
		}
		
        public String toXml() {

            final StringBuilder sb = new StringBuilder();
                sb.append("<conference jid='");
                // Escaped so that quotes or angle brackets in a JID cannot break the attribute.
                sb.append(StringUtils.escapeForXml(jid));
                sb.append("'>");
                
                sb.append("</conference>");
                
            return sb.toString();
        }
	}
	
}
