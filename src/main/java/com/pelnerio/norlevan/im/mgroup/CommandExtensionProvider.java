/*
 * Reads and writes the x extension in the jabber:x:sf:command namespace carried on messages. The
 * provider gathers the text of the recognised child elements into a map until the x end tag, then
 * turns it into a CommandExtension holding one command: an invite, a missed-call notice or a burn
 * marker. The nested command classes write themselves back to XML. They also offer static lookups
 * that pull their command out of a received Message, and static attach helpers that add a new
 * extension to a message.
 */
package com.pelnerio.norlevan.im.mgroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.norlevan.ngn.media.NgnMediaType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.pelnerio.norlevan.messaging.Utils.EventMessage;

public class CommandExtensionProvider extends ExtensionElementProvider{

	@Override
	public Element parse(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
		return parseCommand(parser, depth);
	}
	
	public ExtensionElement parseCommand(XmlPullParser parser, int depth) throws IOException, XmlPullParserException {
		// Keys are element names; if an element repeats, the last text read wins.
		Map<String, String> data = new HashMap<String, String>();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if(eventType == XmlPullParser.START_TAG){
            	String name = parser.getName();
            	if(name.equals("burn")){
            		// For burn only its presence is recorded; its text is not read.
            		data.put("burn", "1");
            	}else{
            		if(isCommandField(name)){
                    	data.put(name, parser.nextText());
                    }
            	}
            	
            }else if(eventType == XmlPullParser.END_TAG){
            	// The loop ends at the first end tag named x.
            	if(parser.getName().equals("x")){
            		done = true;
            	}
            }
        }

        // action is checked before burn, so an extension with both becomes the action's command.
        // An unknown action, or neither key, returns null.
        if(data.containsKey("action")){
        	if(data.get("action").equals("invite_more")){
        		return new CommandExtension(
        				new InviteCommand(data.get("inviter"), 
        						data.get("invitee")));
        	}else if(data.get("action").equals("notify_missed_call")){
        		return new CommandExtension(
        				new MissedCallCommand(parseMediaType(data.get("mediatype")), data.get("call_code")));
        	}
        }else if(data.containsKey("burn")){
        	return new CommandExtension(new BurnCommand());
        }
        
        return null;
        
	}
	
	/**
	 * Only these five names are stored; any other element is passed over without reading its text.
	 */
	private boolean isCommandField(String field){
		if(field.equals("action") 
				|| field.equals("inviter") 
				|| field.equals("invitee")
				|| field.equals("mediatype")
				|| field.equals("call_code")
				){
			return true;
		}
		return false;
	}
	
	private NgnMediaType parseMediaType(String text){
		// Defaults to AudioVideo. For example, VIDEO maps to Video, while null or screen stays
		// AudioVideo.
		NgnMediaType mediaType = NgnMediaType.AudioVideo;
	    	
	    if(NgnMediaType.Audio.name().equalsIgnoreCase(text)){
	    	mediaType = NgnMediaType.Audio;
	    }else if(NgnMediaType.Video.name().equalsIgnoreCase(text)){
	    	mediaType = NgnMediaType.Video;
	    }
	    	
	    return mediaType;
	}
	
	/**
	 * Each constructor sets one of the three command fields, and toXML checks them in the order
	 * invite, burn, missed call.
	 */
	public static class CommandExtension implements ExtensionElement{
		private InviteCommand groupNotify;
		private MissedCallCommand directNotify;
		private BurnCommand burn;
		
		public CommandExtension(InviteCommand groupNotify) {
			super();
			this.groupNotify = groupNotify;
		}
		
		public CommandExtension(BurnCommand burn) {
			super();
			this.burn = burn;
		}
		
		public CommandExtension(MissedCallCommand directNotify) {
			super();
			this.directNotify = directNotify;
		}
		
		public MissedCallCommand getDirectNotify() {
			return directNotify;
		}
		
		public InviteCommand getGroupNotify() {
			return groupNotify;
		}
		
		public BurnCommand getBurn() {
			return burn;
		}
		
		@Override
		public CharSequence toXML() {
			XmlStringBuilder sb = new XmlStringBuilder(this).rightAngleBracket();
			// Each branch wraps the command in its own element and closes x inside the branch. For
			// example, an invite gives <x
			// xmlns='jabber:x:sf:command'><group_notify><action>invite_more</action><inviter>..</inviter><invitee>..</invitee></group_notify></x>.
			if(groupNotify != null){
				sb.openElement("group_notify");
				sb.optElement(groupNotify);
				sb.closeElement("group_notify");
				sb.closeElement(this);
			}else if(burn != null){
				sb.openElement("burn");
				sb.optElement(burn);
				sb.closeElement("burn");
				sb.closeElement(this);
			}else if(directNotify != null){
				sb.openElement("direct_notify");
				sb.optElement(directNotify);
				sb.closeElement("direct_notify");
				sb.closeElement(this);
			}
			return sb;
		}
		
		@Override
		public String getElementName() {
			return "x";
		}
		@Override
		public String getNamespace() {
			return "jabber:x:sf:command";
		}
	}
	
	/**
	 * Base for commands that carry an action element; optElement writes action only when it is
	 * non-null.
	 */
	public static class ActionCommand implements Element{
		protected String action;
		protected void setAction(String action) {
			this.action = action;
		}
		
		@Override
		public CharSequence toXML() {
			return buildXml();
		}
		
		private XmlStringBuilder buildXml(){
			XmlStringBuilder xml = new XmlStringBuilder();
			xml.optElement("action", action);
			return xml;
		}
		
		/**
		 * Returns the invite command from the message's command extension. A missed-call or burn
		 * extension, or no extension at all, gives null.
		 */
		public static ActionCommand getFromMessage(Message p) {
			ExtensionElement ext = p.getExtension("jabber:x:sf:command");
			if(ext != null){
				InviteCommand mc = ((CommandExtension)ext).getGroupNotify();
				if(mc != null){
					return mc;
				}
			}
			return null;
		}
	}
	
	public static class InviteCommand extends ActionCommand{
		
		private String inviter;
		private String invitee;
		
		public InviteCommand(String inviter, String invitee) {
			super();
			this.inviter = inviter;
			this.invitee = invitee;
			setAction("invite_more");
		}
		
		@Override
		public CharSequence toXML() {
			// The parent's builder is cast back so that inviter and invitee are appended after
			// action.
			XmlStringBuilder xml = (XmlStringBuilder) super.toXML();
			xml.optElement("inviter", getInviter());
			xml.optElement("invitee", getInvitee());
			return xml;
		}
		
		public String getInviter(){
			return inviter;
		}
		
		public String getInvitee() {
			return invitee;
		}
		
		public static void attachInvite(EventMessage emsg, String inviter, String inviteeNames){
    		InviteCommand m = new InviteCommand(inviter, inviteeNames);
        	CommandExtension m_ext = new CommandExtension(m);
        	emsg.getMessage().addExtension(m_ext);
		}
	}
	
	/**
	 * Writes action the same way as ActionCommand, but as a separate base, so MissedCallCommand is
	 * not an ActionCommand.
	 */
	public static class CommandBase implements Element{
		
		protected String action;
		protected void setAction(String action) {
			this.action = action;
		}
		
		@Override
		public CharSequence toXML() {
			return buildXml();
		}
		
		private XmlStringBuilder buildXml(){
			XmlStringBuilder xml = new XmlStringBuilder();
			xml.optElement("action", action);
			return xml;
		}
	}
	
	public static class MissedCallCommand extends CommandBase{
		
		private NgnMediaType mediaType;
		private String callCode;
		
		public MissedCallCommand(NgnMediaType mediaType, String callCode) {
			super();
			this.mediaType = mediaType;
			this.callCode = callCode;
			setAction("notify_missed_call");
		}
		
		public NgnMediaType getMediaType(){
			return mediaType;
		}
		
		public String getCallCode() {
			return callCode;
		}
		
		
		@Override
		public CharSequence toXML() {
			XmlStringBuilder xml = (XmlStringBuilder) super.toXML();
			// Writes the media type in lower case, for example Video becomes video, which
			// parseMediaType reads back case-insensitively. mediaType must be non-null here.
			xml.optElement("mediatype", mediaType.name().toLowerCase());
			xml.optElement("call_code", getCallCode());
			return xml;
		}
		
		public static MissedCallCommand getFromMessage(Message p) {
			ExtensionElement ext = p.getExtension("jabber:x:sf:command");
			if(ext != null){
				MissedCallCommand mc = ((CommandExtension)ext).getDirectNotify();
				if(mc != null){
					return mc;
				}
			}
			return null;
		}
		
		public static void attachMissedCall(Message message, NgnMediaType mediaType, String callCode){
			// The body is set to the empty string before the extension is attached.
			message.setBody("");
			MissedCallCommand mcall = new MissedCallCommand(mediaType, callCode);
			CommandExtension mcall_ext = new CommandExtension(mcall);
			message.addExtension(mcall_ext);
		}
	}
	
	public static class BurnCommand implements Element{
		@Override
		public CharSequence toXML() {
			// Writes nothing, so the burn element in CommandExtension comes out empty.
			return new XmlStringBuilder();
		}
		
		public static BurnCommand getBurn(Message p) {
			ExtensionElement ext = p.getExtension("jabber:x:sf:command");
			if(ext != null){
				// Returns null when the extension holds a different command.
				return ((CommandExtension)ext).getBurn();
			}
			return null;
		}
		
		public static void attachBurn(EventMessage emsg){
			BurnCommand m = new BurnCommand();
        	CommandExtension m_ext = new CommandExtension(m);
        	emsg.getMessage().addExtension(m_ext);
		}
	}
}
