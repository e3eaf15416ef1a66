/*
 * Reports the result of a kiosk-mode operation to the EPP server. Each intent supplies a
 * notification id and an integer result, which EppHttpClient.kioskModeNotification sends on the
 * IntentService worker thread. Missing extras or an empty id drop the intent with a logged error.
 * The server call's outcome is only logged, with no reply to the sender.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

public class KioskModeNotificationIntentService extends IntentService
{
	public KioskModeNotificationIntentService()
	{
		super(KioskModeNotificationIntentService.class.getName());
		Logger.logDebug(KioskModeNotificationIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + KioskModeNotificationIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + KioskModeNotificationIntentService.class.getSimpleName());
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
			
			// Both keys must exist, but only the id's value is checked further; the result is
			// taken as read.
			if (!intent.hasExtra("kioskModeNotificationId") ||
				!intent.hasExtra("kioskModeNotificationResult"))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}
			
			String kioskModeNotificationId = intent.getStringExtra("kioskModeNotificationId");
			if (kioskModeNotificationId == null || kioskModeNotificationId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty kioskModeNotificationId");
				return;
			}
			
			Logger.logDebug("kioskModeNotificationId: " + kioskModeNotificationId);
			
			// Sentinel that getIntExtra returns if the result extra holds a non-int value; it is
			// forwarded to the server rather than rejected. For example, an int extra of 0 is sent
			// as 0, while a string-typed extra arrives as -2000.
			final int invalidResult = -2000;
			int kioskModeNotificationResult = intent.getIntExtra("kioskModeNotificationResult", invalidResult);
			
			Logger.logDebug("kioskModeNotificationResult: " + kioskModeNotificationResult);
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.kioskModeNotification(kioskModeNotificationId, kioskModeNotificationResult);
			// A failed report is only logged with its code and message; the sender is not told and
			// nothing is retried.
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.kioskModeNotification() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
			}
			else
			{
				Logger.logInfo("eppHttpClient.kioskModeNotification() OK");
			}
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
}
