/*
 * Side menu placed under an activity's content. attachToActivity takes the window's content view
 * out of the decor view, puts it into this layout above the menu container, and adds this layout
 * to the decor view in its place. Opening slides the content toward the menu's opposite side,
 * leaving a strip behindOffset wide still visible, while the menu fades in. Closing slides it back
 * and hides the menu afterwards. attachToActivity must run before toggle, since the animations act
 * on the moved content view.
 */
package com.pelnerio.norlevan.customview.slidingmenu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side panel behind an activity's window. toggle() slides the window aside to show the menu
 * (mode 0 on the left, 1 on the right) and back. While the menu shows and sliding is enabled, a
 * touch on the uncovered edge of the window closes it.
 */
public class SlidingMenu extends FrameLayout {
    /**
     * Added first in the constructor, so it lies under the content view added later.
     */
    private final FrameLayout behind;
    private View above;
    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private boolean showing;
    private boolean slidingEnabled = true;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    public SlidingMenu(Activity activity) {
        super(activity);
        behind = new FrameLayout(activity);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        updateBehindPadding();
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        updateBehindPadding();
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    private void updateBehindPadding() {
        // Pads the menu on the side where the content strip stays visible, so menu items are not
        // hidden under it. Mode 1 pads the left, any other mode pads the right.
        behind.setPadding(mode == 1 ? behindOffset : 0, 0, mode == 1 ? 0 : behindOffset, 0);
    }

    /**
     * Moves the activity's window content into this layout, above the menu.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The decor view's first child is taken to be the activity's content view.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        above = decor.getChildAt(0);
        decor.removeView(above);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void toggle() {
        if (showing) {
            close();
        } else {
            open();
        }
    }

    private void open() {
        showing = true;
        behind.setVisibility(View.VISIBLE);
        // Fade starts from 1 - fadeDegree; for example, 0.35 starts the menu at alpha 0.65 and
        // animates it to fully opaque.
        behind.setAlpha(1 - fadeDegree);
        behind.animate().alpha(1).setDuration(250).start();
        // For example, width 1080 and offset 200 slide the content 880 px: right in mode 0, left
        // in mode 1.
        int distance = getWidth() - behindOffset;
        above.animate().translationX(mode == 1 ? -distance : distance).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (openedListener != null) {
                    openedListener.onOpened();
                }
            }
        }).start();
    }

    private void close() {
        // The flag flips at once, so toggling mid-animation reverses direction. The menu stays
        // visible until the closing slide ends.
        showing = false;
        above.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                behind.setVisibility(View.INVISIBLE);
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (showing && slidingEnabled && ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A press counts as on the content only inside its visible strip: the rightmost
            // behindOffset pixels in mode 0, the leftmost in mode 1.
            boolean onAbove = mode == 1 ? ev.getX() < behindOffset : ev.getX() > getWidth() - behindOffset;
            if (onAbove) {
                close();
                // Intercepting the press keeps it from the menu's children and closes the menu
                // instead.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
