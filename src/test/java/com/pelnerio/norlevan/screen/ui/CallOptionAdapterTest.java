/*
 * Checks CallOptionAdapter on its own with the application context: one item is set, its row
 * inflates showing the item's title, and after disableAllItems the adapter reports that position
 * as not enabled.
 */
package com.pelnerio.norlevan.screen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallOptionAdapterTest {
    @Test
    public void rowsInflateTheirLayoutAndDisabledRowsStopTakingClicks() {
        CallOptionAdapter adapter = new CallOptionAdapter(RuntimeEnvironment.getApplication());
        CallOptionItem speaker = new CallOptionItem("Speaker", R.drawable.application_notification, CallOptionItem.Type.Speaker);
        adapter.setItems(Arrays.asList(speaker));

        // A null convertView makes the adapter inflate a new row; a plain FrameLayout is enough as
        // the parent.
        View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Speaker", ((TextView) row.findViewById(R.id.action_item_title)).getText().toString());

        adapter.disableAllItems();
        assertFalse(adapter.isEnabled(0));
    }
}
