/*
 * Lets the user set their profile province and city in one of two ways: by picking from two linked
 * spinners filled from a raw resource list chosen by language, or by tapping a label that shows
 * the location reported by the application's LocationService. onCreate parses the list, fills the
 * province spinner and restores the "state" and "city" extras; each province selection then
 * refills the district spinner. onStart attaches a callback to the service, starts it and
 * registers a receiver that restarts or stops it when location providers change; onStop undoes all
 * three. Both ways end in UpdateLocationTask, which sends the pair through
 * ProfileManager.updateProfile off the UI thread and closes the screen on success.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScreenUserUpdateLocation_ChinaMobile extends BaseScreen
{
    /**
     * Shows the detected location; tapping it submits that location instead of the spinner values.
     */
    TextView locationLabel;

    Spinner provinceSpinner;

    Spinner districtSpinner;

    /**
     * Keeps provinces in file order, so the province spinner's positions match the provinces list
     * built from its keys.
     */
    Map<String, ArrayList<String>> citiesByProvince;
    
    private Context activity;
    /**
     * The detected province and city, written by the location callback and read by the label's
     * click handler.
     */
    String province = "";
    String city = "";

    /**
     * The "state" and "city" extras, used once to preselect both spinners.
     */
    String savedProvince = "";
    String savedCity = "";
    /**
     * Becomes true only after a callback produces non-empty text and is never reset; taps on the
     * label are ignored until then.
     */
    boolean hasLocation = false;
    /**
     * Restoring savedCity happens only on the first province selection event.
     */
    boolean spinnersInitialized = false;

    private LocationService locationService;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_user_update_location_china_mobile);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;

        locationLabel = (TextView) findViewById(R.id.tvCurrentLocation);

        provinceSpinner = (Spinner) findViewById(R.id.spinnerProvince);

        districtSpinner = (Spinner) findViewById(R.id.spinnerDistrict);

        // submit the detected location
        locationLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A tap does nothing without a network connection or before any location has been
                // detected.
                if (!NetworkUtils.isNetworkAvailableWithToast(ScreenUserUpdateLocation_ChinaMobile.this, true)
                        || !hasLocation)
                    return;

                // Sends the detected values, not the spinner selections.
                AsyncTaskUtil.executeParallel(new UpdateLocationTask(), province, city);
            }
        });

        loadCities();

        // The listener below maps spinner positions back through this same list.
        final ArrayList<String> provinces = new ArrayList<String>(citiesByProvince.keySet());
        ArrayAdapter<String> dataAdapterProvinces = new ArrayAdapter<String>(this, R.layout.simple_spinner_item,
                provinces);

        dataAdapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(dataAdapterProvinces);

        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id)
            {
                // Each selection replaces the district adapter with the chosen province's list.
                ArrayList<String> districts = citiesByProvince.get(provinces.get(pos));
                ArrayAdapter<String> dataAdapterDistricts = new ArrayAdapter<String>(activity,
                        R.layout.simple_spinner_item, districts);

                dataAdapterDistricts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                districtSpinner.setAdapter(dataAdapterDistricts);

                // Only the first selection event restores the saved city; if savedCity is not in
                // the list, index stays 0 and the first district is shown.
                if (!spinnersInitialized)
                {
                    spinnersInitialized = true;

                    int index = 0;
                    for (int i = 0, districtSize = districts.size(); i < districtSize; i++)
                    {
                        String district = districts.get(i);
                        if (district.equals(savedCity))
                        {
                            index = i;
                            break;
                        }
                    }

                    districtSpinner.setSelection(index);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                // skip
            }
        });

        // Missing extras give null, and the map has no null key, so no province is preselected in
        // that case.
        savedProvince = getIntent().getStringExtra("state");
        savedCity = getIntent().getStringExtra("city");

        // set saved province and city
        if (citiesByProvince.containsKey(savedProvince))
        {
            int index = 0;
            for (int i = 0, provinceSize = provinces.size(); i < provinceSize; i++)
            {
                // This local province shadows the field of the same name; the loop only compares
                // list entries.
                String province = provinces.get(i);
                if (province.equals(savedProvince))
                {
                    index = i;
                    break;
                }
            }

            // Selecting the saved province triggers the listener, which loads that province's
            // districts.
            provinceSpinner.setSelection(index);
        }
    }
    
    private void loadCities()
    {
        String languageCode = getString(R.string.language_code);
        // Any language code starting with "zh" selects the Chinese list; every other code selects
        // the English one.
        boolean isChineseSimplified = languageCode.startsWith("zh");

        int cityResId = isChineseSimplified ? R.raw.china_zh : R.raw.china_en;

        // read province and cities
        citiesByProvince = parseCityList(getResources().openRawResource(cityResId), false);
    }

    /**
     * Reads lines of the form "province,city", with fields after the second ignored, and groups
     * consecutive lines that share a province. For example, "A,x", "A,y", "B,z" gives {A=[x, y],
     * B=[z]}. If a province reappears later, put replaces its earlier list.
     */
    Map<String, ArrayList<String>> parseCityList(InputStream stream, boolean a_bySortCity)
    {
        Map<String, ArrayList<String>> result = new LinkedHashMap<String, ArrayList<String>>();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;
            ArrayList<String> list = new ArrayList<String>();
            String preState = null;

            while ((line = in.readLine()) != null)
            {
                // A line without a comma throws at array[1]; the catch then returns the groups
                // stored so far, without the current one.
                String[] array = line.split(",");
                String state = array[0];

                // A change of province stores the finished group and starts a new list for the new
                // province.
                if (preState != null)
                {
                    if (!state.equals(preState))
                    {
                        // new state
                        result.put(preState, list);

                        preState = state;
                        list = new ArrayList<String>();
                    }
                }
                else
                    preState = state;

                list.add(array[1]);
            }

            // The last group is stored after the loop; an empty file leaves the map empty.
            if (list != null && !list.isEmpty())
            {
                result.put(preState, list);
            }

            in.close();
        }
        catch (Exception e)
        {
            // Any read or parse failure is only logged, so the screen can continue with a partial
            // or empty map.
            e.printStackTrace();
        }

        return result;
    }

    private BroadcastReceiver providerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The variable gpsStatus holds the network provider's state, and gpsStatusGPS holds
            // the GPS provider's state.
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Boolean gpsStatus = Boolean.valueOf(locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER));
            Boolean gpsStatusGPS = Boolean.valueOf(locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER));

            // If either provider is on, the service is stopped and started again so it picks up
            // the change; if both are off, it is only stopped.
            if (gpsStatus || gpsStatusGPS)
            {
                locationService.stop();
                locationService.start();
            }
            else
            {
                locationService.stop();
            }
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // The service is shared through the application object, so this screen replaces its
        // listener in onStart and clears it in onStop.
        locationService = ((NorleVan) getApplication()).getLocationService();

        locationService.setListener(new LocationService.LocationCallback()
        {
            @Override
            public void onProviderEnabled(String provider)
            {
                LocationService.log("USER_LOCATION @onServiceProviderEnabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                // ask user to enable location services
                if (provider == null)
                {
                    final AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(ScreenUserUpdateLocation_ChinaMobile.this).create();
                    alertDialog.setMessage(getString(R.string.location_permission_disable));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.string_yes_dialog),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            });

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    alertDialog.cancel();
                                }
                            });

                    alertDialog.show();
                }

                LocationService.log("USER_LOCATION @onServiceProviderDisabled: " + provider);
            }

            @Override
            public void onLocationChanged(String provider, final double latitude, final double longitude,
                    String district, String region)
            {
                // The callback's district becomes the province and its region becomes the city,
                // with null turned into "".
                ScreenUserUpdateLocation_ChinaMobile.this.province = district != null ? district : "";
                ScreenUserUpdateLocation_ChinaMobile.this.city = region != null ? region : "";

                // Builds "city, province"; for example, city "X" and province "Y" give "X, Y", and
                // if only one is present, no comma is added.
                final StringBuilder locationText = new StringBuilder();

                if (!TextUtils.isEmpty(city))
                {
                    locationText.append(city);
                }

                if (!TextUtils.isEmpty(province))
                {
                    if (!TextUtils.isEmpty(locationText.toString()))
                        locationText.append(", ");

                    locationText.append(province);
                }

                // The label and hasLocation are updated on the UI thread; province and city were
                // already written on the callback's thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!TextUtils.isEmpty(locationText.toString()))
                        {
                            locationLabel.setText(locationText.toString());
                            hasLocation = true;
                        }
                        else
                            locationLabel.setText(getString(R.string.unknown));
                    }
                });
            }
        });

        // The service is started only after the listener is attached, so the first update has
        // somewhere to go.
        locationService.start();

        registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (locationService != null)
        {
            locationService.stop();
            locationService.setListener(null);
            // Clearing the listeners on both the service and its provider stops callbacks from
            // reaching this screen after it stops.
            locationService.getProvider().setListener(null);
        }

        try
        {
            // Any exception is swallowed, for example when the receiver is not currently
            // registered.
            unregisterReceiver(providerReceiver);
        }
        catch (Exception e)
        {
            // skip
        }
    }

    /* ========================================= Menu Handler =======================================================*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.single_menu, menu);

        // The submit item is always visible here, unlike on the email screen.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.menu1)
        {
            // check network status
            if (!NetworkUtils.isNetworkAvailableWithToast(this, true))
                return false;

            // Submits whatever the two spinners show, which may differ from the detected location
            // on the label.
            String province = provinceSpinner.getSelectedItem().toString();

            String city = districtSpinner.getSelectedItem().toString();
            
            AsyncTaskUtil.executeParallel(new UpdateLocationTask(), province, city);

            return true;
        }
        else if (id == android.R.id.home)
        {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /* ========================================= End Menu Handler ===================================================*/

    private class UpdateLocationTask extends AsyncTask<String, Void, Boolean>
    {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ScreenUserUpdateLocation_ChinaMobile.this);
            progressDialog.setMessage(getString(R.string.string_buddy_waiting));
            // Unlike the email screen's dialog, this one is not marked non-cancelable, and the
            // back key is not blocked.
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            return updateLocation(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }

        protected Boolean updateLocation(String... params)
        {
            String state = params[0];
            String cityName = params[1];

            // Sends "" in the fifth slot and the province and city in the sixth and seventh, with
            // null everywhere else.
            return ProfileManager.getInstance().updateProfile(null, null, null, null, "", state, cityName, null);
        }

        protected void handleResult(Boolean result)
        {
            super.onPostExecute(result);

            // If the screen has already finished, the dialog, the finish call and the toast are
            // all skipped.
            if (AppEngine.isActivityFinished(ScreenUserUpdateLocation_ChinaMobile.this))
                return;

            progressDialog.dismiss();

            // Success closes the screen; failure leaves both spinners as they were so the user can
            // retry.
            if (result)
            {
                finish();
            }
            else
            {
                Toast.makeText(getBaseContext(),
                        getString(R.string.update_info_failed),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
