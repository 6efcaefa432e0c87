// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): a marker image, kept as its resource id.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
