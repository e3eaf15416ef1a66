/*
 * Checked exception for an invalid vCard line; it extends VCardException and has a comment-line
 * subtype.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardInvalidLineException extends VCardException
{
	private static final long serialVersionUID = 3097112973096030983L;

	public VCardInvalidLineException()
	{
		super();
	}

	public VCardInvalidLineException( final String s )
	{
		super( s );
	}
}
