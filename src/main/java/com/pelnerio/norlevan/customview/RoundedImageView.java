/*
 * A shader-based image view whose shape is a RoundedBorderShape with mode 2 and no border. The
 * corner radius can be read and set at runtime. Until createShape has run, getBorderRadius returns
 * 0 and setBorderRadius does nothing.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnerio.norlevan.customview.circleimageview.RoundedBorderShape;
import com.pelnerio.norlevan.customview.circleimageview.ShaderImageView;
import com.pelnerio.norlevan.customview.circleimageview.ShaderShape;

public class RoundedImageView extends ShaderImageView {
    private RoundedBorderShape shape;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ShaderShape createShape() {
        // Keeps the shape in a field so the radius accessors can reach it.
        shape = new RoundedBorderShape();
        shape.setShapeMode(2);
        shape.setBorderWidth(0.0F);
        return shape;
    }

    public float getBorderRadius() {
        return shape != null ? shape.getRadius() : 0;
    }

    public void setBorderRadius(float radius) {
        if (shape != null) {
            shape.setRadius(radius);
            // Redraws so the new radius shows at once.
            this.invalidate();
        }
    }
}
