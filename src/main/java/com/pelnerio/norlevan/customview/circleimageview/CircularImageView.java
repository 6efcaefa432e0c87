/*
 * Asks its ShaderImageView base for a RoundedBorderShape in circle mode and forwards the border
 * settings to that shape. Each setter redraws the view after the change.
 */
package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar with a thin border.
 */
public class CircularImageView extends ShaderImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ShaderShape createShape() {
        RoundedBorderShape shape = new RoundedBorderShape();
        shape.setShapeMode(1);
        return shape;
    }

    /** Border width in pixels. */
    public void setBorderRadius(int width) {
        // Sets the border width; circle mode has no corner radius.
        getShape().setBorderWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        getShape().setBorderColor(color);
        invalidate();
    }

    public void setBorderAlpha(int alpha) {
        getShape().setBorderAlpha(alpha);
        invalidate();
    }
}
