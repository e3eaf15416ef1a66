/*
 * Starts continuous location updates. scanLocation picks a provider through
 * getBestNLocationProvider when the caller passes none, then registers an EppLocationListener for
 * that provider on the main looper.
 */
package com.beldenix.eppclient.util;

import android.content.Context;
import android.location.LocationManager;

import com.beldenix.eppclient.listener.EppLocationListener;

public class LocationUtils {

	/**
	 * If the location service is missing, this only logs an error. A minimum time and distance of
	 * zero request every update the provider delivers, and callbacks run on the main looper.
	 */
	public static final void scanLocation(Context context, String locationServiceProvider) {
		LocationManager locationManager 
			= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			Logger.logDeviceRuntimeError("LocationManager system service not found for valid name: " 
					+ Context.LOCATION_SERVICE);
		} else {
			if (locationServiceProvider == null){
				locationServiceProvider = getBestNLocationProvider(locationManager);
			}
			EppLocationListener locationListener 
				= new EppLocationListener(context, locationServiceProvider);
			long minMillisecs = 0L;
			float minMeters = 0.0F;
			Logger.logDebug("Starting location scan with " + locationServiceProvider + " provider");
			locationManager.requestLocationUpdates(
				locationServiceProvider, minMillisecs, minMeters, 
				locationListener, context.getMainLooper()
			);
		}
	}
	
	/**
	 * Prefers network, then GPS, each only if it is enabled and allowed by its preference, which
	 * defaults to true. Otherwise it falls back to the passive provider, which only receives fixes
	 * that other requests produce.
	 */
	private static String getBestNLocationProvider(LocationManager locationManager) {
		if ((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
				&& (PreferencesUtils.getPreferences()
						.getBoolean("pref_allow_network_location", true))
				) {
			return LocationManager.NETWORK_PROVIDER;
		}
		if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
				&& (PreferencesUtils.getPreferences()
						.getBoolean("pref_allow_gps_location", true))
				) {
			return LocationManager.GPS_PROVIDER;
		}
		return LocationManager.PASSIVE_PROVIDER;
	}
}
