/*
 * Exception type for server-side failures that adds no state or behaviour: each of its four
 * constructors passes its arguments unchanged to the matching EppClientRuntimeException
 * constructor.
 */
package com.beldenix.eppclient.exception;

public class EppServerRuntimeException extends EppClientRuntimeException {

	private static final long serialVersionUID = 1443064189162859450L;

	public EppServerRuntimeException() {
		super();
	}

	public EppServerRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public EppServerRuntimeException(Throwable throwable) {
		super(throwable);
	}

	public EppServerRuntimeException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
