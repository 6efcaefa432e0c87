/*
 * Inflates the trash layout into itself and keeps its image and frame views. The window manager
 * and layout parameters passed in are not stored. Each getter looks its view up again under
 * another id when the cached field is null. setFrameBackgroundColor paints the frame returned by
 * that getter.
 */
package com.pelnerio.norlevan.chatheadbased.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnerio.esfp.R;

public class ChatheadTrashView extends RelativeLayout {

    private ImageView trashImageView;
    private FrameLayout trashFrame;

    public ChatheadTrashView(Context context, WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_chathead_trash, this, true);

        trashImageView = (ImageView) findViewById(R.id.chathead_trash_image);
        trashFrame = (FrameLayout) findViewById(R.id.chathead_trash_frame);
    }

    /**
     * Falls back to the id chathead_image_frame, not the chathead_trash_frame id used in the
     * constructor.
     */
    public FrameLayout getTrashFrame() {
        if (trashFrame == null) {
            trashFrame = (FrameLayout) findViewById(R.id.chathead_image_frame);
        }

        return trashFrame;
    }

    /**
     * Falls back to the id chathead_imageview when the view found in the constructor is null.
     */
    public ImageView getImageView() {
        if (trashImageView == null) {
            trashImageView = (ImageView) findViewById(R.id.chathead_imageview);
        }

        return trashImageView;
    }

    public void setFrameBackgroundColor(int backgroundColor) {

        // Set the new color
        getTrashFrame().setBackgroundColor(backgroundColor);
    }
}
