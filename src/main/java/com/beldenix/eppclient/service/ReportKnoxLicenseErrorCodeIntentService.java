package com.beldenix.eppclient.service;

import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

/**
 * Reports the Knox licence status code (extra "knoxLicenseErrorCode") that the platform broadcast
 * to the EPP server.
 */
public class ReportKnoxLicenseErrorCodeIntentService extends EppServerIntentService
{
	public ReportKnoxLicenseErrorCodeIntentService()
	{
		super(ReportKnoxLicenseErrorCodeIntentService.class.getName());
	}
	
	protected void handle(Intent intent)
	{
		if (!intent.hasExtra("knoxLicenseErrorCode"))
		{
			Logger.logEppClientInternalRuntimeError("illegal argument: missing intent extras");
			return;
		}
		
		int knoxLicenseErrorCode = intent.getIntExtra("knoxLicenseErrorCode", 102);
		Logger.logDebug("knoxLicenseErrorCode: " + knoxLicenseErrorCode);
		
		EppHttpClient eppHttpClient = new EppHttpClient(this);
		logResult("reportKnoxLicenseErrorCode", eppHttpClient.reportKnoxLicenseErrorCode(knoxLicenseErrorCode));
	}
}
