/*
 * Reports a new C2DM registration id, passed as the "phoneKey" extra, to the EPP server and keeps
 * Settings in step with what the server accepted. Whether an id was already stored decides the
 * follow-up. A first-time success records the "user_started_ok" preference and opens
 * ReportLocationActivity, while a success with a previous id stored only shows a toast. Every
 * input or server failure shows the same error toast, and a failed update after an earlier
 * registration also clears the stored id.
 */
package com.beldenix.eppclient.service;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.ReportLocationActivity;
import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.EppToast;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.Settings;

public class UpdateAndroidDeviceKeyIntentService extends IntentService
{
	public UpdateAndroidDeviceKeyIntentService()
	{
		super(UpdateAndroidDeviceKeyIntentService.class.getName());
		Logger.logDebug(UpdateAndroidDeviceKeyIntentService.class.getSimpleName() + " ctor");
	}
	
	public void onCreate()
	{
		Logger.logDebug("creating " + UpdateAndroidDeviceKeyIntentService.class.getSimpleName());
		super.onCreate();
	}
	
	public void onDestroy()
	{
		Logger.logDebug("destroying " + UpdateAndroidDeviceKeyIntentService.class.getSimpleName());
		super.onDestroy();
	}
	
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			Logger.logDebug("got intent");
			// Looked up before any check so that all failure paths below can toast the same text.
			String errMsg = Check.Container.NonNullOrEmpty(getString(R.string.reportC2dmRegistrationIdToEppServerErrMsg), "3rd party bug: getString() failed for R.string.reportC2dmRegistrationIdToEppServerErrMsg");
			
			if (intent == null)
			{
				Logger.logDeviceRuntimeError("illegal argument: got null intent");
				EppToast.show(this, errMsg);
				return;
			}
			
			if (!intent.hasExtra("phoneKey"))
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
				EppToast.show(this, errMsg);
				return;
			}
			
			String c2dmRegistrationId = intent.getStringExtra("phoneKey");
			if (c2dmRegistrationId == null || c2dmRegistrationId.length() == 0)
			{
				Logger.logEppClientInternalRuntimeError("illegal argument: null/empty c2dmRegistrationId");
				EppToast.show(this, errMsg);
				return;
			}
			
			Logger.logDebug("c2dmRegistrationId: " + c2dmRegistrationId);
			
			Settings settings = new Settings(this);
			// True whenever Settings already hold any id; the stored value is not compared with
			// the new one, so re-reporting the same id also counts as a change.
			boolean c2dmRegistrationIdChanged = false;
			if (settings.getC2dmRegistrationId() != null)
			{
				Logger.logInfo("c2dmRegistrationId changed");
				c2dmRegistrationIdChanged = true;
			}
			else
			{
				Logger.logInfo("got c2dmRegistrationId for first time");
			}
			
			EppHttpClient eppHttpClient = new EppHttpClient(this);
			EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.updateAndroidDeviceKey(c2dmRegistrationId);
			if (eppHttpClientErrorCode != EppHttpClient.ErrorCodes.ecNoError)
			{
				Logger.logError("eppHttpClient.updateAndroidDeviceKey() failed; errorCode: " + eppHttpClientErrorCode + "; errorMsg: " + EppHttpClient.getErrorMessage(eppHttpClientErrorCode));
				// After a failed update, a previously stored id is set to null rather than kept; a
				// first-time failure leaves Settings untouched.
				if (c2dmRegistrationIdChanged)
				{
					Logger.logInfo("deleting old c2dmRegistrationId from settings");
					if (!settings.setC2dmRegistrationId(null))
						Logger.logError("failed to delete old c2dmRegistrationId from settings");
				}
				
				EppToast.show(this, errMsg);
			}
			else
			{
				Logger.logInfo("eppHttpClient.updateAndroidDeviceKey() OK");
				// A failed save is only logged; the user is still told of success below.
				if (!settings.setC2dmRegistrationId(c2dmRegistrationId))
				{
					Logger.logError("failed to save c2dmRegistrationId to settings");
				}
				
				// Only a first-time success reaches informUserStartedOk, so the start preference
				// and activity launch happen on that path alone.
				if (c2dmRegistrationIdChanged)
				{
					String msg = Check.Container.NonNullOrEmpty(getString(R.string.reportedC2dmRegistrationIdToEppServerMsg), "3rd party bug: getString() failed for R.string.reportedC2dmRegistrationIdToEppServerMsg");
					Logger.logInfo(msg);
					
					EppToast.show(this, msg);
				}
				else
				{
					informUserStartedOk();
				}
			}
		}
		catch (RuntimeException exc)
		{
			Logger.logRuntimeError("onHandleIntent() failed", exc);
		}
	}
	
	/**
	 * Stores the "user_started_ok" flag before launching ReportLocationActivity.
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context
	 * rather than from an activity.
	 */
	private void informUserStartedOk()
	{
		String msg = Check.Container.NonNullOrEmpty(getString(R.string.startedOkMsg), "3rd party bug: getString() failed for R.string.startedOkMsg");
		Logger.logInfo(msg);
		
		PreferencesUtils.storePreference("user_started_ok", true);
		
		Intent activityIntent = new Intent(getApplicationContext(), ReportLocationActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			startActivity(activityIntent);
		}
		catch (ActivityNotFoundException exc)
		{
			// ActivityNotFoundException is rethrown wrapped in DeviceRuntimeException, after the
			// preference above has already been written.
			throw new DeviceRuntimeException("failed to start " + ReportLocationActivity.class.getSimpleName(), exc);
		}
		
		Logger.logDebug("started " + ReportLocationActivity.class.getSimpleName());
	}

}
