/*
 * Parses an incoming group extension element into an NgnMeetingGroup wrapped in GroupExtension.
 * parse pulls events until the closing x tag and copies known child elements into the group. It
 * also keeps the normalized members and users lists in fields. After the loop, getOtherMembers
 * reads those fields and may replace the member list. Because that state lives on the provider
 * instance, overlapping parse calls on one instance would share it.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MeetingGroupProvider extends ExtensionElementProvider<ExtensionElement> {

    private String members, users;

    @Override
    public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        NgnMeetingGroup group = new NgnMeetingGroup();
        // The provider instance is shared, so values from the previous stanza are cleared first.
        members = null;
        users = null;
        boolean finished = false;
        boolean isVcard = false;
        boolean userProcessed = false;
        // The first next() steps past the start tag the provider was called on. The loop ends at
        // the first closing tag named x, at any depth.
        while (!finished) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                // Tracks whether the parser is inside a vCard element, so that status is read only
                // there; the matching end tag clears the flag.
                if (parser.getName().equalsIgnoreCase("vCard")) {
                    isVcard = true;
                    continue;
                }
                if (parser.getName().equals("JABBERID")) {
                    group.setId(parser.nextText());
                    continue;
                }
                if (parser.getName().equals("status")) {
                    if (isVcard) {
                        String status = parser.nextText();
                        // An empty status defaults to created_ok, and the value deleteed is
                        // rewritten to deleted. Other values pass through unchanged.
                        if (TextUtils.isEmpty(status)) status = "created_ok";
                        else if (status.equals("deleteed")) status = "deleted";
                        group.setStatus(status);
                    }
                    continue;
                }
                if (parser.getName().equals("creator")) {
                    group.setCreatorId(parser.nextText());
                    continue;
                }
                if (parser.getName().equals("members")) {
                    members = parser.nextText();
                    members = MeetingGroupHelper.normalizeMembers(members);

                    // users takes precedence. members sets the list only if users has not been
                    // seen yet, and a later users element overwrites it, so element order does not
                    // change the outcome.
                    if (!userProcessed) group.setMembers(members);
                    continue;
                }

                if (parser.getName().equals("users")) {
                    users = parser.nextText();
                    users = MeetingGroupHelper.normalizeMembers(users);
                    group.setMembers(users);
                    userProcessed = true;
                    continue;
                }

                if (parser.getName().equals("group_name")) {
                    group.setName(parser.nextText());
                    continue;
                }

                if (parser.getName().equals("created_time")) {
                    try {
                        String createdTime = parser.nextText();
                        // Seconds to milliseconds
                        if (createdTime.length() == 10) {
                            createdTime += "000";
                        }
                        group.setCreatedTime(Long.valueOf(createdTime));
                    }
                    catch (Exception e) {
                        ChatUtils.logGroupError("FAIL PARSE CREATE_TIME FIELD: " + e.getMessage());
                        group.setCreatedTime(System.currentTimeMillis());
                    }
                    continue;
                }
            } else if (event == XmlPullParser.END_TAG
                    && parser.getName().equalsIgnoreCase("vCard")) {
                isVcard = false;
            } else if (event == XmlPullParser.END_TAG
                    && parser.getName().equals("x")) {
                finished = true;
            }
        }

        // Runs after the loop because it needs both lists. A non-empty result replaces the member
        // list chosen during parsing.
        String otherMembers = getOtherMembers();
        if (!TextUtils.isEmpty(otherMembers))
            group.setMembers(otherMembers);
        return new GroupExtension(group);
    }

    /**
     * Uses the members and users values kept in fields by parse. Applies only when both are
     * non-empty and the own JID is found in users but not in members. The result is users without
     * the own JID, e.g. "a,me,b" gives "a,b". Both checks match whole entries.
     */
    private String getOtherMembers() {
        if (!TextUtils.isEmpty(members) && !TextUtils.isEmpty(users)) {
            String selfUserJid = ChatUtils.toUserJid(AppEngine.getInstance().getImpi());
            String self = "," + selfUserJid + ",";
            if (!("," + members + ",").contains(self) && ("," + users + ",").contains(self)) {
                List<String> mems = new ArrayList<>();
                String[] us = users.split(",");
                // Entries are split on commas without trimming, so an entry matches the own JID
                // only if it is exactly equal.
                for (int i = 0; i < us.length; i++) {
                    if (us[i].equals(selfUserJid)) continue;
                    mems.add(us[i]);
                }

                return TextUtils.join(",", mems);
            }
        }
        return "";
    }

    /**
     * Carries the parsed group back to Smack. Its namespace and element name identify the element,
     * and toXML returns an empty string, so it serializes to nothing.
     */
    public static class GroupExtension implements ExtensionElement {

        private NgnMeetingGroup group;

        public GroupExtension(NgnMeetingGroup group) {
            this.group = group;
        }

        public NgnMeetingGroup getGroup() {
            return group;
        }

        @Override
        public String getNamespace() {
            return "http://jabber.org/protocol/muc#vcard";
        }

        @Override
        public String getElementName() {
            return "x";
        }

        @Override
        public CharSequence toXML() {
            return "";
        }
    }
}
