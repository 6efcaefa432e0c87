/*
 * Builds scheduling requests to the server as a custom Smack stanza. Its XML is a chat message
 * addressed to service.sip with this stanza's id. A jabber:x:schedule_event element, an optional
 * media extension and a body are spliced in before the closing tag. The action field chooses set,
 * get or delete and decides which fields are used. A static cache hands out one ScheduleRequest
 * per key, and parseResponse turns the server's JSON replies into a Bundle tagged with the action
 * type.
 */
package com.pelnerio.norlevan.messaging.Utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleMessage extends Stanza {

    public static enum ActionType {
        Set, Get, Delete
    }

    private ActionType action;
    private String timestamp;
    private String recipient;
    private String mediaSource;
    private String mediaType;
    private String ids;
    private String body;

    /**
     * Shared across all instances; the keys are set_<recipient>, get and delete.
     */
    private static Map<String, ScheduleRequest> requests = new TreeMap<>();

    /**
     * Each new stanza gets a random id, which ChatUtils also uses to match the server's reply; the
     * action defaults to Set.
     */
    public ScheduleMessage() {
        setStanzaId(ChatUtils.generateRandomId());
        action = ActionType.Set;
    }

    public void setAction(ActionType action) {
        this.action = action;
    }

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    /**
     * Renders a plain chat Message first so Smack writes the wrapper, then splices the extra
     * elements in at the closing tag. Set uses timestamp and recipient, plus media only when both
     * type and source are non-empty; Get has no fields; Delete sends the ids string. All field
     * values are XML-escaped.
     */
    public XmlStringBuilder buildXml() {
        XmlStringBuilder xml = new XmlStringBuilder();

        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo("service.sip");
        message.setStanzaId(getStanzaId());

        String msgXml = message.toXML().toString();

        final String setTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>set</action><timestamp>%s</timestamp><to>%s</to></x>";
        final String getTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>get</action></x>";
        final String deleteTemplate = "<x xmlns=\"jabber:x:schedule_event\"><action>delete</action><ids>%s</ids></x>";
        final String mediaTemplate = "<extension><type>media</type></extension><file><type>%s</type><src>%s</src></file>";

        String actionStr = null;
        String mediaStr = null;
        if (action == ActionType.Set) {
            actionStr = String.format(setTemplate, escapeXml(getTimestamp()), escapeXml(getRecipient()));
            if (!TextUtils.isEmpty(getMediaSource()) && !TextUtils.isEmpty(getMediaType())) {
                mediaStr = String.format(mediaTemplate, escapeXml(getMediaType()), escapeXml(getMediaSource()));
            }
        } else if (action == ActionType.Get) {
            actionStr = getTemplate;
        } else if(action == ActionType.Delete) {
            actionStr = String.format(deleteTemplate, escapeXml(getIds()));
        }

        // Everything before </message> is kept, the new elements follow in the order media,
        // action, body, and the closing tag is appended back.
        int where = msgXml.indexOf("</message>");
        StringBuilder sb = new StringBuilder();
        sb.append(msgXml.substring(0, where));
        if (!TextUtils.isEmpty(mediaStr))
            sb.append(mediaStr);

        if (!TextUtils.isEmpty(actionStr))
            sb.append(actionStr);

        if (!TextUtils.isEmpty(body))
            sb.append("<body>" + escapeXml(body) + "</body>");

        sb.append(msgXml.substring(where));

        xml.append(sb.toString());
        return xml;
    }

    /**
     * Null passes through as null.
     */
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        return StringUtils.escapeForXml(value).toString();
    }

    @Override
    public String toString() {
        return buildXml().toString();
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    private String getIds() {
        return ids;
    }

    public void setBody(String body){
        this.body = body;
    }
    // Request cache
    public static ScheduleRequest getSetRequest(String recipient) {
        // Creates the entry for this recipient on first use and returns the same object
        // afterwards. Extras are cleared on every call, so data set by an earlier caller is
        // dropped.
        String key = "set_" + recipient;
        if (!requests.containsKey(key))
            requests.put(key, new ScheduleRequest(ActionType.Get));

        ScheduleRequest request = requests.get(key);
        request.setExtras(null);
        return request;
    }

    /**
     * Same pattern with the single key get.
     */
    public static ScheduleRequest getRetrieveRequest() {
        if (!requests.containsKey("get"))
            requests.put("get", new ScheduleRequest(ActionType.Get));

        ScheduleRequest request = requests.get("get");
        request.setExtras(null);
        return request;
    }

    /**
     * Same pattern with the single key delete.
     */
    public static ScheduleRequest getDeleteRequest() {
        if (!requests.containsKey("delete"))
            requests.put("delete", new ScheduleRequest(ActionType.Delete));

        ScheduleRequest request = requests.get("delete");
        request.setExtras(null);
        return request;
    }

    /**
     * Drops the recipient's cached request and returns whether one existed.
     */
    public static boolean removeSetRequest(String recipient) {
        String key = "set_" + recipient;
        if (requests.containsKey(key)) {
            requests.remove(key);
            return true;
        }

        return false;
    }

    /**
     * Classifies a reply by its keys. Code with id is a set reply and keeps the id; code alone is
     * a delete reply; list without code is a get reply that keeps the whole raw text. For
     * {"code":1,"id":"42"} the bundle holds type Set, id 42 and code 1. Malformed JSON returns
     * null, and valid JSON with neither key gives an empty bundle.
     */
    public static Bundle parseResponse(String response) {
        Bundle data = new Bundle();

        JSONObject jsonResp;
        try {
            jsonResp = new JSONObject(response);
            if (jsonResp.has("code")) {
                if (jsonResp.has("id")) {//set response
                    data.putString("type", ActionType.Set.name());
                    data.putString("id", jsonResp.has("id") ? jsonResp.getString("id") : "");
                } else {//delete response
                    data.putString("type", ActionType.Delete.name());
                }
                data.putInt("code", jsonResp.getInt("code"));
            } else if (jsonResp.has("list")) { //retrieve response
                data.putString("type", ActionType.Get.name());
                data.putString("list", response);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

    /**
     * Cached request record holding an action, a note and extras; the static getters reset its
     * extras before handing it out.
     */
    public static class ScheduleRequest {
        private String note;
        private ActionType action;
        private Bundle extras;

        public ScheduleRequest(ActionType action) {
            this.action = action;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setExtras(Bundle extra) {
            this.extras = extra;
        }

        public Bundle getExtras() {
            return extras;
        }
    }
}
