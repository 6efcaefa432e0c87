// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): maps points to screen pixels (Web Mercator around the map centre at the view's middle).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final LatLng center;
    private final float zoom;
    private final View view;

    Projection(LatLng center, float zoom, View view) {
        this.center = center;
        this.zoom = zoom;
        this.view = view;
    }

    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng point) {
        double scale = 256 * Math.pow(2, zoom);
        return new Point((int) Math.round(view.getWidth() / 2 + (x(point.longitude) - x(center.longitude)) * scale),
                (int) Math.round(view.getHeight() / 2 + (y(point.latitude) - y(center.latitude)) * scale));
    }
}
