package com.beldenix.eppclient.listener;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.service.EppServerIntentService;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.Logger;

/**
 * Takes the fix that LocationUtils.scanLocation asked for: it stops its own updates and reports the
 * fix to the EPP server (LocationUpdate) off the main thread.
 */
public class EppLocationListener implements LocationListener {
	private final Context context_;
	private final String provider_;

	public EppLocationListener(Context context, String provider) {
		context_ = Check.Argument.NonNull(context, "context").getApplicationContext();
		provider_ = provider;
	}

	public void onLocationChanged(final Location location) {
		Logger.logDebug("got location from " + provider_ + ": " + location);
		final LocationManager locationManager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		new Thread(new Runnable() {
			public void run() {
				EppServerIntentService.logResult("reportLocationUpdate", new EppHttpClient(context_).reportLocationUpdate(
						location.getLatitude(), location.getLongitude(), location.getTime(), provider_));
			}
		}, "LocationUpdate").start();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
