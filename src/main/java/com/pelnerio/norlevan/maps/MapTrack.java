/*
 * Shows a Google map either to view a location passed in the launching intent or to pick one and
 * return it to the caller. onCreate requests the map asynchronously; onMapReady reads the extras,
 * decides view or pick mode, and in pick mode wires the camera listeners, centres an overlay pin
 * and starts the Google location service. The first fix recentres the camera, and after that each
 * camera idle takes the camera centre as selectedLocation and starts a reverse geocode whose
 * result enables the menu item that returns the pick. selectedLocation, addressReady,
 * locationFixed and viewMode are shared by these callbacks.
 */
package com.pelnerio.norlevan.maps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.FragmentBaseScreen;
import com.pelnerio.norlevan.util.AsyncTaskUtil;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapTrack extends FragmentBaseScreen implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    /**
     * Passed to the base screen together with the MAP_VIEW type.
     */
    final static String TAG = MapTrack.class.getCanonicalName();
    final boolean pickDisabled = false;
    private Bundle extras;

    // Location-related variables
    LatLng selectedLocation = null;
    /**
     * Set only by returnPickedLocation; once true, showLocation ignores further requests so the
     * returned point stays on screen while the activity finishes.
     */
    boolean cameraLocked = false;
    /**
     * True after the first fix has recentred the map; later fixes are ignored until the
     * my-location button resets it.
     */
    private boolean locationFixed = false;
    /**
     * Null until onMapReady runs; the camera, marker and projection helpers assume it is set.
     */
    private GoogleMap map;


    // Marker-related variables
    private ImageView markerView;
    private TextView addressView;
    /**
     * Pixel size of the overlay pin, filled by onPreDraw from the measured view and overwritten by
     * centerMarkerOnScreen with the bitmap size; positionMarker offsets by these values.
     */
    int markerHeight = 0;
    int markerWidth = 0;
    /**
     * Gates the return menu item: cleared when the user starts dragging the map, set again when a
     * reverse geocode for the current selection finishes.
     */
    private boolean addressReady;
    /**
     * Set in onMapReady from the view-mode extra; in view mode no location service, receiver or
     * camera listeners are set up.
     */
    boolean viewMode;

    /**
     * Created in startLocationUpdates, so it stays null in view mode and before the map is ready;
     * onStop and onRestart check for that.
     */
    private LocationService locationService;
    static String networkProvider = LocationManager.NETWORK_PROVIDER;

    /**
     * Reacts to location provider changes: with both GPS and network off the service is stopped,
     * otherwise it is stopped and started again so it restarts with the current providers.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Boolean gps_enabled = Boolean.valueOf(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
            Boolean network_enabled = Boolean.valueOf(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

            if(!gps_enabled && !network_enabled){
                locationService.stop();
            }else{
                locationService.stop();
                locationService.start();
            }
        }
    };

    public MapTrack() {
        super(BaseScreen.SCREEN_TYPE.MAP_VIEW, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced so the screen size used to centre the pin does not change under the
        // map.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.screen_maptrack);

        extras = getIntent().getExtras();

        markerView = (ImageView) findViewById(R.id.ivMarker);
        addressView = (TextView) findViewById(R.id.tvAddress);
        // The pin's size is not known until layout, so onPreDraw records it on the first pass
        // where the view has been measured.
        markerView.getViewTreeObserver().addOnPreDrawListener(this);
        findViewById(R.id.btnLocation_PickPoint).setOnClickListener(this);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // In view mode neither the service nor the receiver was started, so there is nothing to
        // release.
        if(viewMode) return;

        if(locationService != null)
            locationService.stop();

        // unregisterReceiver throws when the receiver is not registered, as when the map never
        // became ready, so that case is swallowed here.
        try {
            unregisterReceiver(providerReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Mirrors onStop: the service and receiver are restored only in pick mode and only if the
        // service was ever created.
        if(viewMode || locationService == null) return;
        locationService.start();
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.single_menu, menu);
        // invalidateOptionsMenu re-runs this method, so the item appears once an address for the
        // current selection has loaded and hides again when the user drags the map.
        menu.findItem(R.id.menu1).setVisible(!viewMode && addressReady);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones not listed here.
        switch (item.getItemId()) {
            case R.id.menu1:
                returnPickedLocation();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return true;
        }
    }

    /**
     * Used for a location passed in the extras: it records the selection, removes earlier markers
     * so only one remains, drops a real map marker and moves the camera there.
     */
    private void showLocation(LatLng location) {

        if(cameraLocked) return;

        selectedLocation = location;
        map.clear();

        addMarker(location);
        animateToLocation(location);
    }

    // Allows phone back button to exit activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the picked location as "latitude,longitude" in the result {@link Intent}
     * under the key "CURRENT_LOCATION", together with an image path under "IMAGE_LOCATION".
     */

    void returnPickedLocation() {
        // Without a selection, as before any fix or camera idle, only a toast is shown.
        if (selectedLocation != null) {

            // Locking the camera and zooming to 18 fixes the view on the picked point before the
            // activity finishes.
            cameraLocked = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLocation, 18));
            map.animateCamera(CameraUpdateFactory.zoomTo(18), 500, null);

            // path for the map image
            String file_path = AppConfig.chatDir + "/Map-" + UUID.randomUUID() + ".jpg";

            // return the location and image path to the calling activity
            Intent returnIntent = new Intent();
            // The location is a plain string such as "22.5,114.05", built from the two double
            // values; the image path is a new random name under AppConfig.chatDir.
            returnIntent.putExtra("CURRENT_LOCATION", selectedLocation.latitude + "," + selectedLocation.longitude);
            returnIntent.putExtra("IMAGE_LOCATION", file_path);
            // The result must be set before finish so the caller receives it.
            setResult(RESULT_OK, returnIntent);
            finish();

        } else {
            Toast.makeText(getBaseContext(), getString(R.string.no_location_data_found), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googlemap) {

        map = googlemap;

        // Without a map the user can only dismiss the dialog, which closes the screen; nothing
        // else is set up.
        if(map == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.gmap_not_support))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            finish();
                        }
                    });
            builder.create().show();
            return;
        }

        //Location passed in the extra bundle
        if(selectedLocation == null && extras != null) {

            //mode view
            viewMode = !TextUtils.isEmpty(extras.getString("view-mode"));
            // Any non-empty view-mode extra switches to view mode. The coordinates are parsed with
            // Float.parseFloat, so only about seven significant digits survive, and a non-numeric
            // string throws NumberFormatException.
            String latitude  = extras.getString("map-latitude" );
            String longitude = extras.getString("map-longitude");

            if(latitude != null && longitude != null){

                LatLng target = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));

                //show the given location
                showLocation(target);
                // The given point's address is looked up at once, since in view mode no camera
                // idle will trigger it.
                resolveAddress(target);
            }
        }

        // The my-location button and layer exist only in pick mode.
        map.getUiSettings().setMyLocationButtonEnabled(!viewMode);
        map.setMyLocationEnabled(!viewMode);

        //disable marker view when mode view
        if(viewMode) markerView.setVisibility(View.GONE);

        // Picking works by panning: the overlay pin stays fixed while the camera moves, and the
        // idle listener reads the centre.
        if (!viewMode) {

            map.setOnCameraMoveStartedListener(this);
            map.setOnCameraMoveListener(this);
            map.setOnCameraMoveCanceledListener(this);
            map.setOnCameraIdleListener(this);
            map.setOnMyLocationButtonClickListener(this);
            centerMarkerOnScreen();

        }

        // Returns immediately in view mode, so the location service is only created when picking.
        startLocationUpdates();
    }

    @Override
    public void onClick(View v) {

        // The button only changes its icon and shows a hint; the actual pick still comes from
        // moving the map.
        if (v.getId() == R.id.btnLocation_PickPoint) {

            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
            ((ImageView) v).setImageResource(R.drawable.location_hand_pick);
            Toast.makeText(this,  getString(R.string.string_pick_location), Toast.LENGTH_SHORT).show();
        }
    }



    /*
     *  Starts location updates through the Google location service and
     *  listens for location provider changes.
     */
    private void startLocationUpdates() {
        if(viewMode) return;

        // The service is created through the application object with the Google source, so fixes
        // reach notifyLocation as android.location.Location objects.
        locationService = ((NorleVan)getApplication()).createLocationService(LocationService.SourceService.Google);
        locationService.setListener(new LocationService.LocationCallback() {
            @Override
            public void onProviderEnabled(String provider) {
                LocationService.log("GOOGLE_MAP @onServiceProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                LocationService.log("GOOGLE_MAP @onServiceProviderEnabled: " + provider);
                // Only a null provider opens the dialog offering settings, cancel, or manual
                // picking; a named provider is only logged.
                if(provider == null) {

                    final android.app.AlertDialog alertDialog = new AlertDialog.Builder(MapTrack.this).create();
                    alertDialog.setMessage(getString(R.string.location_permission_disable));

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the system location settings; onRestart restarts the service
                            // when the user comes back.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialog.cancel();
                        }
                    });


                    // Same effect as tapping the pick button: a new icon and a hint toast.
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.pick_location_manual), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            View v = findViewById(R.id.btnLocation_PickPoint);
                            v.startAnimation(AnimationUtils.loadAnimation(MapTrack.this, R.anim.image_click));
                            ((ImageView) v).setImageResource(R.drawable.location_hand_pick);
                            Toast.makeText(MapTrack.this,  getString(R.string.string_pick_location), Toast.LENGTH_SHORT).show();
                        }
                    });


                    alertDialog.show();
                }
            }

            @Override
            public void onLocationChanged(String sourceName, double latitude, double longitude, String state, String city) {

                // Only the first fix is used, and not after the activity has finished; later idle
                // events may replace selectedLocation with the camera centre.
                if (!locationFixed && !AppEngine.isActivityFinished(MapTrack.this)) {

                    LatLng target = new LatLng(latitude, longitude);
                    selectedLocation = target;
                    animateToLocation(target);
                    resolveAddress(target);
                    locationFixed = true;
                }
            }
        });

        //waiting for location change...
        locationService.start();
        // Registered in pick mode only; onStop unregisters and onRestart registers it again.
        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }


    // ///// GoogleMapView Listener-related functions

    @Override
    public boolean onMyLocationButtonClick() {
        // Clearing locationFixed lets the next fix recentre the map; returning true stops the
        // map's own move to the user's location.
        locationFixed = false;
        return true;
    }

    ///// GoogleMap Listeners

    @Override
    public void onCameraIdle() {
        // Runs after both gestures and programmatic moves, so the selection always follows the
        // camera centre, which is where the pin sits.
        LatLng target = getCameraCenter();
        selectedLocation = target;
        placeMarkerAt(target);
        resolveAddress(target);
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user drags invalidate the address and hide the menu item; the idle event that
        // follows resolves a new one.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            addressReady = false;
            invalidateOptionsMenu();
            addressView.setText(R.string.loading);
        }
    }

    // ViewTreeObserver Listener functions

    @Override
    public boolean onPreDraw() {
        // Stays registered until both sizes are non-zero; returning true lets drawing continue.
        if ((markerHeight == 0) && (markerWidth == 0)) {
            markerHeight = markerView.getMeasuredHeight();
            markerWidth = markerView.getMeasuredWidth();
        }

        if ((markerHeight != 0) && (markerWidth != 0))
            // marker size is known, no need for this listener
            markerView.getViewTreeObserver().removeOnPreDrawListener(this);

        return true;
    }



    // Map-related helper functions

    private LatLng getCameraCenter() {
        return map.getCameraPosition().target;
    }

    private void placeMarker(Point point) {
        positionMarker(point, false);
    }

    /**
     * With center, the marker's bottom centre lands on the middle of the given size: a 1080x1920
     * screen with a 60x90 marker gives 510 and 870.
     * Otherwise the marker's bottom centre lands on the point: point (500,800) with a 60x90 marker
     * gives 470 and 710.
     */
    private void positionMarker(Point point, boolean center) {

        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) markerView.getLayoutParams();

        mParams.leftMargin = (center) ? (point.x / 2 - markerWidth / 2) : (point.x - markerWidth / 2);

        mParams.topMargin = (center) ? (point.y / 2 - markerHeight) : (point.y - markerHeight);

        markerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
    }

    private void placeMarkerAt(LatLng location) {
        // The projection is null-checked before converting, and placing the pin is skipped when it
        // is missing.
        if (map.getProjection() != null)
            placeMarker(map.getProjection().toScreenLocation(location));
    }

    private void centerMarkerOnScreen() {

        //Fetching marker height and width programatically
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_marker);
        // The bitmap's pixel size replaces any measured size, so positionMarker uses the
        // drawable's dimensions.
        markerWidth = drawable.getBitmap().getWidth();
        markerHeight = drawable.getBitmap().getHeight();

        // Find every bit of screen space
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // This is the whole display size, so the pin's tip sits on the middle of the display
        // rather than of the map view.
        display.getSize(size);

        // Let's put the marker at the center of the screen
        positionMarker(size, true);
        markerView.setVisibility(View.VISIBLE);

    }

    private void addMarker(LatLng location) {

        //create a MarkerOptions object to specify properties of the marker to be added
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker);
        // Anchoring at the bottom centre puts the icon's tip on the location, matching how the
        // overlay pin is positioned.
        MarkerOptions markerOptions = new MarkerOptions().position(location).icon(icon).anchor(0.5f, 1.0f); // Anchors the marker on the bottom center
        map.addMarker(markerOptions);
    }

    private void animateToLocation(LatLng location) {
        // The camera jumps straight to zoom 18; the following 2000 ms zoom animation targets that
        // same level.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 18));
        map.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);
    }

    // Resolves the address of a location off the UI thread
    private class ReverseGeocodeTask extends AsyncTask<String, Void, String> {

        /**
         * The exact object that was selected when the task was made; showAddress compares it by
         * reference.
         */
        LatLng location;

        public ReverseGeocodeTask(LatLng location) {
            this.location = location;
        }

        /**
         * The varargs are ignored and the stored location is used. The platform Geocoder is tried
         * first; otherwise the string from LocationService.buildGeocodeUrl is parsed as JSON and
         * the first result's formatted_address is used. An empty results array throws inside the
         * try, so the result is an empty string.
         */
        protected String lookupAddress(String... latlng) {
            // Convert (latitude, longitude) to a street address

            String address = geocodeAddress(location);
            if (!TextUtils.isEmpty(address)) return address;

            String json = LocationService.buildGeocodeUrl(String.valueOf(location.latitude), String.valueOf(location.longitude));
            try {
                if(!TextUtils.isEmpty(json) && json.length() != 0) {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray array = jsonObject.getJSONArray("results");
                    JSONObject object = array.getJSONObject(0);
                    return object.getString("formatted_address");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return "";

        }

        protected void showAddress(String address) {
            // The check is by reference, so a task for an older selection is dropped even if its
            // coordinates are equal, because every camera idle stores a new LatLng.
            if (location != selectedLocation) return;
            // Display the address string, if any

            if (!TextUtils.isEmpty(address))
                addressView.setText(address);

            // The menu item is enabled even when no address was found, so a location can be
            // returned without an address.
            addressReady = true;
            invalidateOptionsMenu();
        }

        @Override
        protected String doInBackground(String... location) {
            // Runs on a worker thread, while onPostExecute runs on the UI thread, where views may
            // be touched.
            return lookupAddress(location);
        }

        @Override
        protected void onPostExecute(String address) {
            showAddress(address);
        }
    }

    /**
     * Joins all address lines of the first Geocoder result and appends the country, so lines "1
     * Main St" and "Springfield" with country X give "1 Main St, Springfield, X". Any exception
     * yields the empty string, which makes ReverseGeocodeTask fall back to its JSON lookup.
     */
    private String geocodeAddress(LatLng location) {

        String addressString = "";
        double mLatitude = location.latitude;
        double mLongitude = location.longitude;

        List<Address> addresses;
        try {
            Geocoder gc = new Geocoder(AppConfig.getAppContext(), Locale.getDefault());
            addresses = gc.getFromLocation(mLatitude, mLongitude, 1);
            if(addresses.size() > 0) {
                Address address = addresses.get(0);

                String Country = address.getCountryName(); // name of the country

                addressString = address.getAddressLine(0);
                for(int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                    addressString += ", " + address.getAddressLine(i);
                }

                if(!TextUtils.isEmpty(Country))
                    addressString += ", " + Country;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressString;

    }

    /**
     * Called from onMapReady for a given point, from the first location fix, and from each camera
     * idle.
     */
    private void resolveAddress(LatLng location) {
        // Runs on the parallel executor, and every camera idle starts a new task. Tasks may finish
        // out of order, so only the task for the current selection sets the text.
        AsyncTaskUtil.executeParallel(new ReverseGeocodeTask(location), new String[0]);
    }


}
