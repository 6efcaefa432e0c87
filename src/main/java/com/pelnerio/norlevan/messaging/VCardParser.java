/*
 * Reads a vCard line by line into a map. FN always sets the name, N is used only while no name is
 * set, and only the first TEL is kept. Lines without a colon are skipped, and folded continuation
 * lines are not joined.
 */
package com.pelnerio.norlevan.messaging;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the name ("FN", else "N") and the first telephone number ("TEL") of a vCard file into the
 * keys "name" and "phone".
 */
public class VCardParser {

    private Context context;

    public VCardParser(Context context) {
        this.context = context;
    }

    public HashMap<String, String> parseVcardFile(String path) throws IOException {
        HashMap<String, String> info = new HashMap<>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                // Parameters after the first semicolon are dropped and the key is upper-cased, so
                // "tel;TYPE=CELL:+123" gives key "TEL" and value "+123".
                String key = line.substring(0, colon).split(";")[0].trim().toUpperCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("FN")) {
                    info.put("name", value);
                } else if (key.equals("N") && !info.containsKey("name")) {
                    // N separates its name parts with semicolons; "Doe;John;;;" becomes "Doe John"
                    // after trimming.
                    info.put("name", value.replace(";", " ").trim());
                } else if (key.equals("TEL") && !info.containsKey("phone")) {
                    info.put("phone", value);
                }
            }
        } finally {
            // The reader is closed even when reading fails, and the IOException still goes to the
            // caller.
            reader.close();
        }
        return info;
    }
}
