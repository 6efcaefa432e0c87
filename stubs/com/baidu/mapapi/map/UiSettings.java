// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): the map's on-screen controls.
package com.baidu.mapapi.map;

public final class UiSettings {
    private boolean compassEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
