/*
 * A RelativeLayout overlay for a participant tile that shows a display name and a camera-off
 * notice with an icon. bindViews must be called once the child views exist and before any other
 * method, because every setter and getter uses the fields it fills. setCameraOff, hideCameraOff
 * and clear keep the flag, both camera-off views and the background color in step.
 */
package com.pelnerio.norlevan.customview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;

public class ViewOverlay extends RelativeLayout {

    private TextView displayNameView;
    private TextView cameraOffNoticeView;
    private ImageView cameraOffIcon;
    private boolean cameraOff = false;

    public ViewOverlay(Context context) {
        super(context);
    }

    public ViewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Looks up the children by ID. If a child is missing from the layout, its field is null.
     */
    public void bindViews() {
        displayNameView = (TextView) findViewById(R.id.user_displayname);
        cameraOffNoticeView = (TextView) findViewById(R.id.tvNoticeCameraOff);
        cameraOffIcon = (ImageView) findViewById(R.id.ivCameraOff);
    }

    public void setDisplayName(String name) {
        displayNameView.setText(name);
    }

    public String getDisplayName() {
        return displayNameView.getText().toString();
    }

    /**
     * Shows or hides the icon and notice together with the flag.
     */
    public void setCameraOff(boolean cameraOff) {
        this.cameraOff = cameraOff;
        cameraOffIcon.setVisibility(cameraOff ? VISIBLE : GONE);
        cameraOffNoticeView.setVisibility(cameraOff ? VISIBLE : GONE);
        // Same RGB in both cases: alpha ff gives an opaque backdrop, and alpha 00 makes it fully
        // transparent.
        setBackgroundColor(Color.parseColor(cameraOff ? "#ff393939" : "#00393939"));
    }

    /**
     * Same result as setCameraOff(false).
     */
    public void hideCameraOff() {
        this.cameraOff = false;
        cameraOffIcon.setVisibility(GONE);
        cameraOffNoticeView.setVisibility(GONE);
        setBackgroundColor(Color.parseColor("#00393939"));
    }

    public boolean isCameraOff() {
        return cameraOff;
    }

    /**
     * Empties the name and hides the camera-off state, for a tile whose participant left.
     */
    public void clear() {
        displayNameView.setText("");
        hideCameraOff();
    }
}
