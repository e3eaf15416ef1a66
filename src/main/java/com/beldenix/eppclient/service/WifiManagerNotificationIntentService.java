/*
 * Sends the Wi-Fi state carried by an intent to the EPP server under a notification id, using
 * EppHttpClient.wifiManagerNotification on the IntentService worker thread. The intent needs
 * "wifiManagerNotificationId" as a non-empty string and a "wifiManagerState" extra. Missing keys
 * or an empty id drop the intent with a logged error. The server call's outcome is only logged.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

public class WifiManagerNotificationIntentService extends IntentService
{
	public WifiManagerNotificationIntentService()
	{
		super(WifiManagerNotificationIntentService.class.getName());
		Logger.logDebug(WifiManagerNotificationIntentService.class.getSimpleName() + " ctor");
	}

	public void onCreate()
	{
		Logger.logDebug("creating " + WifiManagerNotificationIntentService.class.getSimpleName());
		super.onCreate();
	}

	public void onDestroy()
	{
		Logger.logDebug("destroying " + WifiManagerNotificationIntentService.class.getSimpleName());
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

			// Both keys are required, yet only the id's value is validated; the state is passed on
			// as read.
			if (!intent.hasExtra("wifiManagerNotificationId") ||
				!intent.hasExtra("wifiManagerState"))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}

			String wifiManagerNotificationId = intent.getStringExtra("wifiManagerNotificationId");
			if (wifiManagerNotificationId == null || wifiManagerNotificationId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty wifiManagerNotificationId");
				return;
			}

			Logger.logDebug("wifiManagerNotificationId: " + wifiManagerNotificationId);

			// Fallback that getIntExtra uses when the state extra holds a non-int value, so such
			// an intent is still reported, as WIFI_STATE_UNKNOWN, instead of being rejected.
			final int unknownWifiManagerState = WifiManager.WIFI_STATE_UNKNOWN;
			int wifiManagerState = intent.getIntExtra("wifiManagerState", unknownWifiManagerState);

			Logger.logDebug("wifiManagerState: " + wifiManagerState);

			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.wifiManagerNotification(wifiManagerNotificationId, wifiManagerState);
			// Any code other than ecNoError is logged with its message; the sender gets no reply
			// in either case.
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.wifiManagerNotification() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
			}
			else
			{
				Logger.logInfo("eppHttpClient.wifiManagerNotification() OK");
			}
		}
		catch (RuntimeException exc)
		{
			// Keeps a runtime failure, such as one thrown by EppHttpClient, from propagating out
			// of onHandleIntent; it is logged instead.
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
}
