/*
 * Checked exception for vCard version errors; it extends VCardException directly, with no
 * subtypes.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardVersionException extends VCardException
{
	private static final long serialVersionUID = -7030030146931900120L;

	public VCardVersionException()
	{
		super();
	}

	public VCardVersionException( final String s )
	{
		super( s );
	}
}
