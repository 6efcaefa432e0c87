// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// the font substitution switch.
package com.sun.pdfview.c;

public class g {
    public static boolean a = true;
}
