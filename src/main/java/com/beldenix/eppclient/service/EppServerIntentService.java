package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

/**
 * What the IntentServices that send one request to the EPP server share: a null intent (a restart
 * after the process died) is dropped, handle() reads the extras and sends the request, its result
 * is logged and any RuntimeException is logged, never thrown.
 */
public abstract class EppServerIntentService extends IntentService
{
	protected EppServerIntentService(String name)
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
			
			handle(intent);
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
	/**
	 * Called on the worker thread with a non-null intent.
	 */
	protected abstract void handle(Intent intent);
	
	/**
	 * A failure is only logged; nothing is resent. The location reports made off their own
	 * threads log theirs the same way.
	 */
	public static void logResult(String call, EppHttpClient.ErrorCodes eppHttpClientErrorCode)
	{
		if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
		{
			Logger.logError("eppHttpClient." + call + "() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
		}
		else
		{
			Logger.logInfo("eppHttpClient." + call + "() OK");
		}
	}
}
