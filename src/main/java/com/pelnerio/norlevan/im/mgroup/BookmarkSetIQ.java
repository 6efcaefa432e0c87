/*
 * Builds a set-type IQ that stores one conference bookmark: an sf:group query holding a storage
 * element with a single conference entry. setConference must be called before serialisation,
 * because getIQChildElementBuilder calls toXml on the entry directly.
 */
package com.pelnerio.norlevan.im.mgroup;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class BookmarkSetIQ extends IQ{
	
	ConferenceEntry conference;
	
	public BookmarkSetIQ() {
		super("query", "sf:group");
		this.setType(IQ.Type.set);
	}
	
	public void setConference(String jid, String nick){
		conference = new ConferenceEntry(jid, nick);
	}
	
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.append(conference.toXml());
		return xml;
	}
	
	private class ConferenceEntry{
		
		// Conference data
        public String name;
        public String jid;
        /**
         * Always written as true, since nothing in this class changes it.
         */
        private boolean autoJoin = true;
        public String nick; 
		
		private ConferenceEntry(String jid, String nick){
			
			this.jid = jid;
            this.nick = nick;
            // The name attribute takes the same value as the JID.
            this.name = jid;
		}
		
        /**
         * Example: jid r1 and nick Ann give <storage><conference name='r1' autojoin='true'
         * jid='r1'><nick>Ann</nick></conference></storage>. A null name, jid or nick is left out,
         * and every value is XML-escaped.
         */
        public String toXml() {

            final StringBuilder sb = new StringBuilder();
                sb.append("<storage>");
                sb.append("<conference");
                if (name != null) {
                    sb.append(" name='");
                    sb.append(StringUtils.escapeForXml(name));
                    sb.append("'");
                }
                
                sb.append(" autojoin='");
                sb.append(String.valueOf(autoJoin));
                sb.append("'");
                if (jid != null) {
                    sb.append(" jid='");
                    sb.append(StringUtils.escapeForXml(jid));
                    sb.append("'");
                }
                sb.append(">");
                
                if (nick != null) {
                    sb.append("<nick>");
                    sb.append(StringUtils.escapeForXml(nick));
                    sb.append("</nick>");
                }
                
            sb.append("</conference>");
                
            sb.append("</storage>");  	
            return sb.toString();
        }
	}
	

}
