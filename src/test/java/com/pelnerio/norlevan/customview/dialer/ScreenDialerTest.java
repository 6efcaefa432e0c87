/*
 * Opens ScreenDialer with one Outgoing call to 01002 in the history. Typing digits fills the
 * contact list, and long-pressing the arrow clears both the field and the list. Scrolling the list
 * shows the floating button, whose click brings the pad back and hides the button again.
 */
package com.pelnerio.norlevan.customview.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The dialer screen: typed digits list the call history, scrolling hides the pad behind the button. */
@RunWith(RobolectricTestRunner.class)
public class ScreenDialerTest {
    @Test
    public void digitsShowTheListAndScrollingSwapsThePadForTheButton() {
        // The history entry is added before the activity is built, giving typed digits something
        // to match: "01002" contains "10".
        NgnHistoryEvent call = new NgnHistoryEvent(NgnMediaType.Audio, "01002");
        call.setStartTime(System.currentTimeMillis());
        call.setStatus(NgnHistoryEvent.StatusType.Outgoing);
        AppEngine.getInstance().getHistoryService().addEvent(call);
        ScreenDialer dialer = Robolectric.buildActivity(ScreenDialer.class).setup().get();
        ListView list = dialer.findViewById(R.id.lvContacts);
        // With nothing typed, the list is empty despite the history entry.
        assertEquals(0, list.getAdapter().getCount());

        dialer.findViewById(R.id.imageButton_dialpad_1).performClick();
        dialer.findViewById(R.id.imageButton_dialpad_0).performClick();
        // The main looper is advanced 400 ms so the pending list update runs before the entries
        // are counted.
        shadowOf(dialer.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("10", ((EditText) dialer.findViewById(R.id.editText_dialpad)).getText().toString());
        assertTrue(list.getAdapter().getCount() > 0);
        dialer.findViewById(R.id.imageButton_dialpad_arrow).performLongClick(); // clear
        shadowOf(dialer.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0, list.getAdapter().getCount());

        View pad = dialer.findViewById(R.id.dialerView), fab = dialer.findViewById(R.id.fabbuttonV2);
        // The list's scroll listener is called directly with a touch-scroll state, as a finger
        // drag would call it.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // One second of looper time lets whatever the scroll callback posted finish before the
        // button is clicked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        fab.performClick();
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
    }
}
