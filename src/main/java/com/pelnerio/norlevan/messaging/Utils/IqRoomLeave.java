/*
 * An IQ whose child element is leave in namespace sf:room; an optional LeaveReason adds a reason
 * child carrying its type as an attribute and its text as content.
 */
package com.pelnerio.norlevan.messaging.Utils;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the server to drop the user's membership of a room:
 * &lt;leave xmlns="sf:room"&gt;&lt;reason type="none"&gt;room jid&lt;/reason&gt;&lt;/leave&gt;.
 */
public class IqRoomLeave extends IQ {

    public static final String ELEMENT = "leave";
    public static final String NAMESPACE = "sf:room";

    private LeaveReason leaveReason;

    public IqRoomLeave() {
        super(ELEMENT, NAMESPACE);
    }

    public void setLeaveReason(LeaveReason leaveReason) {
        this.leaveReason = leaveReason;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening tag; with no reason set the child is written as <leave
        // xmlns="sf:room"></leave>.
        xml.rightAngleBracket();
        if (leaveReason != null) {
            xml.halfOpenElement("reason").attribute("type", leaveReason.getType()).rightAngleBracket();
            // optEscape escapes the text and writes nothing for null, which gives <reason
            // type="none"></reason>.
            xml.optEscape(leaveReason.getReason());
            xml.closeElement("reason");
        }
        return xml;
    }

    public static class LeaveReason {
        private final String type;
        /**
         * Not final: the text is set after construction, while the type is fixed when the reason
         * is made.
         */
        private String reason;

        public LeaveReason(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }
}
