// Stand-in for Google Play services maps (play-services-maps, not served): maps points to screen pixels (Web Mercator around the camera centre at the view's middle).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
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
        double scale = 256 * Math.pow(2, camera.zoom);
        int cx = view == null ? 0 : view.getWidth() / 2;
        int cy = view == null ? 0 : view.getHeight() / 2;
        return new Point((int) Math.round(cx + (x(point.longitude) - x(camera.target.longitude)) * scale),
                (int) Math.round(cy + (y(point.latitude) - y(camera.target.latitude)) * scale));
    }
}
