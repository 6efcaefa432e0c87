package com.pelnerio.norlevan.messaging.Utils;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the server's &lt;timestamp&gt; child of a message (milliseconds since the epoch). The element
 * writes itself back without a namespace, so the message XML holds "&lt;timestamp&gt;" as readers
 * look for it.
 */
public class TimestampProvider extends ExtensionElementProvider<TimestampProvider.TimestampElement> {

    @Override
    public TimestampElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        return new TimestampElement(parser.nextText().trim());
    }

    public static class TimestampElement implements ExtensionElement {
        private final String value;

        public TimestampElement(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String getElementName() {
            return "timestamp";
        }

        @Override
        public String getNamespace() {
            return "jabber:client";
        }

        @Override
        public CharSequence toXML() {
            return "<timestamp>" + value + "</timestamp>";
        }
    }
}
