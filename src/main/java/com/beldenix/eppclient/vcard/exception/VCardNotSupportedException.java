/*
 * Checked exception for unsupported vCard features; both the agent and nested exceptions extend
 * it.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardNotSupportedException extends VCardException
{
	private static final long serialVersionUID = 2470330902460655600L;

	public VCardNotSupportedException()
	{
		super();
	}

	public VCardNotSupportedException( final String s )
	{
		super( s );
	}
}
