/*
 * Forwards one device-admin notification id per intent to the EPP server through EppHttpClient, on
 * the IntentService worker thread. The intent must carry a non-empty
 * "eppDeviceAdminNotificationId" string extra; anything else is logged and dropped. The outcome is
 * only logged: nothing is returned to the sender and a failed request is not retried here.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

public class EppDeviceAdminNotifierIntentService extends IntentService
{
	public EppDeviceAdminNotifierIntentService()
	{
		super(EppDeviceAdminNotifierIntentService.class.getName());
		Logger.logDebug(EppDeviceAdminNotifierIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + EppDeviceAdminNotifierIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + EppDeviceAdminNotifierIntentService.class.getSimpleName());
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
			
			if (!intent.hasExtra("eppDeviceAdminNotificationId"))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}
			
			String eppDeviceAdminNotificationId = intent.getStringExtra("eppDeviceAdminNotificationId");
			// Covers a key that exists with a null or non-string value, which hasExtra alone lets
			// through.
			if (eppDeviceAdminNotificationId == null || eppDeviceAdminNotificationId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty eppDeviceAdminNotificationId");
				return;
			}
			
			Logger.logDebug("eppDeviceAdminNotificationId: " + eppDeviceAdminNotificationId);
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.eppDeviceAdminNotification(eppDeviceAdminNotificationId);
			// Any code other than ecNoError counts as failure, and getErrorMessage supplies the
			// text logged beside it.
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.eppDeviceAdminNotification() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
			}
			else
			{
				Logger.logInfo("eppHttpClient.eppDeviceAdminNotification() OK");
			}
		}
		catch (RuntimeException exc)
		{
			// Catching RuntimeException keeps a failure in one intent from propagating out of
			// onHandleIntent; it is logged instead.
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
}
