/*
 * Adapts the platform LocationManager to LocationSource. start checks which of the network and GPS
 * providers are enabled and registers listeners for them. Every fix, including each provider's
 * last known fix, is passed to notifyLocation. With both providers enabled, network updates start
 * at once and GPS updates follow 3000 ms later through a posted Runnable. stop cancels that
 * pending post before unregistering, and the listeners are built once and reused so removeUpdates
 * can unregister the same instances.
 */
package com.pelnerio.norlevan.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Location source backed by the platform LocationManager, feeding fixes from the network and GPS
 * providers into notifyLocation.
 */
public class GoogleLocationProvider extends LocationSource {
	private LocationManager locationManager;
	private LocationListener networkListener;
	private LocationListener gpsListener;
	/**
	 * Created only when both providers are enabled, so it stays null in the other cases and stop
	 * must check it.
	 */
	private Handler delayHandler;

	public GoogleLocationProvider(Context context) {
		super(LocationService.SourceService.Google.name());
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void start() {
		chooseProvider();
	}

	@Override
	public void stop() {
		if (delayHandler != null) {
			// A null token removes every pending callback, so a GPS start still waiting out its
			// 3000 ms delay is dropped instead of registering after stop.
			delayHandler.removeCallbacksAndMessages(null);
		}
		removeUpdates();
	}

	/**
	 * Find available provider and start it
	 */
	private void chooseProvider() {
		final Boolean isNetworkEnabled = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		final Boolean isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Both provider are disabled, notify
		if ((isNetworkEnabled == false) && (isGPSEnabled == false)) {
			if (listener != null) {
				listener.onProviderDisabled(null);
			}
		}
		// Only network is enabled, start it
		else if (isNetworkEnabled && !isGPSEnabled) {
			startNetworkUpdates();
		}
		// Only GPS is enabled, start it
		else if (!isNetworkEnabled && isGPSEnabled) {
			startGpsUpdates(true);
		}
		// Both provider are enabled, start network and then GPS
		else {
			startNetworkUpdates();
			// new Handler() binds to the calling thread's Looper, so start must run on a thread
			// that has one, such as the main thread.
			delayHandler = new Handler();
			delayHandler.postDelayed(new Runnable() {
				public void run() {
					startGpsUpdates(false);
				}
			}, 3000);
		}
	}

	/**
	 * Start network updates
	 */
	private void startNetworkUpdates() {

		// Built once and kept, so a later start reuses the instance and removeUpdates can
		// unregister it.
		if (networkListener == null) {
			networkListener = new LocationListener() {

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
					if (listener != null) {
						listener.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
					}
				}

				public void onProviderDisabled(String provider) {
					if (listener != null) {
						listener.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
					}
				}

				public void onLocationChanged(Location location) {
					notifyLocation(location);
				}
			};
		}

		// Delivers the cached fix immediately, if the platform has one, so observers need not wait
		// for the first live update.
		final Location lastKnownLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastKnownLocation != null) {
			notifyLocation(lastKnownLocation);
		}

		// Updates come at most every 3000 ms with a minimum distance of 0 metres, so the size of a
		// movement never suppresses a fix.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				3000, 0, networkListener);

	}

	/**
	 * Start GPS updates
	 */
	private void startGpsUpdates(final boolean notifyProvider) {

		if (gpsListener == null) {
			gpsListener = new LocationListener() {

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
					if (listener != null) {
						listener.onProviderEnabled(LocationManager.GPS_PROVIDER);
					}
				}

				public void onProviderDisabled(String provider) {
					if (listener != null) {
						listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
					}
				}

				public void onLocationChanged(Location location) {
					notifyLocation(location);
				}
			};
		}

		final Location lastKnownLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastKnownLocation != null) {
			notifyLocation(lastKnownLocation);
		}

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				3000, 0, gpsListener);
	}

	/**
	 * Stop GPS and network updates
	 */
	private void removeUpdates() {
		// Either listener is still null if its provider was never started, for example when only
		// one provider was enabled.
		if (locationManager != null && gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
		}
		if (locationManager != null && networkListener != null) {
			locationManager.removeUpdates(networkListener);
		}
	}

}
