// Stand-in for the Android port of the Sun PDFRenderer (com.sun.pdfview / net.sf.andpdf, not served):
// a PDF page: its size, and a blank white image of it.
package com.sun.pdfview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

public class o {
    private final float width, height;

    o(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Page width in points. */
    public float c() {
        return width;
    }

    /** Page height in points. */
    public float d() {
        return height;
    }

    /** The page as a w x h bitmap (blank in this stand-in). */
    public Bitmap a(int w, int h, RectF clip, boolean drawBackground, boolean wait) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        return bmp;
    }
}
