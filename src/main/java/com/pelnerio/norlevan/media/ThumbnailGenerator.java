package com.pelnerio.norlevan.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.pelnerio.norlevan.util.FileUtils;

import java.io.File;

/**
 * First frame of a video, or the picture itself. The frame is kept as "<video name>.jpg" in the output folder and read
 * from there next time.
 */
public class ThumbnailGenerator {
    private final String videoPath;
    private String outputDirectory;

    public ThumbnailGenerator(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    /** The frame scaled by the factor (0.2 gives a fifth of each side), or null. */
    public Bitmap getScaledBitmap(double scale) {
        Bitmap frame = null;
        File cached = outputDirectory == null ? null : new File(outputDirectory, new File(videoPath).getName() + ".jpg");
        if (cached != null && cached.exists()) {
            frame = BitmapFactory.decodeFile(cached.getAbsolutePath());
        }
        if (frame == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                frame = retriever.getFrameAtTime();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
            if (frame == null) {
                frame = BitmapFactory.decodeFile(videoPath); // a picture (ScreenVideoPreview's images)
            }
            if (frame != null && cached != null) {
                FileUtils.saveBitmap(frame, cached);
            }
        }
        if (frame == null) {
            return null;
        }
        int w = Math.max(1, (int) Math.round(frame.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(frame.getHeight() * scale));
        return Bitmap.createScaledBitmap(frame, w, h, true);
    }
}
