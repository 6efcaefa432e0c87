/*
 * Builds an IQ of type set whose vCard child, in the sf:group namespace, carries a jid attribute
 * and a fixed list of group fields read from a Smack VCard.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class VCardSetIQ extends IQ {
    private VCard card;

    public VCardSetIQ(VCard vCard)
    {
        super("vCard","sf:group");
        this.setType(Type.set);
        card = vCard;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        String jabberId = card.getJabberId();
        // Appends the jid attribute and closes the opening tag with >. A null JabberId is
        // formatted as the text null.
        xml.append(String.format(" jid='%s'>", jabberId == null ? null : StringUtils.escapeForXml(jabberId)));
        StringBuilder sb = new StringBuilder();
        appendField(sb, "JABBERID");
        appendField(sb, "avatar");
        appendField(sb, "created_time");
        appendField(sb, "creator");
        appendField(sb, "members");
        appendField(sb, "group_name");
        appendField(sb, "status");
        appendField(sb, "added_members");
        appendField(sb, "removed_members");
        appendField(sb, "changed_title");
        xml.append(sb.toString());
        return xml;
    }

    /**
     * Null or empty fields are left out. Values are XML-escaped and written in the order of the
     * calls above.
     */
    private void appendField(StringBuilder sb, String name) {
        String value = card.getField(name);
        if (TextUtils.isEmpty(value)) return;
        sb.append(String.format(" <%s>%s</%s>", name, StringUtils.escapeForXml(value), name));
    }

}
