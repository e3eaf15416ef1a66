package com.beldenix.eppclient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.service.EppServerIntentService;
import com.beldenix.eppclient.receiver.LocationScanAlarmReceiver;
import com.beldenix.eppclient.util.Constants;
import com.beldenix.eppclient.util.DeviceInfo;
import com.beldenix.eppclient.util.Logger;

/**
 * Started once the device is enrolled: reports the device's last known location to the EPP server,
 * sets the alarm that has LocationScanAlarmReceiver scan the location every
 * Constants.LOCATION_SCAN_INTERVAL, and closes. It shows nothing; the request runs off the main
 * thread.
 */
public class ReportLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug("creating ReportLocationActivity");
		super.onCreate(savedInstanceState);
		try {
			scheduleLocationScans();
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

	private void scheduleLocationScans() {
		final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			Logger.logDeviceRuntimeError("AlarmManager system service not found for valid name: " + Context.ALARM_SERVICE);
			return;
		}
		// The same PendingIntent each time, so a later start replaces the alarm instead of adding one.
		final PendingIntent scan = PendingIntent.getBroadcast(getApplicationContext(), 0,
				new Intent(getApplicationContext(), LocationScanAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + Constants.LOCATION_SCAN_INTERVAL, Constants.LOCATION_SCAN_INTERVAL, scan);
	}

	private void reportLocation(final Location location) {
		final EppHttpClient eppHttpClient = new EppHttpClient(getApplicationContext());
		new Thread(new Runnable() {
			public void run() {
				EppServerIntentService.logResult("reportLocation", eppHttpClient.reportLocation(
						String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
						String.valueOf(location.getTime()), String.valueOf(location.getProvider())));
			}
		}, "ReportLocation").start();
	}
}
