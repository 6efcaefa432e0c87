/*
 * Sorts a message body into a numeric content code by checking prefixes, suffixes and markers in a
 * fixed order, and the first match wins. The codes are 0 for text and smileys, 4 for location, 1
 * for image, 2 for audio, 3 for video, 5 for vCard, 7 for a conference XML document, 10 for a PTT
 * XML document and 8 for a date separator. The messageType field is not changed by the detection.
 */
package com.pelnerio.norlevan.messaging;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageContentProcessor {
    protected MessageType messageType = MessageType.Unknown;

    public static enum  MessageType {
        Unknown,
        Text,
        Image,
        Audio,
        Video,
        Location,
        VCard,
        Whiteboard,
        Ptt,
        Separator,
        Offline
    }

    /**
     * The smiley codes are loaded from resources again on every call.
     */
    public int detectContentType(String content) {
        ArrayList<String> smileys = new ArrayList<>(Arrays.asList(
                AppConfig.getAppContext().getResources().getStringArray(R.array.smiley_code)));

        // A two-character string found in the smiley list is treated as plain text.
        if (content.length() == 2 && smileys.contains(content)) {
            return 0;
        }

        else if (content.startsWith("<Location>") && content.contains("</>::")
                || (content.startsWith("<LocalAttachment>") && content.contains("</>::")
                && content.substring(content.indexOf("</>::") + 5).startsWith("<Location>"))) {
            // Matches a body that starts with "<Location>" and contains "</>::", or a local
            // attachment whose text after the first "</>::" starts with "<Location>", e.g.
            // "<LocalAttachment>x</>::<Location>…" gives 4.
            return 4;
        }

        else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>"))
                && (content.toLowerCase().endsWith(".jpg") || content.toLowerCase().endsWith(".gif")
                || content.toLowerCase().endsWith(".bmp") || content.toLowerCase().endsWith(".png"))) {
            return 1;
        }

        else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>"))
                && (content.toLowerCase().endsWith(".amr") || content.toLowerCase().endsWith(".mp3")
                || content.toLowerCase().endsWith(".m4a") || content.toLowerCase().endsWith(".wav")
                || content.toLowerCase().endsWith(".au"))) {
            // Same prefix rule as for images, with audio extensions.
            return 2;
        }

        else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>"))
                && (content.toLowerCase().endsWith(".3gp") || content.toLowerCase().endsWith(".mp4")
                || content.toLowerCase().endsWith(".wmv") || content.toLowerCase().endsWith(".avi")
                || content.toLowerCase().endsWith(".flv"))) {
            // Same prefix rule, with video extensions.
            return 3;
        }

        else if ((content.toLowerCase().startsWith("http") || content.startsWith("<LocalAttachment>"))
                && content.toLowerCase().endsWith(".vcf")) {
            // Same prefix rule, ending in ".vcf".
            return 5;
        }

        else if (content.startsWith("<?xml version=\"1.0\"") && content.contains("<conference")) {
            // Checked before the PTT case, so an XML body that contains both "<conference" and
            // "<ptt" gives 7.
            return 7;
        }

        else if (content.startsWith("<?xml version=\"1.0\"") && content.contains("<ptt")) {
            return 10;
        }

        else if (content.contains("<<mm_date_separator>>")) {
            // The marker may appear anywhere in the body.
            return 8;
        }

        else {
            // Anything unmatched, including a URL with an unknown extension, counts as text.
            return 0;
        }
    }

}
