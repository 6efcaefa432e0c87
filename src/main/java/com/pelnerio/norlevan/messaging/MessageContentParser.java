/*
 * Classifies a chat event's raw content and fills its media fields, and formats outgoing media
 * messages as one-element XML. parseContent strips an offline-message prefix, then picks one
 * format: an XML element, an HTML fragment, a bare http URL, a `<Location>` text record or a
 * `<LocalAttachment>` path. It sets the event's type code, remote URL, info or local path. The
 * codes it uses are 1 text, 2 image, 3 audio, 4 video, 5 location, 6 vCard and 8 separator.
 * sendLocalMedia builds the matching XML through buildMediaXml and hands it to MessageSession.
 */
package com.pelnerio.norlevan.messaging;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelnerio.norlevan.util.BitmapUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.sip.MessageSession;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageContentParser {
	
	/**
	 * Extension-to-type-code table, filled on first use by getTypeFromExtension rather than at
	 * class load.
	 */
	private static HashMap<String, Integer> extensionTypes = new HashMap<String, Integer>();
	private static int getTypeFromExtension(String name) {
		if (extensionTypes.size() == 0) {
			extensionTypes.put("jpg", 2);
			extensionTypes.put("gif", 2);
			extensionTypes.put("bmp", 2);
			extensionTypes.put("png", 2);
			extensionTypes.put("amr", 3);
			extensionTypes.put("mp3", 3);
			extensionTypes.put("m4a", 3);
			extensionTypes.put("wav", 3);
			extensionTypes.put("au", 3);
			extensionTypes.put("3gp", 4);
			extensionTypes.put("mp4", 4);
			extensionTypes.put("wmv", 4);
			extensionTypes.put("avi", 4);
			extensionTypes.put("flv", 4);
			extensionTypes.put("vcf", 6);
		}
		int idx = name.lastIndexOf('.');
		if (idx < 0) return 0;
		
		String name1 = name.substring(idx+1).toLowerCase();
		if (extensionTypes.containsKey(name1)) {
			return extensionTypes.get(name1);
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Returns the text between the first `open` and the next `close` after it, or null if either
	 * is absent. With open `src="` and close `"`, `<img src="u.png">` yields `u.png`.
	 */
	private static String substringBetween(String text, String open, String close) {
		int start = text.indexOf(open);
		if (start < 0) return null;
		start += open.length();
		int end = text.indexOf(close, start);
		return end < 0 ? null : text.substring(start, end);
	}
	
	/**
	 * Reads the quoted value of the first `="...">` after `key`. For `filename" value="x.mp3">`
	 * and key "filename", the result is `x.mp3`.
	 */
	private static String valueAfterKey(String text, String key) {
		int keyPos = text.indexOf(key);
		return keyPos < 0 ? null : substringBetween(text.substring(keyPos), "=\"", "\">");
	}
	
	
	/**
	 * The first matching branch wins, and its checks run in the order written. The step at the end
	 * then makes a zero type code into text or a separator.
	 */
	public static void parseContent(NgnHistorySMSEvent e) {
		String content = e.getContent();
        
		// The text after the closing bracket and its spaces becomes both the info and the content
		// parsed below.
		if (content.startsWith("[Offline message - ")) {
			
			int pos0 = content.indexOf(']');
			if (pos0 >= 0) {
				int pos1 = pos0+1;
				while (pos1 < content.length() && content.charAt(pos1) == ' ')
					++pos1;
				
				content = content.substring(pos1);
				e.setInfo(content);
			}
		}
		else if (content.matches("[*][*][*] User .+ is offline!")){
			// Leaves the event untouched, so no type code is set for these notices.
			return;
		}
		
		if (content.startsWith("<?xml")) {
			// Ampersands are escaped so that a bare `&` in a URL does not make the pull parser
			// throw.
			if (content.contains("&"))
				content = content.replace("&", "&amp;");
			try {
			    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			    factory.setNamespaceAware(true);  
			    XmlPullParser  xpp;
				xpp = factory.newPullParser();
			    xpp.setInput(new StringReader(content));
			    
			    int eventType;
			    eventType = xpp.getEventType();
			     
			    // Only the first media, location, vCard or link tag is used, because each of them
			    // breaks the loop. A separator tag sets 8 but parsing goes on.
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			    	if(eventType == XmlPullParser.START_DOCUMENT) {} 
			    	else if (eventType == XmlPullParser.START_TAG) {
			    		String name = xpp.getName();
			    		if (name.equalsIgnoreCase("audio")) {
			    			content = xpp.getAttributeValue(null, "src");
			    			e.setRemoteUrl(content);
			    			e.setImType(3);
			    			break;
			    		} else if (name.equalsIgnoreCase("video")) {
			    			content = xpp.getAttributeValue(null, "src");
			    			e.setRemoteUrl(content);
			    			e.setImType(4);
			    			break;
			    		} else if (name.equalsIgnoreCase("img")) {
			    			content = xpp.getAttributeValue(null, "src");
			    			e.setRemoteUrl(content);
			    			e.setImType(2);
			    			break;
			    		} else if (name.equalsIgnoreCase("location")) {
			    			e.setRemoteUrl(xpp.getAttributeValue(null, "img"));
			    			e.setInfo(xpp.getAttributeValue(null, "value"));
			    			e.setImType(5);
			    			break;
			    		} else if (name.equalsIgnoreCase("vcard")) {
			    			content = xpp.getAttributeValue(null, "src");
			    			e.setRemoteUrl(content);
			    			e.setImType(6);
			    			break;
			    		} else if (name.equalsIgnoreCase("separator")) {
			    			e.setImType(8);
			    		} else if (name.equalsIgnoreCase("a")) { // link
			    			// A link sets only the remote URL. Its type stays 0, so the final step
			    			// makes it text with the href as info.
			    			content = xpp.getAttributeValue(null, "href");
			    			e.setRemoteUrl(content);
			    			break;
			    		}
			    	}
			    	eventType = xpp.next();
			    } 
			} 
			catch (XmlPullParserException e1) {
			} 
			catch (IOException e1) {}
		} // xml
		else if (content.startsWith("<html>") && content.endsWith("</html>")) {
			// Location is tested before img because a location fragment also carries a `src="`
			// value.
			if (content.contains("<Location>")) {
				String info = substringBetween(content, "<Location>", "</Location>");
				String url = substringBetween(content, "src=\"", "\"");
				if (info != null && url != null) {
					content = url;
					e.setRemoteUrl(content);
	    			e.setInfo(info);
	    			e.setImType(5);
				}
			}
			else if (content.contains("<img") && content.contains("src=")) {
				String url = substringBetween(content, "src=\"", "\"");
				if (url != null) {
					content = url;
					e.setRemoteUrl(content);
					e.setImType(2);
				}
			}
			else if (content.contains("<object") && content.contains("id=\"MediaPlayer\"")) {
				String url = valueAfterKey(content, "filename");
				if (url != null) {
					content = url;
					e.setRemoteUrl(content);
					e.setImType(3);
				}
			}
			else if (content.contains("<object") && content.contains("type=\"video/quicktime\"")) {
				String url = valueAfterKey(content, "src");
				if (url != null) {
					content = url;
					e.setRemoteUrl(content);
					e.setImType(4);
				}
			}
			else if (content.contains("<object") && content.contains("id=\"Video\"")) {
				String url = valueAfterKey(content, "url");
				if (url != null) {
					content = url;
					e.setRemoteUrl(content);
					e.setImType(4);
				}
			}
		}
		else if (content.startsWith("http://")){
			// The type code is set even when it is 0. The URL is kept only for known extensions.
			int imType = getTypeFromExtension(content);
			e.setImType(imType);
			if (imType != 0) {
                e.setRemoteUrl(content);
			}
		}
		else if ((content.startsWith("<Location>") && content.contains("</>::")) ||
				 (content.startsWith("<LocalAttachment>") && content.contains("</>::") && content.substring(content.indexOf("</>::")+5).startsWith("<Location>"))) {
			// The URL comes after the last `</>::` marker, and is cleared unless it is an http
			// URL.
			e.setRemoteUrl(content.substring(content.lastIndexOf("</>::") + 5));
			if (!e.getRemoteUrl().startsWith("http://"))
				e.setRemoteUrl(null);
			String info = content.substring(content.indexOf("<Location>")+10);
			int infoEnd = info.indexOf("</>::");
			e.setInfo(infoEnd >= 0 ? info.substring(0, infoEnd) : info);
			e.setImType(5);
		}
		else if (content.startsWith("<LocalAttachment>")) {
			int imType = getTypeFromExtension(content);
			e.setImType(imType);
			if (imType != 0) {
				// The local path is whatever follows the tag.
				e.setLocalPath(content.substring("<LocalAttachment>".length()));
			}
		}

        if (e.getImType() == 0) {
			if (content.contains("<<mm_ChatType.Separator>>")) {
				e.setImType(8);
			}
			else {
				e.setImType(1);
				e.setInfo(content);
			}
        }
        else {
        	// For media types the raw content is nulled, and the remote URL, info or local path
        	// carry the message.
        	e.setContent(null);
        }
	}

    /**
     * For 2, `info` is raw attribute text inserted after src. For 5, it is the location value.
     * Types 3, 4 and 6 ignore it, and any other code returns `info` itself.
     */
    private static String buildMediaXml(int imType, String remoteUrl, String info) {

        String content = info;

        switch (imType) {
            case 2:
                content = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<img src=\"%s\"%s />", remoteUrl, info);
                break;
            case 3:
                content = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<audio src=\"%s\" />", remoteUrl);
                break;
            case 4:
                content = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<video src=\"%s\" />", remoteUrl);
                break;
            case 5:
                content = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<location value=\"%s\" img=\"%s\" />", info, remoteUrl);
                break;
            case 6:
                content = String.format("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\r\n<vcard src=\"%s\" />", remoteUrl);
                break;
        }

        return content;
    }


    public static void sendLocalMedia(NgnHistorySMSEvent e, String uploadUrl) {

        // Nothing is sent without a local file path.
        if (TextUtils.isEmpty(e.getLocalPath())) {
            return;
        }
        String info = null;

        if (e.getImType() == 2) { // image

            BitmapFactory.Options opt = BitmapUtils.readImageBounds(e.getLocalPath());
            String optHeader = "";
            // Tall images are scaled to a height of 200 with the width kept in proportion. A
            // 300x400 image gives width (200*300)/400 = 150.
            if (opt != null && opt.outHeight > 200) {
                optHeader = " height=\"200\" width=\""+(200*opt.outWidth)/opt.outHeight+"\"";
            }

            info = optHeader;
        }
        else if (e.getImType() == 5) { // location

            info = e.getInfo();
        }

        // The uploaded file's URL, not the local path, goes into the message.
        MessageSession.sendMessage(buildMediaXml(e.getImType(), uploadUrl, info), e.getRemoteParty());
    }

    public static void sendMessage(String message, String remoteParty) {
        MessageSession.sendMessage(message, remoteParty);
    }
}
