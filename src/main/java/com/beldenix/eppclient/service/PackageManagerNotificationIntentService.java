package com.beldenix.eppclient.service;

import android.content.Intent;

import com.beldenix.eppclient.http.EppHttpClient;
import com.beldenix.eppclient.util.Logger;

/**
 * Reports a package event (extras "eppPackageManagerNotificationId", e.g. "PackageAdded", and
 * "eppPackageManagerPackageName") to the EPP server.
 */
public class PackageManagerNotificationIntentService extends EppServerIntentService
{
	public PackageManagerNotificationIntentService()
	{
		super(PackageManagerNotificationIntentService.class.getName());
	}
	
	protected void handle(Intent intent)
	{
		String packageManagerNotificationId = intent.getStringExtra("eppPackageManagerNotificationId");
		String packageManagerPackageName = intent.getStringExtra("eppPackageManagerPackageName");
		if (packageManagerNotificationId == null || packageManagerNotificationId.length() == 0 ||
			packageManagerPackageName == null || packageManagerPackageName.length() == 0)
		{
			Logger.logEppClientInternalRuntimeError("illegal argument: missing/empty intent extras");
			return;
		}
		
		Logger.logDebug("packageManagerNotificationId: " + packageManagerNotificationId + "; packageManagerPackageName: " + packageManagerPackageName);
		
		EppHttpClient eppHttpClient = new EppHttpClient(this);
		logResult("packageManagerNotification", eppHttpClient.packageManagerNotification(packageManagerNotificationId, packageManagerPackageName));
	}
}
