/*
 * Converts coordinates between WGS-84, GCJ-02 and BD-09 as static functions over plain longitude
 * and latitude numbers. gcj02ToBd09 shifts a point in polar form. wgs84ToGcj02 builds offsets from
 * the two transform series and scales them from metres to degrees with the ellipsoid constants.
 * Both return a point unchanged when isOutOfChina reports it outside the box, and the LatLng
 * wrappers swap between the longitude-first arrays and LatLng's latitude-first order.
 */
package com.pelnerio.norlevan.maps;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

    static double X_PI = Math.PI * 3000.0 / 180.0;
    static double SEMI_MAJOR_AXIS = 6378245.0;
    static double ECCENTRICITY_SQUARED = 0.00669342162296594323;

    /**
     * 将 火星 (gcj02) 转换为 baidu (bd09) 坐标
     *
     * gcj02 ->  bd09
     */
    public static double[] gcj02ToBd09(double lng, double lat) {
        // isOutOfChina takes latitude first, the reverse of this method's parameters, so the
        // arguments are swapped here on purpose.
        if (isOutOfChina(lat, lng)) {
            return new double[] { lng, lat };
        }
        double x = lng, y = lat;
        // The point is treated as a vector from the origin: z is its length and theta its angle,
        // each nudged by a small periodic term before converting back and adding the fixed 0.0065
        // and 0.006 offsets.
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        double bd_lng = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        return new double[] { bd_lng,bd_lat };
    }


    public static double[] wgs84ToGcj02(double lng, double lat) {
        if(isOutOfChina(lat, lng)) return new double[] {lng, lat};

        // The series work on offsets from longitude 105 and latitude 35; for lng 116, lat 40 they
        // receive x = 11 and y = 5.
        double longitudeDelta = lng - 105.0;
        double latitudeDelta = lat - 35.0;
        double adjLat = transformLatitude(longitudeDelta, latitudeDelta);
        double adjLong = transformLongitude(longitudeDelta, latitudeDelta);

        double earthPI = lat / 180.0 * Math.PI;
        double magic = Math.sin(earthPI);
        // magic becomes 1 - e² sin²(lat) and sqrtMagic its root W; these give the meridian radius
        // a(1-e²)/W³ and the parallel radius a·cos(lat)/W.
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
        double sqrtMagic = Math.sqrt(magic);

        // Dividing by radius·π/180 turns the metre-scale offsets into degrees, so the same offset
        // changes longitude more as latitude rises and cos(lat) shrinks.
        adjLat = (adjLat * 180.0) / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        adjLong = (adjLong * 180.0) / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(earthPI) * Math.PI);

        double fixedLat = lat + adjLat;
        double fixedLong = lng + adjLong;

        return new double[] { fixedLong, fixedLat};
    }

    /**
     * Returns the latitude offset for x = longitude - 105 and y = latitude - 35; the result is in
     * metre-scale units until wgs84ToGcj02 scales it.
     */
    public static double transformLatitude(double x, double y) {
        double lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        lat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    public static double transformLongitude(double x, double y) {
        double lng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        lng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        lng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        lng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return lng;
    }

    public static LatLng wgs84ToGcj02LatLng(LatLng latLng) {
        double[] latlngs = wgs84ToGcj02(latLng.longitude, latLng.latitude);
        // The array is longitude first, so index 1 becomes the LatLng latitude and index 0 the
        // longitude.
        return new LatLng(latlngs[1], latlngs[0]);
    }

    public static LatLng gcj02ToBd09LatLng(LatLng latLng) {
        double[] latlngs = gcj02ToBd09(latLng.longitude, latLng.latitude);
        return new LatLng(latlngs[1], latlngs[0]);
    }

    /**
     * Uses a plain latitude and longitude box: lat 40, lng 116 gives false, while lat 48.85, lng
     * 2.35 gives true because the longitude is below 72.004.
     */
    public static boolean isOutOfChina(double lat, double lng) {
        if(lng < 72.004 || lng > 137.8347) return true;
        if(lat < 0.8293 || lat > 55.8271) return true;
        return false;
    }

}
