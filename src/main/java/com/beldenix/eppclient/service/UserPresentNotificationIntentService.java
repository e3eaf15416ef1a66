/*
 * Tells the EPP server that the user is present, in response to intents whose action is
 * Intent.ACTION_USER_PRESENT; no extras are read. The request runs on the IntentService worker
 * thread, and its result is only logged.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

public class UserPresentNotificationIntentService extends IntentService
{
	public UserPresentNotificationIntentService()
	{
		super(UserPresentNotificationIntentService.class.getName());
		Logger.logDebug(UserPresentNotificationIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + UserPresentNotificationIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + UserPresentNotificationIntentService.class.getSimpleName());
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
			
			String action = intent.getAction();
			// A null action is logged as a device error, while a non-null action other than
			// ACTION_USER_PRESENT is logged as a client-internal error, so the two cases can be
			// told apart in the logs.
			if (action == null)
			{
				Logger.logDeviceRuntimeError("illegal argument: intent has null action");
				return;
			}
			
			if (!action.equals(Intent.ACTION_USER_PRESENT))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: intent has invalid action: " + action + "; expected action: " + Intent.ACTION_USER_PRESENT);
				return;
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.userPresentNotification();
			// Failure is logged with the code and its message; no retry or reply happens here.
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.userPresentNotification() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
			}
			else
			{
				Logger.logInfo("eppHttpClient.userPresentNotification() OK");
			}
		}
		catch (RuntimeException exc)
		{
			// A runtime failure, such as one from EppHttpClient, is logged here instead of
			// propagating out of onHandleIntent.
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
}
