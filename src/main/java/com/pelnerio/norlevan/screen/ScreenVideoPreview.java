/*
 * Shows a picked image or video before sending and returns it to the caller as an activity result.
 * onCreate binds the views and calls initPreview, which reads file_path, location and mime from
 * the launching intent. Images get a scaled, orientation-corrected preview decoded on the UI
 * thread, plus a background ThumbnailTask that later fills fullImage; videos get a VideoView with
 * a frame thumbnail as its background. The play button's tag holds the playback state (-1 not
 * started, 0 paused, 1 playing) that handleButtonClick, updatePlayButton and scheduleButtonHide
 * share, and progressUpdater refreshes the position label once a second through handler3. Send
 * writes the thumbnail, and for images the full image, into the chat directory and puts their
 * paths in the result intent.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.media.ThumbnailGenerator;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ScreenVideoPreview extends BaseScreen {

    ImageView playButton;
    ImageView thumbnailView;
    VideoView videoView;
    TextView sizeView;
    TextView durationView;
    EditText captionInput;
    View sendButton;
    /**
     * Length in milliseconds reported by the prepared MediaPlayer; it stays 0 until onPrepared
     * runs.
     */
    int videoDuration;
    Context context;
    String filePath, location, caption, mime;
    private String outputPath;
    private boolean isImage;
    /**
     * Serves as both the on-screen preview and the bitmap saved as the thumbnail on send: the
     * decode capped at 512 px for images, the MINI_KIND frame for videos.
     */
    private Bitmap thumbnail;
    /**
     * Set only by ThumbnailTask after its scaled bitmap is rotated; while it is null, send returns
     * the source path for images.
     */
    private Bitmap fullImage;

    /**
     * Seek target in milliseconds for the next start: the position saved on pause, reset to 0 when
     * playback completes.
     */
    int playPosition = -1;

    /**
     * Shared by the play and send buttons; handleButtonClick chooses the action by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleButtonClick(v.getId());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_video_preview);

        context = this;

        playButton = (ImageView) findViewById(R.id.video_playstop);
        playButton.setOnClickListener(clickListener);
        playButton.setVisibility(View.VISIBLE);
        thumbnailView = (ImageView) this.findViewById(R.id.ivThumb);
        captionInput = (EditText) this.findViewById(R.id.edtCaption);
        videoView = (VideoView) this.findViewById(R.id.video_view);
        durationView = (TextView) this.findViewById(R.id.video_duration);
        sizeView = (TextView) this.findViewById(R.id.video_size);
        sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(clickListener);

        initPreview();
    }

    void initPreview() {
        // The launching intent must carry extras; location and mime are only passed back unchanged
        // in the result.
        filePath = getIntent().getExtras().getString("file_path");
        location = getIntent().getExtras().getString("location");
        mime = getIntent().getExtras().getString("mime");

        isImage = FileUtils.isImageFile(filePath);

        if (isImage) {
            // Runs alongside the synchronous decode below, and its result reaches fullImage later
            // through onPostExecute.
            AsyncTaskUtil.executeParallel(new ThumbnailTask(), new String[]{filePath});

            FileInputStream fin = null;
            // decode a copy scaled down to at most 512 px for the preview
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 stores 2 bytes per pixel instead of 4, halving the memory of the
                // full-size decode before it is scaled.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                //noinspection deprecation
                options.inDither = true;
                options.inTempStorage = new byte[12 * 1024];

                fin = new FileInputStream(filePath);
                // If the decode yields null, getWidth throws and the outer catch swallows it,
                // leaving thumbnail null; updateThumbnailView then shows a placeholder and
                // disables send.
                Bitmap bitmap = BitmapFactory.decodeStream(fin, null, options);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // The longer side is capped at 512 with the aspect ratio kept: 4000x3000 gives
                // resizeBy 0.128 and a 512x384 bitmap, while 400x300 is used as is.
                int size = Math.max(width, height);
                if (size > 512)
                {
                    float resizeBy = 512.0F / (float) size;
                    Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.round(width * resizeBy), Math.round(height * resizeBy),
                            true);
                    thumbnail = resized;
                }
                else
                {
                    thumbnail = bitmap;
                }

                try
                {
                    File file = new File(filePath);
                    // The URI has the file scheme, so fixOrientation reads the EXIF tag; on any
                    // failure the unrotated bitmap is kept.
                    thumbnail = fixOrientation(thumbnail, context, Uri.fromFile(file));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                fin.close();

            } catch (Exception e) {
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        }

        captionInput.setFocusableInTouchMode(true);
        captionInput.setFocusable(true);

        // This check is separate from isImage; any file that is not a video takes the else branch
        // and is shown as a static thumbnail.
        if (FileUtils.isVideoFile(filePath)) {
            thumbnailView.setVisibility(View.GONE);
            videoView.setVideoPath(filePath);

            // The frame is the VideoView background until rendering starts, and it is the bitmap
            // saved as the thumbnail on send.
            thumbnail = ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            BitmapDrawable bd = new BitmapDrawable(getResources(), thumbnail);
            videoView.setBackgroundDrawable(bd);

            setupVideoListeners();
        } else {
            playButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            sizeView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);

            findViewById(R.id.layout_videoinfo).setVisibility(View.GONE);
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.requestFocus();
            // Picks the preview image and the enabled state of send from the file's media type
            // code.
            updateThumbnailView();
        }
    }

    void setupVideoListeners() {
        videoView.setKeepScreenOn(true);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                File file = new File(filePath);
                // Size and duration are only known once the player is prepared, so both labels are
                // filled here.
                sizeView.setText(UiHelper.formatFileSizeMb(getBaseContext(), file.length()));

                videoDuration = mp.getDuration();
                durationView.setText(formatTime(videoDuration, false));
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                durationView.setText(formatTime(videoDuration, false));
                // After completion the state is 0 with position 0, so the next tap restarts from
                // the beginning through the resume branch.
                playPosition = 0;
                updatePlayButton(0);
            }
        });

        // Clear the thumbnail background once the video starts rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {

                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                    // Returning false leaves the player's default info handling in place.
                    return false;
                }
            });
        }

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // A press anywhere on the video toggles playback like the button; returning false
                // does not consume the event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ScreenVideoPreview.this.handleButtonClick(R.id.video_playstop);
                }

                return false;
            }
        });

        // Sets the initial tag to -1 so the first tap takes the first-start branch; no hide is
        // scheduled for a negative state.
        updatePlayButton(-1);
    }

    /**
     * States -1 and 0 show the play icon and 1 shows pause; the tag is the state handleButtonClick
     * reads back. Any non-negative state schedules the auto-hide.
     */
    private void updatePlayButton(int state) {
        if (!playButton.isShown()) {
            playButton.setVisibility(View.VISIBLE);
        }

        if (state < 1)
            playButton.setImageResource(R.drawable.play);
        else
            playButton.setImageResource(R.drawable.pause);

        playButton.setTag(state);

        if (state >= 0)
            scheduleButtonHide();
    }

    private void scheduleButtonHide() {
        // A one-shot Timer whose task cancels it to end the timer thread. The task runs off the UI
        // thread, so the hide is posted with runOnUiThread, and it happens only if the video is
        // still playing 2 s later.
        final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if ((Integer)playButton.getTag() >= 0) {
                        ScreenVideoPreview.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView.isPlaying())
                                    playButton.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            };
            timer.schedule(task, 2000);

    }

    private void handleButtonClick(int id) {

        if (id == R.id.video_playstop) {
            // The tag is set by setupVideoListeners before any video tap can arrive; for other
            // files the button is gone.
            int state = (Integer) playButton.getTag();

            if (state == 1) {
                videoView.pause();
                // Remembered so that resuming seeks back to this point; stopping the updater
                // freezes the label while paused.
                playPosition = videoView.getCurrentPosition();
                handler3.removeCallbacks(progressUpdater);
                updatePlayButton(0);
            } else if (state == 0) {
                videoView.start();
                videoView.seekTo(playPosition);
                updatePlayButton(1);

                // Aligns the next label tick to a whole second. With elapsedSeconds 5 and
                // playPosition 4300, the difference is 700, so the updater runs after 700 ms; a
                // negative difference runs it at once.
                int timeToPositionMs = elapsedSeconds * 1000 - playPosition;

                int delay = 0;

                if (timeToPositionMs >= 0)
                    delay = timeToPositionMs % 1000;

                handler3.postDelayed(progressUpdater, delay);
            } else if (state == -1) {
                videoView.start();
                videoView.seekTo(playPosition);
                updatePlayButton(1);

                // On first start the updater runs immediately, and it then reposts itself every
                // second.
                handler3.post(progressUpdater);
            }
        } else if (id == R.id.send) {
            // This local shadows the field and stays empty when no thumbnail is written.
            String thumbnail = "";
            if (this.thumbnail != null && (isImage || FileUtils.isVideoFile(filePath))) {
                // Creates the file at AppConfig.noMediaFile if it is missing; a failure is only
                // logged and the send continues.
                File noMediaFile = new File(AppConfig.noMediaFile);

                if (!noMediaFile.exists()) {
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Uses the system property path_separator when it is set, else the platform
                // separator.
                String separator = System.getProperty("path_separator", File.separator);

                String fileName;
                // Example: /sdcard/DCIM/my clip.mp4 gives my_clip.mp4; because that name has an
                // extension, it is replaced with a random <uuid>_thumbnail.jpg. A name without an
                // extension is kept as is.
                int lastPathDelim = filePath.lastIndexOf(separator);
                if (lastPathDelim >= 0) {
                    fileName = filePath.substring(lastPathDelim + 1).trim().replace(" ", "_");
                } else {
                    fileName = String.valueOf(UUID.randomUUID().toString());
                }
                int i = fileName.lastIndexOf(".");
                if (i > 0) {
                    String uuid = UUID.randomUUID().toString();
                    fileName = uuid + "_thumbnail" + ".jpg";
                }

                File noneHash = new File(AppConfig.chatDir + "/" + fileName);
                thumbnail = noneHash.getAbsolutePath();
                FileUtils.saveBitmap(this.thumbnail, noneHash);

                // For images the re-encoded fullImage is saved and becomes the returned file_path;
                // while it is not yet available the source path is returned instead.
                // A new UUID name is used only when the source name had an extension.
                if (isImage) {
                    // save the processed image as file
                    if (i > 0) {
                        String uuid = UUID.randomUUID().toString();
                        fileName = uuid + ".jpg";
                    }
                    noneHash = new File(AppConfig.chatDir + "/" + fileName);
                    // Falls back to the source path while ThumbnailTask has not yet produced
                    // fullImage.
                    outputPath = fullImage != null ? noneHash.getAbsolutePath() : filePath;

                    if (fullImage != null)
                        FileUtils.saveBitmap(fullImage, noneHash);

                }
            }

            if (videoView.isPlaying()) {
                // Playback is stopped before finish so the player does not keep running while the
                // activity closes.
                videoView.stopPlayback();
            }
            caption = captionInput.getText().toString();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("thumbnail", thumbnail);
            // Images return outputPath, which the block above sets only when a thumbnail exists;
            // all other files return the original path.
            resultIntent.putExtra("file_path", isImage ? outputPath : filePath);
            resultIntent.putExtra("location", location);
            resultIntent.putExtra("caption", caption);
            resultIntent.putExtra("mime", mime);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the playback position survives recreation; the play-button state and the label are
        // rebuilt by onCreate.
        outState.putInt("position", videoView.getCurrentPosition());
        videoView.pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int position = savedInstanceState.getInt("position");
        videoView.seekTo(position);
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before discarding the preview; only the yes button finishes the
        // activity.
        DialogHelper.showTwoButtonDialog(this, -1, getString(R.string.confirm),
                getString(R.string.recording_cancel_warning),
                getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, getString(R.string.string_no_dialog), null);

    }

    /**
     * Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2. A duration under 500 ms
     * shows as 1 s instead of 0, while a position under 500 ms shows 0.
     */
    private String formatTime(int millis, boolean isPosition) {
        int seconds;

        if (millis < 500 && !isPosition)
            seconds = 1;
        else
            seconds = (millis + 500) / 1000;

        return DateTimeUtils.formatSeconds(seconds);
    }

    private String formatTimeRange(int millisPos, int millisDur) {
        return formatTime(millisPos, true) + "/" + formatTime(millisDur, false);
    }

    /**
     * Counts updater ticks since playback started; it is reset to 0 when the updater finds the
     * video not playing.
     */
    private int elapsedSeconds = 0;
    /**
     * Created as a field during construction on the main thread, so the updater runs on the UI
     * thread and may touch views.
     */
    private Handler handler3 = new Handler();

    /**
     * Reposts itself every 1000 ms while the video plays, and stops itself once it finds playback
     * halted.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(videoView.isPlaying()) {
                durationView.setText(formatTimeRange(videoView.getCurrentPosition(), videoDuration));
                elapsedSeconds++;
                handler3.postDelayed(this, 1000);
            } else {
                elapsedSeconds = 0;
                handler3.removeCallbacks(progressUpdater);
            }
        }
    };

    private void updateThumbnailView() {
        // Only codes 2, 6 and 10 change the view; any other code leaves the image and the send
        // button as they are.
        int mediaType = ChatUtils.getMediaTypeCode(filePath);

        if (mediaType == 2) { // image
            if (thumbnail == null) {
                thumbnailView.setImageResource(R.drawable.thumb_image);
                sendButton.setEnabled(false);
            } else {
                thumbnailView.setImageBitmap(thumbnail);
                sendButton.setEnabled(true);
            }

            findViewById(R.id.video_playstop).setVisibility(View.GONE);
        } else if (mediaType == 6) { // contact card
            thumbnailView.setImageResource(R.drawable.thumb_vcard);
            findViewById(R.id.video_playstop).setVisibility(View.GONE);
        } else if (mediaType == 10) { // generic file
            thumbnailView.setImageResource(UiHelper.getFileIconForMime(mime));
            sendButton.setEnabled(true);
        }
    }

    /**
     * For content URIs, the MediaStore orientation column is used directly as degrees. Otherwise
     * the EXIF tag is mapped to 90, 180 or 270, and any other value, such as normal or the mirror
     * modes, returns the input bitmap unchanged.
     */
    public static Bitmap fixOrientation(Bitmap mBitmap, Context context, Uri capturedImageUri) throws IOException {

        if (capturedImageUri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(capturedImageUri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int orientation = (cursor.getInt(0));
                cursor.close();
                return rotateBitmap(mBitmap, orientation);
            }
            return mBitmap;
        } else {
            ExifInterface exif = new ExifInterface(capturedImageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(mBitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(mBitmap, 270);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(mBitmap, 180);
                default:
                    return mBitmap;
            }
        }

    }

    /**
     * Always returns a new filtered bitmap; for 90 and 270 its width and height are swapped
     * relative to the source.
     */
    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Builds the full-size image off the UI thread; onPostExecute hands the bitmap to
     * applyThumbnail on the UI thread.
     */
    private class ThumbnailTask extends AsyncTask {

        String filePath;
        ThumbnailGenerator thumbnailer;

        @Override
        protected Object doInBackground(Object[] objects) {
            return createThumbnail((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyThumbnail((Bitmap) o);
        }

        protected Bitmap createThumbnail(String... params) {
            filePath = params[0];
            thumbnailer = new ThumbnailGenerator(filePath);
            thumbnailer.setOutputDirectory(AppConfig.chatDir);
            return thumbnailer.getScaledBitmap(0.2);
        }

        protected void applyThumbnail(Bitmap thumbnail) {
            super.onPostExecute(thumbnail);

            if (thumbnail != null) {

                try {
                    File file = new File(ScreenVideoPreview.this.filePath);
                    // The oriented bitmap becomes fullImage for sending; the view refresh still
                    // displays the thumbnail field.
                    fullImage = fixOrientation(thumbnail, context, Uri.fromFile(file));
                    updateThumbnailView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
