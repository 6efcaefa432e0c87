package com.pelnerio.norlevan.customview.circleimageview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Outline an image is clipped to by ShaderImageView, with an optional border.
 */
public abstract class ShaderShape {
    protected float borderWidth;
    protected final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShaderShape() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setBorderColor(int color) {
        int alpha = borderPaint.getAlpha();
        borderPaint.setColor(color);
        borderPaint.setAlpha(alpha);
    }

    public void setBorderAlpha(int alpha) {
        borderPaint.setAlpha(alpha);
    }

    /** Fills the shape over width x height with imagePaint (which carries the image shader). */
    public abstract void draw(Canvas canvas, Paint imagePaint, int width, int height);
}
