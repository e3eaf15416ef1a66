package com.beldenix.eppclient.service;

/**
 * Reports the "actionId" of a server request once the package removal screen has returned.
 */
public class PackageRemovedIntentService extends ActionExecutedIntentService
{
	public PackageRemovedIntentService()
	{
		super(PackageRemovedIntentService.class.getName());
	}
}
