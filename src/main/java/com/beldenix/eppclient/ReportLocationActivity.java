package com.beldenix.eppclient;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.DeviceInfo;
import com.beldenix.eppclient.util.Logger;

/**
 * Started once the device is enrolled: reports the device's last known location to the EPP server
 * and closes. It shows nothing; the request runs off the main thread.
 */
public class ReportLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("creating ReportLocationActivity");
		super.onCreate(savedInstanceState);
		try {
			final Location location = new DeviceInfo(this).getLastKnownLocation(true);
			if (location == null) {
				Logger.logWarn("no last known location to report");
			} else {
				reportLocation(location);
			}
		} catch (RuntimeException exc) {
			Logger.logRuntimeError("onCreate() failed", exc);
		}
		finish();
	}

	private void reportLocation(final Location location) {
		final EppHttpClient eppHttpClient = new EppHttpClient(getApplicationContext());
		new Thread(new Runnable() {
			public void run() {
				EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.reportLocation(
						String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
						String.valueOf(location.getTime()), String.valueOf(location.getProvider()));
				if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError) {
					Logger.logError("eppHttpClient.reportLocation() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
				} else {
					Logger.logInfo("eppHttpClient.reportLocation() OK");
				}
			}
		}, "ReportLocation").start();
	}
}
