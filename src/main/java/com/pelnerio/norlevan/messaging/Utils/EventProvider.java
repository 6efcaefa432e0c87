/*
 * A Smack provider for the server event element. parse walks the children until the element
 * closes, setting request when a request child appears and id from the id text. EventElement
 * writes the same shape back.
 */
package com.pelnerio.norlevan.messaging.Utils;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Server event: &lt;x xmlns="jabber:x:sevent"&gt;&lt;request/&gt;&lt;id&gt;stanza id&lt;/id&gt;&lt;/x&gt;.
 * The server sends it back when it has received the message with that id.
 */
public class EventProvider extends ExtensionElementProvider<EventProvider.EventElement> {

    @Override
    public EventElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        EventElement element = new EventElement();
        // The loop ends at the end tag at initialDepth, which closes the x element itself.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("request".equals(parser.getName())) {
                    // Only the request element's presence counts; its content is ignored.
                    element.request = true;
                } else if ("id".equals(parser.getName())) {
                    // The id text is kept untrimmed, and when several id children appear the last
                    // one wins.
                    element.id = parser.nextText();
                }
            }
        }
        return element;
    }

    public static class EventElement implements ExtensionElement {
        /**
         * Both fields keep their defaults, false and null, when the matching child is absent.
         */
        private boolean request;
        private String id;

        public EventElement() {
        }

        public boolean isRequest() {
            return request;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "jabber:x:sevent";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this).rightAngleBracket();
            if (request) {
                xml.emptyElement("request");
            }
            // optElement leaves out id when it is null; request true with id "m1" gives <x
            // xmlns="jabber:x:sevent"><request/><id>m1</id></x>.
            xml.optElement("id", id);
            return xml.closeElement(this);
        }
    }
}
