/*
 * Checks EmoticonSpans. findEmoticon maps a drawable id to its text code. applySmileys turns codes
 * in editable text into ImageSpans and reports whether it added any. toSmileySpannable builds a
 * spannable from a string. Each span's resource id is read by reflection to confirm which drawable
 * it shows.
 */
package com.pelnerio.norlevan.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.pelnerio.esfp.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmoticonSpansTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chatInsertsTheCodeAndEditsTurnItIntoOneImageOfThatEmoticon() throws Exception {
        // as ScreenChat.onEmoticonSelected, then its afterTextChanged on every edit
        SpannableStringBuilder input = new SpannableStringBuilder("hi !");
        String code = EmoticonSpans.findEmoticon(R.drawable.smiley04);
        assertEquals(":smile:", code);
        // ":smile:" goes in at index 3, before the "!", so it covers 3..10 and the "!" moves to
        // 10.
        input.replace(3, 3, code, 0, code.length());
        assertTrue(EmoticonSpans.applySmileys(context, input));
        // ":cry:" is appended after the "!" and covers 11..16. Running applySmileys again still
        // gives two spans in all, not a second one over ":smile:".
        input.append(":cry:");
        EmoticonSpans.applySmileys(context, input);
        ImageSpan[] spans = input.getSpans(0, input.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        for (ImageSpan span : spans) {
            boolean smile = input.getSpanStart(span) == 3;
            assertEquals(smile ? 10 : 16, input.getSpanEnd(span));
            assertEquals(smile ? R.drawable.smiley04 : R.drawable.smiley22, resourceOf(span));
        }
        assertEquals("hi :smile:!:cry:", input.toString());
    }

    @Test
    public void everyEmoticonRoundTripsAndOverlappingOrPlainTextGetsNoExtraImage() throws Exception {
        // ChatMenuPopup offers smiley00..smiley28 without smiley08
        assertEquals(28, EmoticonSpans.emoticonPatterns.size());
        for (int i = 0; i <= 28; i++) {
            if (i == 8) continue;
            // Each drawable id is resolved by name, such as "smiley04". Its code must turn back
            // into one span that covers the whole string and shows that drawable.
            Integer id = context.getResources().getIdentifier(String.format("smiley%02d", i), "drawable", context.getPackageName());
            Spannable s = EmoticonSpans.toSmileySpannable(context, EmoticonSpans.findEmoticon(id));
            ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
            assertEquals(1, spans.length);
            assertEquals(s.length(), s.getSpanEnd(spans[0]));
            assertEquals(id.intValue(), resourceOf(spans[0]));
        }
        // The overlapping ":joy:smile:" yields one image, not two.
        Spannable overlap = EmoticonSpans.toSmileySpannable(context, "a :joy:smile: b");
        assertEquals(1, overlap.getSpans(0, overlap.length(), ImageSpan.class).length);
        // Text with stray colons and an unknown code gets no span, so applySmileys returns false.
        assertFalse(EmoticonSpans.applySmileys(context, new SpannableStringBuilder("no smile: here :unknown:")));
    }

    private static int resourceOf(ImageSpan span) throws Exception {
        // ImageSpan keeps its resource id in the private field mResourceId, which is read through
        // reflection.
        Field f = ImageSpan.class.getDeclaredField("mResourceId");
        f.setAccessible(true);
        return f.getInt(span);
    }
}
