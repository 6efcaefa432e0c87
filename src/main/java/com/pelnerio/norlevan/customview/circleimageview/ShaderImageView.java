/*
 * Draws the view's normal ImageView content into an off-screen bitmap the size of the view, then
 * passes a paint whose BitmapShader samples that bitmap to the shape from createShape, which fills
 * its outline with it. Subclasses supply the shape. createShape runs in every constructor after
 * the ImageView constructor, so it cannot rely on subclass fields that are assigned later. The
 * bitmap, its canvas and the shader are rebuilt only when the view size changes.
 */
package com.pelnerio.norlevan.customview.circleimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its content (scaled as its scale type says) clipped to the shape from
 * createShape.
 */
public abstract class ShaderImageView extends ImageView {
    private ShaderShape shape;
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap buffer;
    private Canvas bufferCanvas;

    public ShaderImageView(Context context) {
        super(context);
        shape = createShape();
    }

    public ShaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape = createShape();
    }

    public ShaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shape = createShape();
    }

    public abstract ShaderShape createShape();

    protected ShaderShape getShape() {
        return shape;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Bitmap.createBitmap rejects a zero width or height, so empty views and views with no
        // drawable fall back to plain ImageView drawing.
        if (getDrawable() == null || w <= 0 || h <= 0) {
            super.onDraw(canvas);
            return;
        }
        // The shader reads the buffer's pixels each time it draws, so redrawing into the same
        // bitmap is enough between frames.
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
            imagePaint.setShader(new BitmapShader(buffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // Clears the buffer to transparent so areas the drawable leaves uncovered do not keep the
        // previous frame.
        buffer.eraseColor(0);
        super.onDraw(bufferCanvas);
        shape.draw(canvas, imagePaint, w, h);
    }
}
