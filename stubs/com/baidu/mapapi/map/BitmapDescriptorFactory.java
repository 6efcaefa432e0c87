// Stand-in for the Baidu LBS map SDK (com.baidu.mapapi, not served): marker images from resources.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
