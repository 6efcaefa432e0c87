/*
 * Turns Baidu location fixes into LocationSource callbacks. The constructor initialises the Baidu
 * SDK with GCJ-02 coordinates and builds one LocationClient from the cached options. start and
 * stop attach or detach the listener and run or halt the client. Each fix that passes the
 * listener's filter goes to notifyLocation, which reads it as a BDLocation because the source name
 * is Baidu.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.pelnerio.norlevan.NorleVan;

public class BaiduLocationProvider extends LocationSource {
    private LocationClientOption options;

    //声明LocationClient类
    private LocationClient client = null;
    /**
     * Guards the null and isStarted checks on client; it is a per-instance object, so it only
     * orders calls made on this one provider.
     */
    private Object lock = new Object();
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {

            // Null fixes and server-error fixes stop here; any other location type still reaches
            // notifyLocation, which then drops a fix whose latitude or longitude is exactly 0.
            if (bdLocation == null || bdLocation.getLocType() == BDLocation.TypeServerError) {
                return;
            }

            notifyLocation(bdLocation);
        }
    };


    public BaiduLocationProvider(Context context) {

        // The name must be SourceService.Baidu.name(), because notifyLocation compares this string
        // to pick the BDLocation branch and its cast.
        super(LocationService.SourceService.Baidu.name());

        /***
         * 使用location sdk前请先初始化
         */
        SDKInitializer.initialize(NorleVan.getContext());

        // GCJ-02 here matches the gcj02 coordinate type that getLocationOption requests from the
        // client.
        SDKInitializer.setCoordType(CoordType.GCJ02); //配置地图坐标转换;

        synchronized (lock) {
            if (client == null) {
                client = new LocationClient(context);
                // The options object is built on this first call and cached, so the client and any
                // later caller of getLocationOption share the same instance.
                client.setLocOption(getLocationOption());
            }
        }
    }

    public LocationClientOption getLocationOption() {

        if (options == null) {

            options = new LocationClientOption();

            //高精度
            options.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            options.setCoorType("gcj02");
            // While the client runs it requests a fix every 15000 ms, that is every 15 seconds.
            options.setScanSpan(15000);        //设置发起定位请求的时间间隔，单位毫秒
            options.setIsNeedAddress(true);    //设置需要地址信息
            options.setIsNeedLocationDescribe(true);

            options.setNeedDeviceDirect(false); //设置是否需要设备方向结果

            options.setLocationNotify(false);    //设置是否当GPS有效时按照1S/1次频率输出GPS结果
            options.setIgnoreKillProcess(true);
            options.setIsNeedLocationDescribe(true); //设置是否需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到

            options.setIsNeedLocationPoiList(true);
            options.SetIgnoreCacheException(false);
        }

        return options;

    }


    @Override
    public void start() {
        // The listener is registered before the client starts so the first fix is not missed; stop
        // unregisters it again, so repeated start and stop calls keep one registration.
        client.registerLocationListener(locationListener);
        synchronized (lock) {
            if (client != null && !client.isStarted()) {
                client.start();
            }
        }

    }

    @Override
    public void stop() {
        client.unRegisterLocationListener(locationListener);
        synchronized (lock) {
            if (client != null && client.isStarted()) {
                client.stop();
            }
        }
    }

    public LocationClient getClient() {
        return client;
    }





}
