/*
 * Returns a new drawable on each call. It paints a filled disc in the given colour with the letter
 * centred on it in white, both scaled to the smaller side of its bounds. The drawable's own alpha
 * is multiplied into the colour's alpha for the disc and sets the letter's alpha directly.
 */
package com.pelnerio.norlevan.customview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Builds avatar drawables showing one letter on a coloured disc.
 */
public class LetterAvatarFactory {
    private static final LetterAvatarFactory instance = new LetterAvatarFactory();

    public static LetterAvatarFactory getInstance() {
        return instance;
    }

    public Drawable buildDrawable(final String letter, final int color) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private int avatarAlpha = 255;

            @Override
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                // The radius is half the smaller side of the bounds, and the text size is set to
                // that radius.
                float r = Math.min(b.width(), b.height()) / 2f;
                paint.setColor(color);
                // For example a colour alpha of 128 stays 128 at drawable alpha 255, and becomes
                // 64 at drawable alpha 128.
                paint.setAlpha(Color.alpha(color) * avatarAlpha / 255);
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, paint);
                paint.setColor(Color.WHITE);
                paint.setAlpha(avatarAlpha);
                paint.setTextSize(r);
                paint.setTextAlign(Paint.Align.CENTER);
                // Subtracting half of descent plus ascent moves the baseline so the glyphs sit
                // vertically centred on the disc.
                canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                avatarAlpha = alpha;
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                paint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}
