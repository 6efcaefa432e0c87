/*
 * Draws a sound level as vertical dashed bars, one for each step from 0 to the current level. Bars
 * are 30 px apart, 180 px long and 15 px wide. Indexes 0 to 6 use the first color, 7 to 16 the
 * second and 17 up the third. For example, level 8 draws nine bars from x 0 to 240, with seven in
 * the first color and two in the second.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/*
 * Draws the sound level as a row of colored bars
 */
public class SoundLevelView extends View {

    private Paint barPaint; // used to draw the bars
    private Paint basePaint;

    private int levelOffset = 0;
    private int level = 0;
    ArrayList<String> levelColors;
    int rangeStart = 0;
    int rangeEnd = 0;

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        basePaint = new Paint();
        basePaint.setColor(Color.BLACK);

        barPaint = new Paint();
        // Alternating 5 px dashes and gaps, so each bar is drawn as segments.
        float[] intervals = new float[]{5.0f, 5.0f, 5.0f, 5.0f};
        DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0);
        barPaint.setPathEffect(dashPathEffect);

        levelColors = new ArrayList<String>();
        levelColors.add("#32cd32");
        levelColors.add("#e3a115");
        levelColors.add("#f80000");

    }

    public void setLevel(int level) {
        this.level = level;
        invalidate();
    }

    public void onDraw(Canvas canvas) {

        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(15.0f);

        // The bound is inclusive, so level 0 still draws one bar at x 0, and a negative level
        // draws none.
        for (int i = 0; i <= level; i++) {

            if (i < 7) {
                barPaint.setColor(Color.parseColor(levelColors.get(0)));
            } else if (i > 16)
                barPaint.setColor(Color.parseColor(levelColors.get(2)));
            else
                barPaint.setColor(Color.parseColor(levelColors.get(1)));

            float start = i * 30;
            canvas.drawLine(start, 0f, start, 180f, barPaint);
        }
    }
}
