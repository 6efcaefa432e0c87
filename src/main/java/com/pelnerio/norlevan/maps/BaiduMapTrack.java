/*
 * Screen that shows a location on a Baidu map, or lets the user pick one and return it. When
 * opened with map-latitude and map-longitude extras, it draws a fixed marker at that point. A
 * non-empty view-mode extra hides the pick button and the centre marker. In pick mode the centre
 * image marks the chosen point: each finished pan sets location to the map centre and starts a
 * reverse geocode, and its reply shows the address and enables the send menu item. The location
 * service supplies one fix while isStopAutoGetCurrentLocation is false, and sending returns the
 * point and a generated image path to the caller.
 */
package com.pelnerio.norlevan.maps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NorleVan;

import java.util.UUID;

public class BaiduMapTrack extends Activity implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, BaiduMap.OnMapStatusChangeListener, OnGetGeoCoderResultListener {

    final boolean CAPTURE_CURRENT_LOCATION = false;

    MapView mMapView = null;
    BaiduMap mBaiduMap = null;
    TextView tvAddress;
    ImageView ivPickPoint;
    ImageView ivMarker;
    GeoCoder mGeoCoder;
    LatLng location = null;
    /**
     * While isStopAutoGetCurrentLocation is set, location fixes are ignored. isAllowSend controls
     * the send menu item and is true only between a successful reverse geocode and the next map
     * move or pick-point click.
     */
    boolean isStopAutoGetCurrentLocation = false, isViewMode = false, isAllowSend = false;
    /**
     * Marker image size in pixels, used to put its bottom centre on a screen point. It stays zero
     * until initCustomMarker or onPreDraw fills it.
     */
    int height = 0;
    int width = 0;

    private LocationService mLocationService;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mLocationService = ((NorleVan) getApplication()).createLocationService(
                LocationService.SourceService.Baidu);
        setContentView(R.layout.screen_baidu_map);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        ivPickPoint = (ImageView) findViewById(R.id.btnLocation_PickPoint);
        ivMarker = (ImageView) findViewById(R.id.ivMarker);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mGeoCoder = GeoCoder.newInstance();
        UiSettings uiSetting = mBaiduMap.getUiSettings();
        uiSetting.setCompassEnabled(false);
        mGeoCoder.setOnGetGeoCodeResultListener(this);
        ivPickPoint.setOnClickListener(this);
        ivMarker.getViewTreeObserver().addOnPreDrawListener(this);

        // Extras are read only while no location is set. When both coordinates are present, the
        // first automatic fix is suppressed and the given point is shown and geocoded instead. A
        // non-numeric coordinate makes parseFloat throw NumberFormatException.
        if (location == null) {
            //Gets bundle
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                isViewMode  = !TextUtils.isEmpty(extra.getString("view-mode"));
                String mapLat   = extra.getString("map-latitude");
                String mapLng   = extra.getString("map-longitude");
                if (mapLat != null && mapLng != null) {
                    isStopAutoGetCurrentLocation = true;
                    LatLng location = new LatLng(Float.parseFloat(mapLat), Float.parseFloat(mapLng));
                    CoordinateConverter.gcj02ToBd09LatLng(location);
                    CoordinateConverter.wgs84ToGcj02LatLng(location);
                    showLocation(location);
                    showAddress(location);
                }
            }
        }

        // Only pick mode listens for map moves and shows the centre marker. View mode keeps the
        // fixed overlay marker.
        ivPickPoint.setVisibility(isViewMode ? View.GONE :View.VISIBLE);
        if (isViewMode) ivMarker.setVisibility(View.GONE);
        if (!isViewMode) {
            mBaiduMap.setOnMapStatusChangeListener(this);
            initCustomMarker();
        }
    }

    protected void onStart() {
        super.onStart();

        // Set on every start because LocationService.start hands the current listener to its
        // provider.
        mLocationService.setListener(new LocationService.LocationCallback() {
            @Override
            public void onProviderEnabled(String provider) {
                LocationService.log("BAIDU_MAP @onServiceProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LocationService.log("BAIDU_MAP @onServiceProviderEnabled: " + provider);
            }

            @Override
            public void onLocationChanged(String provider, double latitude, double longitude, String address, String city) {
                // Takes only the first fix after start or after a pick-point click, then sets the
                // flag so that later fixes don't move the map away from where the user panned.
                if (isStopAutoGetCurrentLocation || AppEngine.isActivityFinished(BaiduMapTrack.this))
                    return;
                LatLng locationPoint = new LatLng(latitude, longitude);
                location = locationPoint;
                moveMapToLatLng(locationPoint);
                showAddress(location);
                isStopAutoGetCurrentLocation = true;
            }
        });
        mLocationService.start();
        // When location providers are switched on or off, mLocationServiceReceiver restarts or
        // stops the service. The receiver is unregistered in onStop.
        registerReceiver(mLocationServiceReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    protected void onStop() {
        super.onStop();
        if (mLocationService != null) mLocationService.stop();
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver isn't registered,
            // and that exception is ignored here.
            unregisterReceiver(mLocationServiceReceiver);
        }
        catch (Exception ex) {
            ;
        }
    }

    protected void onResume() {
        // MapView has to be told of resume, pause and destroy so that it follows the activity
        // lifecycle.
        super.onResume(); mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause(); mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGeoCoder.destroy();
        mMapView.onDestroy();
        // Makes any location callback that still arrives after destroy return early.
        isStopAutoGetCurrentLocation = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_menu, menu);
        MenuItem item_menu1 = menu.findItem(R.id.menu1);
        // Send is shown only in pick mode after an address lookup has succeeded. The
        // invalidateOptionsMenu calls elsewhere rerun this method.
        item_menu1.setVisible(!isViewMode && isAllowSend);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu1:
                SendLocation();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Returns RESULT_OK with CURRENT_LOCATION as "latitude,longitude" and IMAGE_LOCATION as a
     * unique .jpg path under AppConfig.chatDir, then finishes. Without a location it only shows a
     * toast and the screen stays open.
     */
    void SendLocation() {
        if (location != null) {
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(location, 18);
            mBaiduMap.animateMapStatus(u);

            String mFileName = AppConfig.chatDir + "/Map-" + UUID.randomUUID() + ".jpg";
            LatLng _location = location;
            CoordinateConverter.gcj02ToBd09LatLng(_location);
            CoordinateConverter.wgs84ToGcj02LatLng(_location);
            Intent intent = new Intent();
            intent.putExtra("CURRENT_LOCATION", _location.latitude + "," + _location.longitude);
            intent.putExtra("IMAGE_LOCATION", mFileName);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_location_data_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void showLocation(double latitude, double longitude) {
        LatLng location = new LatLng(latitude, longitude);
        showLocation(location);
    }

    /**
     * Replaces every overlay with one marker at the point, records the point as the current
     * location and centres the map on it.
     */
    private void showLocation(LatLng location) {
        this.location = location;
        mBaiduMap.clear();
        addMapMarker(location);
        moveMapToLatLng(location);
    }

    @Override
    public void onClick(View v) {
        // Hides send and asks the location client for a fresh fix. Clearing the flag lets the next
        // fix recentre the map and look up its address.
        if (v.getId() == R.id.btnLocation_PickPoint) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.image_click);
            v.startAnimation(anim);
            isAllowSend = false;
            invalidateOptionsMenu();
            tvAddress.setText(R.string.loading);
            getCurrentLocation();
            isStopAutoGetCurrentLocation = false;
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
        // Any pan or zoom voids the previous address until the move finishes and a new lookup
        // succeeds.
        isAllowSend = false;
        invalidateOptionsMenu();
        tvAddress.setText(R.string.loading);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        // The map's centre target becomes the chosen point, and the centre marker is placed again
        // at its screen position.
        location = mapStatus.target;
        setCustomMarker(mapStatus.targetScreen);
        showAddress(mapStatus.target);
    }

    @Override
    public boolean onPreDraw() {
        // Reads the marker's measured size only if neither dimension is known yet. The listener
        // stays attached until both are non-zero, and returning true lets the draw go ahead.
        if (height == 0 && width == 0) {
            height = ivMarker.getMeasuredHeight();
            width = ivMarker.getMeasuredWidth();
        }

        if (height != 0 && width != 0) ivMarker.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        // On a failed or missing result the address text stays at loading and send stays disabled.
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) return;
        // Runs of whitespace collapse to one space, e.g. "Road  5\n City " gives "Road 5 City". An
        // empty address keeps the old text but still enables send.
        String address = reverseGeoCodeResult.getAddress().replaceAll("\\s+", " ").trim();
        if (!TextUtils.isEmpty(address)) {
            tvAddress.setText(address);
        }
        isAllowSend = true;
        invalidateOptionsMenu();
    }


    private void showAddress(LatLng point) {
        mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                .location(point));
    }

    /**
     * The cast to BaiduLocationProvider holds because onCreate creates the service with
     * SourceService.Baidu.
     */
    private void getCurrentLocation() {
        ((BaiduLocationProvider)mLocationService.getProvider()).getClient().requestNotifyLocation();
    }

    private void setCustomMarker(Point point) {
        setCustomMarker(point, false);
    }

    /**
     * Normally the marker's bottom centre is placed at the point. For example, point (540, 960)
     * with a 48x64 marker gives left 516 and top 896. With isMoveCenter the point is the screen
     * size and the bottom centre lands on its middle, so 1080x1920 gives left 516 and top 896.
     */
    private void setCustomMarker(Point point, boolean isMoveCenter) {
        RelativeLayout.LayoutParams marker_param = (RelativeLayout.LayoutParams) ivMarker.getLayoutParams();
        marker_param.leftMargin = (isMoveCenter) ? point.x/2 - width/2 : point.x - width/2;
        marker_param.topMargin  = (isMoveCenter) ? point.y/2 - height : point.y - height;
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.image_click);
        ivMarker.startAnimation(anim);
    }
    /**
     * Converts the point to screen pixels through the map projection. Nothing happens while the
     * projection is null.
     */
    private void setCustomMarker(LatLng location) {
        if (mBaiduMap.getProjection() != null) {
            Point markerPoint = mBaiduMap.getProjection().toScreenLocation(location);
            setCustomMarker(markerPoint);
        }
    }
    /**
     * Takes width and height from the ic_marker bitmap, then puts the marker's bottom centre at
     * the middle of the display by passing the full display size, the isMoveCenter case of
     * setCustomMarker.
     */
    private void initCustomMarker() {
        BitmapDrawable drawable = (BitmapDrawable ) this.getResources().getDrawable(R.drawable.ic_marker);
        width = drawable.getBitmap().getWidth();
        height = drawable.getBitmap().getHeight();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        setCustomMarker(size, true);
        ivMarker.setVisibility(View.VISIBLE);
    }

    private void addMapMarker(LatLng location) {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker);

        OverlayOptions option = new MarkerOptions().position(location).icon(bitmap);
        mBaiduMap.addOverlay(option);
    }

    private void moveMapToLatLng(LatLng location) {
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(location, 18);
        // Zoom level 18, animated over 2000 ms.
        mBaiduMap.animateMapStatus(u, 2000);
    }

    private BroadcastReceiver mLocationServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Boolean networkStateOn = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Boolean gpsStateOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Stopping and then starting restarts the service whenever network or GPS location is
            // on. With both off, the service is only stopped.
            if (networkStateOn || gpsStateOn) {
                mLocationService.stop();
                mLocationService.start();
            }
            else mLocationService.stop();
        }
    };

}
