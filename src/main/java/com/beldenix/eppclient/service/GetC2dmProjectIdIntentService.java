/*
 * Fetches the C2DM project id from the EPP server, saves it to Settings and reports the outcome
 * through a PendingIntent passed under intentExtraPendingIntentKey_. Work runs on the
 * IntentService worker thread, one intent at a time. A missing or null PendingIntent drops the
 * intent with only a log entry. After that point, every failure path sends RESULT_CANCELED and
 * success sends RESULT_OK, so RESULT_OK means the id has already been saved to Settings.
 */
package com.beldenix.eppclient.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.Settings;

public class GetC2dmProjectIdIntentService extends IntentService
{
	/**
	 * Extra key for the PendingIntent that receives the result code.
	 */
	public static final String intentExtraPendingIntentKey_ = "com.beldenix.eppclient.intent.extra.PendingIntent.getC2dmProjectId";
	
	public GetC2dmProjectIdIntentService()
	{
		super(GetC2dmProjectIdIntentService.class.getName());
		Logger.logDebug(GetC2dmProjectIdIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + GetC2dmProjectIdIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + GetC2dmProjectIdIntentService.class.getSimpleName());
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
			
			if (!intent.hasExtra(intentExtraPendingIntentKey_))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}
			
			PendingIntent resultPendingIntent = intent.getParcelableExtra(intentExtraPendingIntentKey_);
			if (resultPendingIntent == null)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null resultPendingIntent");
				return;
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			String c2dmProjectId = eppHttpClient.getC2dmProjectId();
			// A null id is the only failure checked here; an empty string is not rejected and
			// would be saved.
			if (c2dmProjectId == null)
			{
				Logger.logError("eppHttpClient.getC2dmProjectId() failed");
				resultPendingIntent.send(Activity.RESULT_CANCELED);
				return;
			}
			
			Logger.logInfo("eppHttpClient.getC2dmProjectId() OK");
			
			Settings settings = new Settings(this);
			if (!settings.setC2dmProjectId(c2dmProjectId))
			{
				Logger.logError("failed to save c2dmProjectId to settings");
				resultPendingIntent.send(Activity.RESULT_CANCELED);
				return;
			}
			
			resultPendingIntent.send(Activity.RESULT_OK);
		}
		catch (PendingIntent.CanceledException exc)
		{
			// send() throws this when the caller's PendingIntent has been canceled; the result is
			// lost and only logged.
			Logger.logError("onHandleIntent() failed", exc);
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
}
