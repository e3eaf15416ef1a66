package com.beldenix.eppclient.service;

/**
 * Reports the "actionId" of a server request once the package install screen has returned.
 */
public class PackageInstalledIntentService extends ActionExecutedIntentService
{
	public PackageInstalledIntentService()
	{
		super(PackageInstalledIntentService.class.getName());
	}
}
