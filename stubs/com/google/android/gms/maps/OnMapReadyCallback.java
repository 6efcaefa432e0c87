// Stand-in for Google Play services maps (play-services-maps, not served): called when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
