// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// the anti-alias switch for page painting.
package com.sun.pdfview;

public class p {
    public static boolean a = false;
}
