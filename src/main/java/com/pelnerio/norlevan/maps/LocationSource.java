/*
 * Base class for location providers that turns a provider's fix into one LocationCallback call
 * carrying the source name, coordinates, state and city. Subclasses pass their source name to the
 * constructor and call notifyLocation with their own fix object; the name decides how that object
 * is cast and read. Google fixes are reverse-geocoded on the calling thread through
 * lookupAddressParts, while Baidu fixes carry province and district themselves. setListener must
 * be called before fixes are reported, since notifyLocation does nothing while listener is null.
 */
package com.pelnerio.norlevan.maps;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.pelnerio.norlevan.AppConfig;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class LocationSource {
    protected String sourceName;
    protected LocationService.LocationCallback listener;

    public abstract void start();
    public abstract void stop();

    public LocationSource(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setListener(LocationService.LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * location must be an android.location.Location for the Google source and a BDLocation for the
     * Baidu source; a source name matching neither leaves both coordinates 0, so nothing is
     * reported.
     */
    protected void notifyLocation(Object location) {

        if(listener != null) {

            double latitude  = 0.0f;
            double longitude = 0.0f;
            String state = "";
            String city  = "";

            if(sourceName.equals(LocationService.SourceService.Google.name())) {

                Location baseLocation = (Location) location;
                latitude = baseLocation.getLatitude();
                longitude = baseLocation.getLongitude();
                // Geocoder runs synchronously here, so this branch blocks the thread that
                // delivered the fix until the lookup ends; an empty map yields null state and
                // city.
                Map<String, String> result = lookupAddressParts(latitude, longitude);
                state = result.get("state");
                city  = result.get("city");
            }
            else if(sourceName.equals(LocationService.SourceService.Baidu.name())) {

                BDLocation baseLocation = (BDLocation) location;
                latitude = baseLocation.getLatitude();
                longitude =  baseLocation.getLongitude();
                state = baseLocation.getProvince();
                // For Baidu the reported city is the district, not the city field of BDLocation.
                city  = baseLocation.getDistrict();
            }

            // Either coordinate being exactly 0 suppresses the callback, so a fix on the equator
            // or the prime meridian is not reported either.
            if(latitude != 0 && longitude != 0) { // 0 means no valid location
                listener.onLocationChanged(sourceName, latitude, longitude, state, city);
            }
        }
    }

    /**
     * Returns a TreeMap that may hold address, country, state and city. If getFromLocation throws
     * IOException or returns null, the map comes back empty.
     */
    private static Map<String, String> lookupAddressParts(double latitude, double longitude) {


        Geocoder gc = new Geocoder(AppConfig.getAppContext(), Locale.getDefault());
        Map<String, String> result = new TreeMap<>();
        List<Address> addresses;
        try {
            addresses = gc.getFromLocation(latitude, longitude, 5); // at most 5 results
            if (addresses == null) return result;

            // The address key is seeded with an empty string so the length comparison below always
            // has a value to compare against.
            result.put("address" , "");
            for(int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);

                if (address.getMaxAddressLineIndex() >= 0) {

                    try {
                        String addressString = address.getAddressLine(0);
                        for(int j = 1; j <= address.getMaxAddressLineIndex(); j++) {
                            addressString += ", " + address.getAddressLine(j);
                        }
                        // Of up to five results, the one with the longest comma-joined address
                        // line string wins; an exception while reading one result skips only that
                        // result.
                        if (addressString.length() > result.get("address").length()) result.put("address" , addressString);
                    } catch (Exception e) { }
                }
            }

            for(int i = 0; i < addresses.size(); i++) {

                Address address = addresses.get(i);

                String Country = address.getCountryName(); // name of the country
                String State = address.getAdminArea(); // name of the admin area
                String City = address.getLocality(); // name of the locality

                // Later results overwrite earlier values, so each key holds the last non-null
                // value seen so far, possibly from different results.
                if (Country != null) result.put("country" , Country);

                if (State != null) {
                    result.put("state", State);
                }

                if (City != null) {
                    result.put("city", City);
                }

                // Four keys means address plus country, state and city were all found, so the
                // remaining results are not read.
                if (result.size() == 4) return result;
            }

            // Without a city everything moves down one level: for state X and country Y and no
            // locality, the map ends with city X and state Y. If a city was found but no state,
            // city becomes null here.
            result.put("city" , result.get("state"));
            result.put("state", result.get("country"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;

    }
}
