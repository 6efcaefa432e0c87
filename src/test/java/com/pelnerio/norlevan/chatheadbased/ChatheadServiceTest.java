package com.pelnerio.norlevan.chatheadbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.pelnerio.norlevan.chatheadbased.view.ChatheadView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating chat head, started by its intent as Android would (nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class ChatheadServiceTest {
    @Test
    public void theHeadFloatsOverOtherAppsAndFollowsTheFinger() {
        ChatheadService service = Robolectric.buildService(ChatheadService.class).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(1, views.size());
        ChatheadView head = (ChatheadView) views.get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) head.getLayoutParams()).type);

        // dragging moves the head and shows the trash target; a tap would open the tab host, whose TabWidget
        // Robolectric's TabHost shadow finds only inside an activity
        head.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 210, 310, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) head.getLayoutParams();
        assertEquals(200, lp.x);
        assertEquals(400, lp.y);
        assertEquals(2, wm.getViews().size());
        head.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 210, 310, 0));
        assertTrue(wm.getViews().contains(head));
    }
}
