package com.beldenix.eppclient.service;

import android.content.Intent;
import android.location.Location;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.DeviceInfo;
import com.beldenix.eppclient.util.LocationUtils;
import com.beldenix.eppclient.util.Logger;

/**
 * Sends the device's location to the EPP server (LocationUpdate). With
 * ...extra.LocationRequestSingleUpdate it asks the best provider for one fresh fix, which
 * EppLocationListener reports; otherwise it reports the last known location, from providers that
 * may cost money only with ...extra.LocationCostAllowed.
 */
public class LocationUpdateIntentService extends EppServerIntentService
{
	public static final String intentExtraLocationCostAllowed_ = "com.beldenix.eppclient.intent.extra.LocationCostAllowed";
	public static final String intentExtraLocationRequestSingleUpdate_ = "com.beldenix.eppclient.intent.extra.LocationRequestSingleUpdate";
	
	public LocationUpdateIntentService()
	{
		super(LocationUpdateIntentService.class.getName());
	}
	
	protected void handle(Intent intent)
	{
		if (intent.getBooleanExtra(intentExtraLocationRequestSingleUpdate_, false))
		{
			LocationUtils.scanLocation(this, null);
			return;
		}
		
		Location location = new DeviceInfo(this).getLastKnownLocation(intent.getBooleanExtra(intentExtraLocationCostAllowed_, false));
		if (location == null)
		{
			Logger.logWarn("no last known location to report");
			return;
		}
		
		EppHttpClient eppHttpClient = new EppHttpClient(this);
		logResult("reportLocationUpdate", eppHttpClient.reportLocationUpdate(location.getLatitude(), location.getLongitude(), location.getTime(), location.getProvider()));
	}
}
