/*
 * Text helpers for whiteboard data. split cuts a string at every match of a regex and drops empty
 * pieces, and join rebuilds a string from a list with a delimiter between items. join does not
 * exactly undo split, because the empty pieces split removed are not restored.
 */
package com.pelnerio.norlevan.whiteboard;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhiteboardDataProcessor {
    private final String tag = "WB - WhiteboardDataProcessor";
    
    private Activity activity;

    public WhiteboardDataProcessor(Activity activity) {
        super();

        this.activity = activity;
    }

    /**
     * Example with pattern ",": "a,,b," gives [a, b], because the empty piece between the two
     * commas and the empty tail are both dropped; empty text gives an empty list.
     */
    public List<String> split(String text, Pattern pattern) {
        int size = text.length();
        Matcher matcher = pattern.matcher(text);
        List<String> list = new LinkedList<String>();

        int last = 0;
        while(matcher.find()){
            String item = text.substring(last, matcher.start());

            if(item.length() > 0){
                list.add(item);
            }

            last = matcher.end();
        }

        String part = text.substring(last, size);
        if (part.length() > 0){
            list.add(part);
        }

        return list;
    }

    public String join(List<String> list, String delimiter) {
        StringBuilder sb = new StringBuilder();

        // Tracks the first item so that the delimiter goes only between items; an empty list gives
        // an empty string.
        boolean loop = false;

        for (String text : list) {
            if (!loop) {
                loop = true;
            } else {
                sb.append(delimiter);
            }

            sb.append(text);
        }

        return sb.toString();
    }


    public enum Command {
        disconnect(""),
        full("");

        String value;

        private Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
