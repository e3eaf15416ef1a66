package com.beldenix.eppclient.exception;

/**
 * Unchecked exception for a broken rule inside the client itself.
 */
public class EppClientInternalRuntimeException extends EppClientRuntimeException {

	private static final long serialVersionUID = 7391302285405771023L;

	public EppClientInternalRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public EppClientInternalRuntimeException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
