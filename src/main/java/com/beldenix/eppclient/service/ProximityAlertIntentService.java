package com.beldenix.eppclient.service;

import android.content.Intent;
import android.location.LocationManager;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.receiver.ProximityAlertBroadcastReceiver;
import com.beldenix.eppclient.util.Logger;

/**
 * Reports a proximity alert (entering or leaving, LocationManager.KEY_PROXIMITY_ENTERING) to the
 * EPP server.
 */
public class ProximityAlertIntentService extends EppServerIntentService
{
	public ProximityAlertIntentService()
	{
		super(ProximityAlertIntentService.class.getName());
	}
	
	protected void handle(Intent intent)
	{
		if (!ProximityAlertBroadcastReceiver.intentAction_.equals(intent.getAction()))
		{
			Logger.logEppClientInternalRuntimeError("illegal argument: intent has invalid action: " + intent.getAction() + "; expected action: " + ProximityAlertBroadcastReceiver.intentAction_);
			return;
		}
		
		if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
		{
			Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
			return;
		}
		
		boolean proximityEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		Logger.logDebug("proximityEntering: " + proximityEntering);
		
		EppHttpClient eppHttpClient = new EppHttpClient(this);
		logResult("proximityAlert", eppHttpClient.proximityAlert(proximityEntering));
	}
}
