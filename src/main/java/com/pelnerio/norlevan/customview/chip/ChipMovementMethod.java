/*
 * Handles touches on contact chips inside a text view. On ACTION_DOWN it finds the ContactSpan
 * under the finger, marks it pressed, sets the highlight colour and selects the span's range. A
 * move onto a different span cancels that press. Any other action releases the press and fires the
 * span's onClick only when scrollSettled is true. findSpanAt maps the touch into a text offset and
 * also schedules a 100 ms check that sets scrollSettled. Every event is then passed to
 * ScrollingMovementMethod so that dragging still scrolls.
 */
package com.pelnerio.norlevan.customview.chip;

import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ChipMovementMethod extends ScrollingMovementMethod {
    private ContactSpan pressedSpan;
    /**
     * Scroll position recorded at the latest findSpanAt call; the delayed check compares it with
     * settledScrollY.
     */
    int scrollY;
    int settledScrollY;
    boolean scrollSettled = true;

    private static ChipMovementMethod instance;

    public static ChipMovementMethod getInstance() {
        return instance == null ? new ChipMovementMethod() : instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            this.pressedSpan = findSpanAt(widget, buffer, event);

            if (this.pressedSpan != null) {
                this.pressedSpan.setPressed(true);
                this.pressedSpan.setActive(false);
                this.pressedSpan.applyHighlight(widget);

                // The selection covers the chip's text range, so the highlight colour set just
                // above is drawn behind the pressed chip.
                Selection.setSelection(buffer,
                        buffer.getSpanStart(this.pressedSpan),
                        buffer.getSpanEnd(this.pressedSpan));
            }
        }

        else if (action == MotionEvent.ACTION_MOVE) {
            ContactSpan touchedSpan = findSpanAt(widget, buffer, event);

            // Moving within the same span or over plain text keeps the press; only reaching a
            // different span cancels it and clears the selection.
            if (this.pressedSpan != null
                    && touchedSpan != null
                    && this.pressedSpan != touchedSpan) {

                this.pressedSpan.setPressed(false);
                this.pressedSpan.setActive(false);
                this.pressedSpan = null;
                Selection.removeSelection(buffer);
            }

        } else {
            // This branch covers ACTION_UP, ACTION_CANCEL and every other action that is not a
            // down or a move.
            if (this.pressedSpan != null) {
                this.pressedSpan.setPressed(false);
                this.pressedSpan.setActive(true);

                // The click fires only if the most recent delayed scroll check found no scroll
                // change, so a drag that scrolled the view does not open the chip.
                if(scrollSettled)
                this.pressedSpan.onClick(widget);

                Selection.removeSelection(buffer);
            }

        }

        // Delegating every event, including handled ones, keeps drag scrolling working.
        return super.onTouchEvent(widget, buffer, event);
    }

    private ContactSpan findSpanAt(TextView widget, Spannable buffer,
                                   MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates into layout coordinates. For example, a touch at y=50 with top
        // padding 10 and scrollY 200 gives y=240 in the layout.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        scrollY = widget.getScrollY();
        final View view = widget;

        // The check runs 100 ms later on the current thread's looper and compares the scroll then
        // with the scroll recorded now.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                settledScrollY = view.getScrollY();
                scrollSettled = (settledScrollY == scrollY);
            }
        }, 100);

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the spans that cover the offset; the first one found is
        // treated as the touched chip.
        ContactSpan[] link = buffer.getSpans(off, off, ContactSpan.class);
        ContactSpan touchedSpan = null;
        if (link.length > 0)
            touchedSpan = link[0];
        return touchedSpan;
    }

}
