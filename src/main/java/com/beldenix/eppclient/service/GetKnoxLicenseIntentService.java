/*
 * Downloads a Knox license key from the EPP server and passes it to Knox.activateLicense. The
 * intent carries no required extras and serves only as a trigger. A null or empty license ends the
 * work with a logged error, and no result is reported back to the sender either way.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Knox;
import com.beldenix.eppclient.util.Logger;

public class GetKnoxLicenseIntentService extends IntentService
{
	
	public GetKnoxLicenseIntentService()
	{
		super(GetKnoxLicenseIntentService.class.getName());
		Logger.logDebug(GetKnoxLicenseIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + GetKnoxLicenseIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + GetKnoxLicenseIntentService.class.getSimpleName());
		super.onDestroy();
	}
	
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			Logger.logDebug("got intent");
			
			if (intent == null)
			{
				Logger.logDeviceRuntimeError("illegal argument: got null intent");
				return;
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			String knoxLicense = eppHttpClient.getKnoxLicense();
			// Empty is treated like null, so activation is attempted only with a non-empty key.
			if (knoxLicense == null || knoxLicense.isEmpty())
			{
				Logger.logError("eppHttpClient.getKnoxLicense() failed");
				return;
			}
			
			Logger.logInfo("eppHttpClient.getKnoxLicense() OK; activating knoxLicense");
			
			Knox.activateLicense(this, knoxLicense);
		}
		catch (RuntimeException exc)
		{
			// A runtime failure from the download or the activation is logged here rather than
			// propagating out of onHandleIntent.
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
}
