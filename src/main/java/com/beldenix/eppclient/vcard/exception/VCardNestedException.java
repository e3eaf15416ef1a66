/*
 * Checked exception for nested vCard content; it is a kind of VCardNotSupportedException.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardNestedException extends VCardNotSupportedException
{
	private static final long serialVersionUID = 2179995394583413515L;

	public VCardNestedException()
	{
		super();
	}

	public VCardNestedException( final String s )
	{
		super( s );
	}
}
