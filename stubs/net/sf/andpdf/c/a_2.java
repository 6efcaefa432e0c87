// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// the cache switch (keep rendered caches or not).
package net.sf.andpdf.c;

public class a_2 {
    public static boolean a = true;
}
