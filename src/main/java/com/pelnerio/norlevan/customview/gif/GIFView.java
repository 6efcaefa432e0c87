/*
 * View that decodes a GIF with Movie and redraws itself continuously, picking each frame from the
 * time elapsed since the first draw, modulo the movie length. It measures to the movie's own size
 * within the parent's limits, then scales the canvas so the movie fills whatever size it was
 * given.
 */
package com.pelnerio.norlevan.customview.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF in a loop.
 */
public class GIFView extends View {
    private Movie movie;
    private long movieStart;

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifResource(InputStream stream) {
        movie = Movie.decodeStream(stream);
        // Zero marks the start as unset, so the next draw restarts the new movie from its first
        // frame.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        int duration = movie.duration();
        // For example, duration 1000 ms and 2350 ms elapsed show time 350. A zero duration (a
        // still image) always shows time 0.
        movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
        if (movie.width() > 0 && movie.height() > 0) {
            canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        }
        movie.draw(canvas, 0, 0);
        // Invalidating from onDraw keeps the animation loop going; still images are drawn once.
        if (duration > 0) {
            invalidate();
        }
    }
}
