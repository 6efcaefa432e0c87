// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): the map. It keeps the status and the overlays and calls the status listener when code
// changes the status; nothing is drawn and no tiles are fetched.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * animateMapStatus sets the new centre and zoom at once and ignores the duration. The start calls
 * (the second with reason 3) and the change call run before it returns, while the finish call is
 * posted to the main looper. The map starts at 39.915, 116.404, zoom 12, and overlays are only
 * stored.
 */
public class BaiduMap {
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng center = new LatLng(39.915, 116.404);
    private float zoom = 12;
    private OnMapStatusChangeListener statusListener;

    BaiduMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void clear() {
        overlays.clear();
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        animateMapStatus(update, 300);
    }

    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        center = update.target;
        zoom = update.zoom;
        final MapStatus status = new MapStatus(center, new Projection(center, zoom, view).toScreenLocation(center), zoom);
        if (statusListener != null) {
            statusListener.onMapStatusChangeStart(status);
            statusListener.onMapStatusChangeStart(status, 3);
            statusListener.onMapStatusChange(status);
        }
        handler.post(new Runnable() {
            public void run() {
                if (statusListener != null) {
                    statusListener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public Projection getProjection() {
        return new Projection(center, zoom, view);
    }
}
