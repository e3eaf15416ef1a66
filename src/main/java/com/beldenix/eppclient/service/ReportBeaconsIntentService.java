package com.beldenix.eppclient.service;

import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.WelbeZoHelper;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports the beacons that WelbeZoReceiver collected since the last report (BeaconsUpdate). Once
 * the server has them they become the last detected beacons and collecting starts again; when it
 * fails they stay for the next report.
 */
public class ReportBeaconsIntentService extends EppServerIntentService
{
	public ReportBeaconsIntentService()
	{
		super(ReportBeaconsIntentService.class.getName());
	}
	
	protected void handle(Intent intent)
	{
		WelbeZoHelper welbeZoHelper = WelbeZoHelper.getInstance();
		Set<IBeacon> detectedBeacons = welbeZoHelper.getDetectedBeacons();
		welbeZoHelper.setLastDetectionTime(Calendar.getInstance());
		if (detectedBeacons.isEmpty())
		{
			Logger.logDebug("no detected beacons to report");
			return;
		}
		
		welbeZoHelper.setDetectedBeacons(new HashSet<IBeacon>());
		EppHttpClient eppHttpClient = new EppHttpClient(this);
		EppHttpClient.ErrorCodes eppHttpClientErrorCode = eppHttpClient.reportBeaconsUpdate(new ArrayList<IBeacon>(detectedBeacons));
		logResult("reportBeaconsUpdate", eppHttpClientErrorCode);
		if (eppHttpClientErrorCode == EppHttpClient.ErrorCodes.ecNoError)
		{
			welbeZoHelper.setLastDetectedBeacons(detectedBeacons);
		}
		else
		{
			welbeZoHelper.getDetectedBeacons().addAll(detectedBeacons);
		}
	}
}
