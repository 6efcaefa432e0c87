/*
 * Draws with the image paint as a circle or a rounded rectangle inset by half the border width,
 * then draws the border paint with the same geometry when the border width is positive.
 */
package com.pelnerio.norlevan.customview.circleimageview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Shape mode 1 is a circle, mode 2 a rectangle with corners of the given radius.
 */
public class RoundedBorderShape extends ShaderShape {
    private int shapeMode = 1;
    private float radius;
    private final RectF rect = new RectF();

    public void setShapeMode(int shapeMode) {
        this.shapeMode = shapeMode;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint imagePaint, int width, int height) {
        // For example width 100 and border 4 give a rect from 2 to 98, so circle mode draws radius
        // 48.
        float inset = borderWidth / 2;
        rect.set(inset, inset, width - inset, height - inset);
        // Any mode other than 1 draws the rounded rectangle, using radius, which starts at 0.
        if (shapeMode == 1) {
            float r = Math.min(rect.width(), rect.height()) / 2;
            canvas.drawCircle(rect.centerX(), rect.centerY(), r, imagePaint);
            if (borderWidth > 0) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), r, borderPaint);
            }
        } else {
            canvas.drawRoundRect(rect, radius, radius, imagePaint);
            if (borderWidth > 0) {
                canvas.drawRoundRect(rect, radius, radius, borderPaint);
            }
        }
    }
}
