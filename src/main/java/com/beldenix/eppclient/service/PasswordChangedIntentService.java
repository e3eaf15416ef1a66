package com.beldenix.eppclient.service;

/**
 * Reports the "actionId" of a server request once the system's set-new-password screen has returned.
 */
public class PasswordChangedIntentService extends ActionExecutedIntentService
{
	public PasswordChangedIntentService()
	{
		super(PasswordChangedIntentService.class.getName());
	}
}
