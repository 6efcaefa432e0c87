/*
 * Checks the two coordinate conversions, WGS-84 to GCJ-02 and GCJ-02 to BD-09, on one point inside
 * China and one outside. Inside, each conversion moves the point by under a hundredth of a degree.
 * Outside, the chained conversions must return the input exactly.
 */
package com.pelnerio.norlevan.maps;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.model.LatLng;

import org.junit.Test;

public class CoordinateConverterTest {
    @Test
    public void pointsInChinaAreShiftedAndPointsOutsideAreKept() {
        // Beijing, through the LatLng forms that BaiduMapTrack and ScreenChat call
        LatLng gcj = CoordinateConverter.wgs84ToGcj02LatLng(new LatLng(39.915, 116.404));
        // The expected values must hold to 1e-8 degrees, so even a small change to the conversion
        // formulas fails here.
        assertEquals(39.91640428150164, gcj.latitude, 1e-8);
        assertEquals(116.41024449916938, gcj.longitude, 1e-8);
        LatLng bd = CoordinateConverter.gcj02ToBd09LatLng(new LatLng(39.915, 116.404));
        assertEquals(39.92133699351021, bd.latitude, 1e-8);
        assertEquals(116.41036949371029, bd.longitude, 1e-8);
        // Paris is outside China: unchanged
        LatLng paris = CoordinateConverter.gcj02ToBd09LatLng(CoordinateConverter.wgs84ToGcj02LatLng(new LatLng(48.8566, 2.3522)));
        // A delta of 0 requires the outside point to come back bit for bit through both
        // conversions.
        assertEquals(48.8566, paris.latitude, 0);
        assertEquals(2.3522, paris.longitude, 0);
    }
}
