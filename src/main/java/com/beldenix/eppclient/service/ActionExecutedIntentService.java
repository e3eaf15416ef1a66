package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

/**
 * Tells the EPP server that the action it asked for (extra "actionId") was put before the user,
 * through confirmNotificationExecuted. MainActivity starts a subclass when the system activity
 * for that action returns.
 */
public abstract class ActionExecutedIntentService extends IntentService
{
	protected ActionExecutedIntentService(String name)
	{
		super(name);
		Logger.logDebug(getClass().getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + getClass().getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + getClass().getSimpleName());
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
			
			if (!intent.hasExtra("actionId"))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}
			
			String actionId = intent.getStringExtra("actionId");
			if (actionId == null || actionId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty actionId");
				return;
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.confirmNotificationExecuted(actionId, 0,
					EppHttpClient.ErrorCodes.ecNoError.ordinal(), EppHttpClient.getErrorMessage(EppHttpClient.ErrorCodes.ecNoError), null, null);
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.confirmNotificationExecuted() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
			}
			else
			{
				Logger.logInfo("eppHttpClient.confirmNotificationExecuted() OK");
			}
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
}
