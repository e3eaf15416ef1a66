/*
 * Checked exception for a vCard agent that is not supported; it is a kind of
 * VCardNotSupportedException.
 */
package com.beldenix.eppclient.vcard.exception;

public class VCardAgentNotSupportedException extends VCardNotSupportedException
{
	private static final long serialVersionUID = -2803888180854310635L;

	public VCardAgentNotSupportedException()
	{
		super();
	}

	public VCardAgentNotSupportedException( final String s )
	{
		super( s );
	}
}
