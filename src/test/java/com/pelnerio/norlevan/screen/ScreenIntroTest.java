/*
 * Opens the intro screen directly with the CREATE_MCU page key and walks its three pages. Next
 * moves one page on, is hidden on middle pages, and on the last page reads got-it and closes the
 * screen. Started with no key, the screen finishes at once.
 */
package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.util.IntroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The meeting intro pages (nothing in this flavour opens them; opened as their key asks). */
@RunWith(RobolectricTestRunner.class)
public class ScreenIntroTest {
    @Test
    public void nextWalksThePagesAndGotItOnTheLastCloses() {
        ScreenIntro intro = Robolectric.buildActivity(ScreenIntro.class, new Intent(RuntimeEnvironment.getApplication(), ScreenIntro.class)
                .putExtra(ScreenIntro.INTRO_PAGES_KEY, IntroUtils.IntroName.CREATE_MCU.toString())).setup().get();
        assertEquals(intro.getString(R.string.how_to_create_mcu_meeting), ((TextView) intro.findViewById(R.id.tvTitle)).getText().toString());
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        Button next = intro.findViewById(R.id.btnNext);
        next.performClick();
        // Idles the main looper so work queued by the click runs before the current page is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility()); // middle pages: skip or swipe
        // Jumps to the last page, index 2 of 3, as a swipe would, since Next is hidden here.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(intro.getString(R.string.got_it), next.getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());
        // no key: nothing to show
        assertTrue(Robolectric.buildActivity(ScreenIntro.class).setup().get().isFinishing());
    }
}
