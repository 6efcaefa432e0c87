// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// the switch for drawing images in pages.
package com.sun.pdfview;

public class k {
    public static boolean a = true;
}
