/*
 * Checked exception for an invalid comment line; it is a narrower kind of
 * VCardInvalidLineException.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardInvalidCommentLineException extends VCardInvalidLineException
{
	private static final long serialVersionUID = -5750161514780748621L;

	public VCardInvalidCommentLineException()
	{
		super();
	}

	public VCardInvalidCommentLineException( final String s )
	{
		super( s );
	}
}
