/*
 * A Smack extension provider for the command element described below. parse scans the element's
 * children for a code and wraps it in a CommandElement, and that element's toXML writes the same
 * shape back.
 */
package com.pelnerio.norlevan.messaging.Utils;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Command: &lt;x xmlns="jabber:x:norlevan:command"&gt;&lt;code&gt;n&lt;/code&gt;&lt;/x&gt;. Friend requests use
 * code -1 for a request, 1 for an acceptance and 0 for a refusal. A missing or bad code reads as 0.
 */
public class CommandProvider extends ExtensionElementProvider<CommandProvider.CommandElement> {

    @Override
    public CommandElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
        int code = 0;
        // Stops at the end tag at initialDepth, which closes the x element itself; any other
        // children are passed over.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "code".equals(parser.getName())) {
                try {
                    // nextText leaves the parser on the code end tag; trimming lets " 1 " read as
                    // 1, and when several code children appear the last one wins.
                    code = Integer.parseInt(parser.nextText().trim());
                } catch (NumberFormatException e) {
                    // Text that is not a number, such as "abc", reads as 0, the same as a refusal.
                    code = 0;
                }
            }
        }
        return new CommandElement(code);
    }

    public static class CommandElement implements ExtensionElement {
        private final int code;

        public CommandElement(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public String getNamespace() {
            return "jabber:x:norlevan:command";
        }

        @Override
        public CharSequence toXML() {
            // Code -1 is written as <x xmlns="jabber:x:norlevan:command"><code>-1</code></x>.
            return new XmlStringBuilder(this).rightAngleBracket().element("code", Integer.toString(code)).closeElement(this);
        }
    }
}
