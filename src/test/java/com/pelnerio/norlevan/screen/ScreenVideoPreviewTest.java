/*
 * Tests two media screens, each built directly with its intent, with native graphics so bitmaps
 * hold real pixels. The preview test writes a 64x48 PNG and opens the preview with its path, mime
 * type and location. It waits for the background decode, adds a caption and sends, then checks
 * what the result intent carries. The player test passes a playlist of a photo and a video. It
 * checks the photo page, moves on to the video and ends it so the screen closes.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnerio.esfp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The preview before sending a picked picture (caption, picture and thumbnail saved for the chat); the player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenVideoPreviewTest {
    @Test
    public void sendReturnsTheSavedPictureItsThumbnailAndTheCaption() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday photo.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A blank 64x48 ARGB bitmap is saved as PNG; the quality argument is ignored for PNG.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ScreenVideoPreview preview = Robolectric.buildActivity(ScreenVideoPreview.class, new Intent(RuntimeEnvironment.getApplication(),
                ScreenVideoPreview.class).putExtra("file_path", picked.getPath()).putExtra("mime", "image/png").putExtra("location", "31.2,121.5"))
                .setup().get();
        // Twenty rounds of 50 ms give about a second of real time, idling the main looper each
        // round so work posted back to the main thread runs.
        for (int i = 0; i < 20; i++) { // the full-size copy is decoded in the background
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ((EditText) preview.findViewById(R.id.edtCaption)).setText("at the beach");
        preview.findViewById(R.id.send).performClick();

        // The result is read from the shadow, since no activity started the preview for a result.
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        assertEquals("at the beach", result.getStringExtra("caption"));
        assertEquals("31.2,121.5", result.getStringExtra("location"));
        assertEquals("image/png", result.getStringExtra("mime"));
        // The thumbnail is a separate file; only its non-zero length is checked.
        assertTrue(result.getStringExtra("thumbnail"), new File(result.getStringExtra("thumbnail")).length() > 0);
        File saved = new File(result.getStringExtra("file_path"));
        // The saved copy must be a non-empty .jpg even though the picked file was PNG.
        assertTrue(saved + " " + saved.length(), saved.getName().endsWith(".jpg") && saved.length() > 0);
    }

    /** Nothing in the app starts the player: it is started by its intent, with a playlist of a photo and a video. */
    @Test
    public void playerShowsThePhotoThenPlaysTheVideoAndClosesAfterTheLastItem() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // clip.mp4 is never written; Robolectric's VideoView records the path and play state
        // without reading the file.
        String video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4").getPath();
        ScreenVideoPlayer player = Robolectric.buildActivity(ScreenVideoPlayer.class, new Intent(RuntimeEnvironment.getApplication(),
                ScreenVideoPlayer.class).putStringArrayListExtra("VP-playlist", new ArrayList<>(Arrays.asList(photo.getPath(), video))))
                .setup().get();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_photo_view).getVisibility());
        assertEquals("beach.png", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        // a photo no taller than the screen is shown as decoded, so that bitmap stays usable
        assertFalse(((BitmapDrawable) ((ImageView) player.findViewById(R.id.player_photo)).getDrawable()).getBitmap().isRecycled());

        // Next moves from the photo to the video item, hiding the photo view and playing the video
        // view's path.
        player.findViewById(R.id.next_photo).performClick();
        assertEquals(View.GONE, player.findViewById(R.id.player_photo_view).getVisibility());
        VideoView view = player.findViewById(R.id.player_video_view);
        assertEquals(video, shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
        // The listener is called directly with a null player, so it must not need the argument;
        // with no item left, the screen finishes.
        shadowOf(view).getOnCompletionListener().onCompletion(null); // the last item played to its end
        assertTrue(player.isFinishing());
    }
}
