/*
 * Builds a CustomEditText in a bare activity and checks three things. setContacts writes one image
 * chip per contact. Typed text is searched once after a pause, with the chip text left out.
 * Deleting back into a chip reports that contact to the delete-tag listener.
 */
package com.pelnerio.norlevan.customview.chip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.style.ImageSpan;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.model.NgnContact;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomEditTextTest {
    @Test
    public void chipsShowTheContactsTypedTextIsSearchedAndBackspaceIntoAChipReportsIt() {
        CustomEditText field = new CustomEditText(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        List<String> searched = new ArrayList<String>();
        List<NgnContact> deleted = new ArrayList<NgnContact>();
        field.setOnSearchListener(searched::add);
        field.setOnDeleteTagListener(deleted::add);
        NgnContact ann = new NgnContact("01002", "Ann"), bob = new NgnContact("01003", "Bob Li");
        field.setContacts(Arrays.asList(ann, bob));
        // Each name is followed by two spaces, so "Ann  Bob Li  " is 13 characters.
        assertEquals("Ann  Bob Li  ", field.getText().toString());
        assertEquals(2, field.getText().getSpans(0, field.length(), ImageSpan.class).length);

        // typing after the chips: one search after the pause, with the typed text only
        field.getText().append("ca");
        field.getText().append("r");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("car"), searched);

        // deleting the text and the two spaces reaches Bob's chip: Bob is reported, Ann is not
        Editable text = field.getText();
        // The text starts at 16 characters. Removing "car" leaves 13 and one space leaves 12, with
        // no report. Removing the last space, at 11, is the edit that reports Bob.
        text.delete(text.length() - 3, text.length());
        text.delete(text.length() - 1, text.length());
        assertEquals(0, deleted.size());
        text.delete(text.length() - 1, text.length());
        assertEquals(Arrays.asList(bob), deleted);
    }
}
