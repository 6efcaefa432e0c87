/*
 * Shows a locally stored image, named by the "imageurl" intent extra, full screen with zoom
 * buttons, a rotate button and touch drag/pinch. The image is decoded into originalBitmap, and
 * every button press rebuilds a scaled and rotated copy from that bitmap, using the shared scaleX,
 * scaleY and rotation fields. Touch gestures work on a separate pair of matrices, imageMatrix and
 * savedMatrix, which are applied to the view's image matrix. onResume decodes and redraws again
 * with the current scale and rotation, onPause clears the view, and onDestroy recycles the decoded
 * bitmap.
 */
package com.pelnerio.norlevan.screen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.image.ImageLoader;
import com.pelnerio.norlevan.util.BitmapUtils;

import java.io.File;

public class ScreenImageBrowse extends BaseScreen implements View.OnTouchListener {
    private ImageView imageView;

    /**
     * Decoded source image; every rendered copy is derived from it rather than from the previous
     * copy, so repeated zooms do not compound resampling.
     */
    private Bitmap originalBitmap;

    /**
     * Current zoom factor used by the zoom buttons and onResume; scaleY is always changed together
     * with scaleX.
     */
    private float scaleX = 1f;

    private float scaleY = 1f;

    /**
     * Rotation in degrees applied by the buttons, stepped by 90.
     */
    private int rotation = 0;

    /**
     * Matrix driven by touch gestures and pushed to the ImageView on every touch event;
     * savedMatrix holds its value at the start of a gesture.
     */
    Matrix imageMatrix = new Matrix();
    // Remember some things for zooming
    Matrix savedMatrix = new Matrix();

    /**
     * Gesture state: 0 none, 1 one-finger drag, 2 two-finger pinch.
     */
    int touchMode = 0;

    PointF startPoint = new PointF();

    PointF midPoint = new PointF();

    /**
     * Finger spacing when the pinch started; new spacing divided by this gives the pinch scale.
     */
    float oldDistance = 1f;

    private ZoomControls zoomControls;

    String imageUrl;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.screen_image_browse);

        Intent intent = getIntent();
        // The extra is read as a file path, since it is used both for decoding and as a File.
        imageUrl = intent.getStringExtra("imageurl");

        imageView = (ImageView) findViewById(R.id.screen_image_browse_imageview);
        imageView.setOnTouchListener(this);
        // Decoding here can yield null; each later use either checks for null or catches
        // NullPointerException.
        originalBitmap = BitmapUtils.decodeSampled(imageUrl,640);
        ImageLoader.with(this)
                .load(new File(imageUrl))
                .into(imageView);


        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int screenHeight = windowManager.getDefaultDisplay().getHeight();
        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        if (originalBitmap != null) {
            final int originalWidth = originalBitmap.getWidth();
            final int originalHeight = originalBitmap.getHeight();

            float ratio = 1.0f;
            // Scale up only when the screen exceeds the bitmap on either axis, taking the smaller
            // ratio so the image fits. Example: a 1080x1920 screen and a 640x480 bitmap give
            // min(1920/480=4, 1080/640=1.6875)=1.6875.
            if (screenHeight > originalHeight || screenWidth > originalWidth)
                ratio = Math.min(
                        1f * screenHeight / originalHeight,
                        1f * screenWidth / originalWidth);

            final Matrix matrix = new Matrix();

            // The fit ratio becomes the starting zoom, so later zoom steps multiply from the
            // fitted size.
            scaleX *= ratio;
            scaleY *= ratio;

            matrix.postScale(scaleX, scaleY);

            Bitmap resizeBmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight,
                    matrix, true);
            imageView.setImageBitmap(resizeBmp);
        }

        zoomControls = (ZoomControls) findViewById(R.id.zoomcontrol);
        zoomControls.setIsZoomInEnabled(true);
        zoomControls.setIsZoomOutEnabled(true);
        zoomControls.setOnZoomInClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Default of 1 lets the method continue when the bitmap is null; the createBitmap
                // call then throws and the catch restores the scale.
                int originalWidth = 1;
                int originalHeight = 1;
                try {
                    originalWidth = originalBitmap.getWidth();
                    originalHeight = originalBitmap.getHeight();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                final Matrix matrix = new Matrix();
                // Previous scale is kept so a failed render leaves the state matching what is
                // displayed.
                final float previousScaleX = scaleX;
                final float previousScaleY = scaleY;
                // Each press multiplies by 1.25 (1 → 1.25 → 1.5625 …); once the scale has reached
                // 11 or more, the next press sets it back to 10.
                if (scaleX < 11f) {
                    scaleX *= 1.25;
                    scaleY *= 1.25;
                    matrix.postScale(scaleX, scaleY);
                } else {
                    scaleX = 10f;
                    scaleY = 10f;
                    matrix.postScale(scaleX, scaleY);
                }
                matrix.postRotate(rotation);
                try {
                    // zoom in here
                    final Bitmap resizeBmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth,
                            originalHeight, matrix, true);
                    imageView.setImageBitmap(resizeBmp);

                } catch (java.lang.OutOfMemoryError e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                }
            }
        });

        zoomControls.setOnZoomOutClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                int originalWidth = 1;
                int originalHeight = 1;
                try {
                    if (originalBitmap != null) {
                        originalWidth = originalBitmap.getWidth();
                        originalHeight = originalBitmap.getHeight();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                final Matrix matrix = new Matrix();
                final float previousScaleX = scaleX;
                final float previousScaleY = scaleY;
                // Each press multiplies the scale by 0.8, the inverse of the 1.25 zoom-in step.
                scaleX *= 0.8;
                scaleY *= 0.8;

                if (scaleX < 0)
                    scaleX = 1;

                if (scaleY < 0)
                    scaleY = 1;

                matrix.postScale(scaleX, scaleY);
                matrix.postRotate(rotation);
                try {
                    // zoom out here
                    final Bitmap resizeBmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth,
                            originalHeight, matrix, true);
                    imageView.setImageBitmap(resizeBmp);

                } catch (java.lang.OutOfMemoryError e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    scaleX = previousScaleX;
                    scaleY = previousScaleY;
                    e.printStackTrace();
                }
            }
        });

        final Button rotateBtn = (Button) findViewById(R.id.screen_image_browse_main_rotatebutton);
        rotateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cycles 0 → 90 → 180 → 270 → 360 → 0; 360 renders the same as 0.
                if (rotation < 360) {
                    rotation += 90;
                } else if (rotation == 360) {
                    rotation = 0;
                }

                if (originalBitmap != null) {
                    final int originalWidth = originalBitmap.getWidth();
                    final int originalHeight = originalBitmap.getHeight();

                    // This matrix holds only the rotation; scaleX and scaleY are not applied here.
                    final Matrix matrix = new Matrix();

                    matrix.postRotate(rotation);

                    final Bitmap resizeBmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth,
                            originalHeight, matrix, true);
                    imageView.setImageBitmap(resizeBmp);
                }
            }
        });

        final View shareButton = findViewById(R.id.screen_image_browse_share);
        shareButton.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses a local imageUrl from the intent rather than the field set in onCreate.
        final Intent intent = getIntent();
        final String imageUrl = intent.getStringExtra("imageurl");

        int originalWidth = 1;
        int originalHeight = 1;
        try {
            imageView = (ImageView) findViewById(R.id.screen_image_browse_imageview);
            // Decodes again on every resume, replacing originalBitmap without recycling the
            // previous one.
            originalBitmap = BitmapUtils.decodeSampled(imageUrl,640);
            originalWidth = originalBitmap.getWidth();
            originalHeight = originalBitmap.getHeight();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        final Matrix matrix = new Matrix();

        // Same cap as zoom-in: a scale of 11 or more is reset to 10 before rendering.
        if (scaleX < 11f) {
            matrix.postScale(scaleX, scaleY);
        } else {
            scaleX = 10f;
            scaleY = 10f;
            matrix.postScale(scaleX, scaleY);
        }
        matrix.postRotate(rotation);

        try {
            final Bitmap resizeBmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight,
                    matrix, true);
            imageView.setImageBitmap(resizeBmp);

        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the bitmap from the view while paused; onResume sets a fresh one.
        imageView.setImageBitmap(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        // Masking strips the pointer index so multi-touch actions match the plain action
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Snapshot the matrix so each move is applied relative to where the gesture
                // started, not added to the last move.
                savedMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = calculateSpacing(event);
                // A pinch starts only when fingers are more than 10 pixels apart, which keeps
                // later scale ratios away from tiny divisors.
                if (oldDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    calculateMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; a remaining finger does not resume dragging
            // until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (touchMode == 2) {
                    float newDistance = calculateSpacing(event);
                    if (newDistance > 10f) {
                        imageMatrix.set(savedMatrix);
                        // Example: fingers start 100 px apart and move to 150 px, giving scale 1.5
                        // about the saved midpoint.
                        float scale = newDistance / oldDistance;
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }

        view.setImageMatrix(imageMatrix);
        // Returning true consumes the event so later move and up events keep arriving.
        return true;
    }

    /**
     * Euclidean distance between the first two pointers; requires at least two pointers in the
     * event.
     */
    private float calculateSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers into the caller's PointF instead of allocating
     * a new one.
     */
    private void calculateMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
