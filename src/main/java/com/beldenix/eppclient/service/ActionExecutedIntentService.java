package com.beldenix.eppclient.service;

import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

/**
 * Tells the EPP server that the action it asked for (extra "actionId") was put before the user,
 * through confirmNotificationExecuted. MainActivity starts a subclass when the system activity
 * for that action returns.
 */
public abstract class ActionExecutedIntentService extends EppServerIntentService
{
	protected ActionExecutedIntentService(String name)
	{
		super(name);
	}
	
	protected void handle(Intent intent)
	{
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
		logResult("confirmNotificationExecuted", eppHttpClient.confirmNotificationExecuted(actionId, 0,
				EppHttpClient.ErrorCodes.ecNoError.ordinal(), EppHttpClient.getErrorMessage(EppHttpClient.ErrorCodes.ecNoError), null, null));
	}
}
