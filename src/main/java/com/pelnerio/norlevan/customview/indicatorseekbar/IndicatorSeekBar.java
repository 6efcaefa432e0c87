/*
 * Custom seek bar that keeps a float progress clamped to min..max and, with more than one tick,
 * snapped to the nearest tick. Touch events and setProgress both go through setProgressInternal.
 * It fires onProgressChanged only when the value really changes, and onSectionChanged only when
 * the nearest tick changes as well. Drawing maps values to x positions on a track inset 12 dp from
 * the padding, with the tick labels chosen by setTextPosition. Builder changes the tick count and
 * max, then re-applies the current progress.
 */
package com.pelnerio.norlevan.customview.indicatorseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelnerio.esfp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bar over a float range (isb_min..isb_max, default 0..1). With a tick count above 1 the
 * thumb snaps to evenly spread ticks, and the ticks named by setTextPosition show their value
 * below the track.
 */
public class IndicatorSeekBar extends View {
    private float min;
    private float max;
    /**
     * Always within min..max, and on a tick value whenever tickCount is above 1.
     */
    private float progress;
    private int tickCount;
    /**
     * Tick indexes, counted from 0, whose values are drawn under the track.
     */
    private List<Integer> textPositions = new ArrayList<Integer>();
    private OnSeekChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    /** Seek listener: touch start, progress change, tick change and touch end. */
    public interface OnSeekChangeListener {
        /** The touch ended. */
        void onStopTrackingTouch(IndicatorSeekBar seekBar);

        /** A touch started with the thumb on the given tick. */
        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        /** The progress changed. */
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** The thumb moved to another tick. */
        void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String tickBelowText, boolean fromUserTouch);
    }

    /**
     * Starts from the bar's tick count and max at the time the builder is created. apply writes
     * both back, then passes the current progress through setProgress so it is clamped and snapped
     * to the new ticks, reported with fromUserTouch false.
     */
    public class Builder {
        private int tickCount = IndicatorSeekBar.this.tickCount;
        private float max = IndicatorSeekBar.this.max;

        public Builder setTickCount(int tickCount) {
            this.tickCount = tickCount;
            return this;
        }

        public Builder setMax(float max) {
            this.max = max;
            return this;
        }

        public void apply() {
            IndicatorSeekBar.this.tickCount = tickCount;
            IndicatorSeekBar.this.max = max;
            setProgress(progress);
            invalidate();
        }
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        min = a.getFloat(R.styleable.IndicatorSeekBar_isb_min, 0f);
        max = a.getFloat(R.styleable.IndicatorSeekBar_isb_max, 1f);
        a.recycle();
        progress = min;
        paint.setTextSize(12 * density);
    }

    public Builder getBuilder() {
        return new Builder();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public void setTextPosition(List<Integer> positions) {
        textPositions = new ArrayList<Integer>(positions);
        invalidate();
    }

    public float getProgressFloat() {
        return progress;
    }

    /**
     * Rounded to the nearest integer, so with the default 0..1 range this is only 0 or 1; for
     * example, 0.4 gives 0.
     */
    public int getProgress() {
        return Math.round(progress);
    }

    public void setProgress(float value) {
        setProgressInternal(value, false);
    }

    /**
     * Divides by tickCount - 1, so callers use it only when tickCount is above 1; for example, min
     * 0, max 1 and 5 ticks give 0.5 for tick 2.
     */
    private float tickValue(int tick) {
        return min + (max - min) * tick / (tickCount - 1);
    }

    private int nearestTick(float value) {
        if (tickCount < 2 || max == min) {
            return 0;
        }
        // For example, 0..1 with 5 ticks maps 0.6 to 0.6 * 4 = 2.4, which rounds to tick 2.
        return Math.round((value - min) / (max - min) * (tickCount - 1));
    }

    /**
     * Whole values print without a fraction: 3.0 prints as "3", 0.5 as "0.5".
     */
    private static String format(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.valueOf(value);
    }

    private void setProgressInternal(float value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        if (tickCount > 1) {
            value = tickValue(nearestTick(value));
        }
        // The unchanged-value return stops repeated MOVE events at the same spot from firing
        // duplicate callbacks.
        if (value == progress) {
            return;
        }
        // The old tick is read before progress is overwritten so the section change can be
        // detected.
        int oldTick = nearestTick(progress);
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), progress, fromUser);
            int tick = nearestTick(progress);
            if (tickCount > 1 && tick != oldTick) {
                listener.onSectionChanged(this, tick, format(progress), fromUser);
            }
        }
    }

    /**
     * The 12 dp inset at both ends leaves room for the 8 dp thumb radius at the extremes.
     */
    private float trackStart() {
        return getPaddingLeft() + 12 * density;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - 12 * density;
    }

    private float valueToX(float value) {
        float fraction = max == min ? 0 : (value - min) / (max - min);
        return trackStart() + (trackEnd() - trackStart()) * fraction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed 40 dp content height holds the track at 14 dp and the labels 22 dp below it.
        int height = (int) (40 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + 14 * density;
        float thumbX = valueToX(progress);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.LTGRAY);
        // Grey from the thumb to the end, then the accent colour from the start to the thumb. The
        // ticks and thumb below reuse the accent paint.
        canvas.drawLine(thumbX, y, trackEnd(), y, paint);
        paint.setColor(Color.rgb(0x4f, 0x9b, 0xd9));
        canvas.drawLine(trackStart(), y, thumbX, y, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < tickCount && tickCount > 1; i++) {
            float x = valueToX(tickValue(i));
            canvas.drawCircle(x, y, 3 * density, paint);
            if (textPositions.contains(i)) {
                canvas.drawText(format(tickValue(i)), x, y + 22 * density, paint);
            }
        }
        canvas.drawCircle(thumbX, y, 8 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float width = trackEnd() - trackStart();
        // Maps x linearly onto the range; for example, a track from 100 to 300 px, x 250 and range
        // 0..1 give 0.75. Values outside the track are clamped later in setProgressInternal.
        float value = width <= 0 ? min : min + (max - min) * (event.getX() - trackStart()) / width;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parents such as scroll containers from taking over the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    // Reports the tick the thumb held before the touch moves it.
                    listener.onStartTrackingTouch(this, nearestTick(progress));
                }
                setProgressInternal(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressInternal(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgressInternal(value, true);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
