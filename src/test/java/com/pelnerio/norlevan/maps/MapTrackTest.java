/*
 * Drives the location-picking map screen under Robolectric. It enables the network provider, feeds
 * one fix, waits for the pick menu item to appear, then picks and checks the result intent. A
 * second launch with view-mode extras must never show the pick item and must hide the marker.
 * lookedUp polls the options menu while idling the main looper, because the address lookup runs on
 * another thread and posts its result back to that looper.
 */
package com.pelnerio.norlevan.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.pelnerio.esfp.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Google location picker: first fix, reverse-geocoded centre, picked point back; view mode. */
@RunWith(RobolectricTestRunner.class)
public class MapTrackTest {
    /** Waits for the background address lookup (Robolectric's Geocoder knows no address), after which the pick item shows. */
    private static boolean lookedUp(Activity a) throws InterruptedException {
        // Polls up to 200 times at 30 ms each, about six seconds in all. The main looper is idled
        // on every round so that results posted from the lookup thread get delivered.
        for (int i = 0; i < 200 && !shadowOf(a).getOptionsMenu().findItem(R.id.menu1).isVisible(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
            // A finishing screen will never show the item, so the wait ends early with false.
            if (a.isFinishing()) return false;
        }
        return shadowOf(a).getOptionsMenu().findItem(R.id.menu1).isVisible();
    }

    @Test
    public void theFirstFixIsResolvedAndPickedAndViewModeShowsTheGivenPoint() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MapTrack pick = Robolectric.buildActivity(MapTrack.class).setup().get();
        // Idling runs anything the screen posted while starting, so it is done before the fix is
        // simulated.
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, because Android counts
        // a Location lacking either as incomplete.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        assertTrue(lookedUp(pick));

        assertTrue(shadowOf(pick).clickMenuItem(R.id.menu1));
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The result is the fix's latitude and longitude joined by a comma, with no rounding.
        assertEquals("31.2304,121.4737", result.getStringExtra("CURRENT_LOCATION"));

        // a received location: shown where it is, no marker to move and nothing to pick
        MapTrack view = Robolectric.buildActivity(MapTrack.class, new Intent(RuntimeEnvironment.getApplication(), MapTrack.class)
                .putExtra("view-mode", "1").putExtra("map-latitude", "31.2").putExtra("map-longitude", "121.5")).setup().get();
        // In view mode lookedUp returns false, because the pick item never becomes visible.
        assertFalse(lookedUp(view));
        assertEquals(View.GONE, view.findViewById(R.id.ivMarker).getVisibility());
    }
}
