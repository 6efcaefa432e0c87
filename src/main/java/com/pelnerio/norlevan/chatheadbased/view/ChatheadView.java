/*
 * Lives in its own WindowManager window and moves by changing that window's layout params x and y.
 * Touch handling is a small state machine. Down records the raw touch point and the window
 * position. Move becomes a drag once the finger passes the touch slop, and that first drag step
 * adds the trash window. Up either reports a click or, after a drag, hides the trash and removes
 * the head if its centre lies over the trash. The trash window is added and removed only here, and
 * it reuses the head window's type.
 */
package com.pelnerio.norlevan.chatheadbased.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The floating head. A tap reports a click; a drag moves the head's window and shows the trash
 * at the bottom of the screen. Dropping the head on the trash removes it from the screen.
 */
public class ChatheadView extends FrameLayout {

    public interface OnChatheadClickListener {
        void onChatheadClick(ChatheadView chatheadView);
    }

    private final ChatheadTrashView trashView;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager.LayoutParams trashParams;
    private final ImageView chatheadImageView;
    private final int touchSlop;
    private OnChatheadClickListener listener;
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;

    public ChatheadView(Context context, ChatheadTrashView trashView, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        super(context);
        this.trashView = trashView;
        this.windowManager = windowManager;
        this.layoutParams = layoutParams;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56 dp in pixels; for example 112 px at density 2.0.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        chatheadImageView = new ImageView(context);
        addView(chatheadImageView, new LayoutParams(size, size));
        // The trash window neither takes focus nor receives touches.
        trashParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutParams.type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    }

    public void setOnChatheadClickListener(OnChatheadClickListener listener) {
        this.listener = listener;
    }

    public ImageView getChatheadImageView() {
        return chatheadImageView;
    }

    /**
     * Tests only the head's centre against the trash's on-screen bounds, edges included; for
     * example a 112 px head at (100, 900) has its centre at (156, 956).
     */
    private boolean isOverTrash() {
        int[] head = new int[2];
        int[] trash = new int[2];
        getLocationOnScreen(head);
        trashView.getLocationOnScreen(trash);
        int cx = head[0] + getWidth() / 2;
        int cy = head[1] + getHeight() / 2;
        return cx >= trash[0] && cx <= trash[0] + trashView.getWidth()
                && cy >= trash[1] && cy <= trash[1] + trashView.getHeight();
    }

    private void hideTrash() {
        // WindowManager throws when removing a view that is not attached, so the parent is checked
        // first.
        if (trashView.getParent() != null) {
            windowManager.removeView(trashView);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Window position at touch-down; each move sets the position from it plus the
                // total offset, not step by step.
                downX = layoutParams.x;
                downY = layoutParams.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // Until the distance passes the slop the gesture may still be a tap; for example
                // dx 6 and dy 8 give a distance of 10.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    if (trashView.getParent() == null) {
                        windowManager.addView(trashView, trashParams);
                    }
                }
                if (dragging) {
                    layoutParams.x = downX + (int) dx;
                    layoutParams.y = downY + (int) dy;
                    windowManager.updateViewLayout(this, layoutParams);
                    // Half-transparent red marks the trash as the drop target while the head's
                    // centre is over it; otherwise the frame is fully transparent.
                    trashView.setFrameBackgroundColor(isOverTrash() ? 0x80FF0000 : 0x00000000);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (listener != null) {
                        listener.onChatheadClick(this);
                    }
                } else {
                    boolean drop = isOverTrash();
                    hideTrash();
                    // The head is removed only while it is still attached.
                    if (drop && getParent() != null) {
                        windowManager.removeView(this);
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither clicks nor drops, and the head stays where it was
                // dragged.
                hideTrash();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
