package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.indicatorseekbar.IndicatorSeekBar;

/**
 * Remote guidance control bar: one button per action (capture, focus, light, microphone, zoom,
 * ...) and a zoom bar that the zoom button shows and hides. A tap reports the button's id.
 */
public class MenuGlassControl extends LinearLayout implements View.OnClickListener {
    private OnGlassControlClickListener listener;
    private final IndicatorSeekBar zoom;

    public interface OnGlassControlClickListener {
        void onItemClick(int id);
    }

    public MenuGlassControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_menu_glass_control, this, true);
        zoom = (IndicatorSeekBar) findViewById(R.id.seekbar_glass_zoom);
        ViewGroup buttons = (ViewGroup) findViewById(R.id.glassControlButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v.getId());
        }
    }

    public void setOnGlassControlClickListener(OnGlassControlClickListener listener) {
        this.listener = listener;
    }

    public void setOnSeekChangeListener(IndicatorSeekBar.OnSeekChangeListener seekListener) {
        zoom.setOnSeekChangeListener(seekListener);
    }

    public void toggleZoom() {
        zoom.setVisibility(zoom.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** Landscape lays the buttons out in a column at the side, portrait in a row. */
    public void setLandscapeLayout(boolean landscape) {
        ((LinearLayout) findViewById(R.id.glassControlButtons)).setOrientation(landscape ? VERTICAL : HORIZONTAL);
    }

    public IndicatorSeekBar getZoom() {
        return zoom;
    }

    public ImageView getLightButton() {
        return (ImageView) findViewById(R.id.fabLight);
    }

    public ImageView getMicroButton() {
        return (ImageView) findViewById(R.id.fabMicro);
    }
}
