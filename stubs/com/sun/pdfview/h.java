// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// a PDF document. It counts the page objects in the file and hands out blank pages; no drawing.
package com.sun.pdfview;

import com.sun.pdfview.decrypt.PDFAuthenticationFailureException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class h {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private final int pageCount;
    private float width = 612, height = 792;

    public h(net.sf.andpdf.b.b buffer) throws IOException {
        String text = new String(buffer.getBytes(), "ISO-8859-1");
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF document");
        }
        if (text.contains("/Encrypt")) {
            throw new PDFAuthenticationFailureException("password protected");
        }
        int count = 0;
        Matcher m = PAGE.matcher(text);
        while (m.find()) {
            count++;
        }
        pageCount = count;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            width = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            height = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
    }

    /** Number of pages. */
    public int a() {
        return pageCount;
    }

    /** Page n (1-based). */
    public o a(int n, boolean wait) {
        if (n < 1 || n > pageCount) {
            return null;
        }
        return new o(width, height);
    }
}
