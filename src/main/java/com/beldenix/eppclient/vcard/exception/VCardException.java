/*
 * Base checked exception for vCard errors; the other vCard exceptions all extend it, directly or
 * not.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardException extends Exception
{
	private static final long serialVersionUID = 8564150681947408517L;

	public VCardException()
	{
		super();
	}

	public VCardException( final String s )
	{
		super( s );
	}
}
