/*
 * Runs, on the IntentService worker thread, one credential confirmation per intent. It validates
 * the extras, asks EppHttpClient to confirm the server id and one-time code with the EPP server,
 * then saves the employee id, server id and code, and reports the outcome through the caller's
 * PendingIntent. The caller must supply "serverId", "OTC", "isKnoxSupported" and the PendingIntent
 * under intentExtraPendingIntentKey_, while "employeeId" is optional. Malformed input is only
 * logged and no result is sent, so a waiting caller hears nothing in that case. A server or
 * storage failure sends RESULT_CANCELED, and full success sends RESULT_OK.
 */
package com.beldenix.eppclient.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.Settings;

public class ConfirmEppServerCredentialsIntentService extends IntentService
{
	/**
	 * Extra key under which callers pass the PendingIntent that receives RESULT_OK or
	 * RESULT_CANCELED.
	 */
	public static final String intentExtraPendingIntentKey_ = "com.beldenix.eppclient.intent.extra.PendingIntent.confirmEppServerCredentials";
	
	public ConfirmEppServerCredentialsIntentService()
	{
		super(ConfirmEppServerCredentialsIntentService.class.getName());
		Logger.logDebug(ConfirmEppServerCredentialsIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + ConfirmEppServerCredentialsIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + ConfirmEppServerCredentialsIntentService.class.getSimpleName());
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
			
			// hasExtra only proves the keys exist; the null/empty checks below still run because a
			// key can hold a null or non-string value, which getStringExtra returns as null.
			if (!intent.hasExtra("serverId") ||
				!intent.hasExtra("OTC") ||
				!intent.hasExtra("isKnoxSupported") ||
				!intent.hasExtra(intentExtraPendingIntentKey_))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				return;
			}
			
			String serverId = intent.getStringExtra("serverId");
			if (serverId == null || serverId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty serverId");
				return;
			}
			
			String otc = intent.getStringExtra("OTC");
			if (otc == null || otc.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty otc");
				return;
			}
			
			String employeeId = intent.getStringExtra("employeeId"); // can be null
			boolean isKnoxSupported = intent.getBooleanExtra("isKnoxSupported", false);
			PendingIntent resultPendingIntent = intent.getParcelableExtra(intentExtraPendingIntentKey_);
			if (resultPendingIntent == null)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null resultPendingIntent");
				return;
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			// Settings are written only after the server accepts, so a rejected confirmation
			// leaves the stored server id and code untouched.
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.confirmEppServerCredentials(serverId, otc, employeeId, isKnoxSupported);
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.confirmEppServerCredentials() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
				resultPendingIntent.send(Activity.RESULT_CANCELED);
				return;
			}
			
			// Stored before the settings writes, and even when employeeId is null; it is not
			// undone if a later save fails.
			PreferencesUtils.storePreference("pref_employee_id", employeeId);
			
			Logger.logInfo("eppHttpClient.confirmEppServerCredentials() OK");
			
			Settings settings = new Settings(this);
			if (!settings.setEppServerRegistrationId(serverId))
			{
				Logger.logError("failed to save serverId to settings");
				resultPendingIntent.send(Activity.RESULT_CANCELED);
				return;
			}
			
			// If this save fails, the server id written just above stays in settings while the
			// caller receives RESULT_CANCELED.
			if (!settings.setEppServerOtc(otc))
			{
				Logger.logError("failed to save otc to settings");
				resultPendingIntent.send(Activity.RESULT_CANCELED);
				return;
			}
			
			resultPendingIntent.send(Activity.RESULT_OK);
		}
		catch (PendingIntent.CanceledException exc)
		{
			// send() throws this when the caller's PendingIntent has been canceled; no result
			// reaches the caller and the error is only logged.
			Logger.logError("onHandleIntent() failed", exc);
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
}
