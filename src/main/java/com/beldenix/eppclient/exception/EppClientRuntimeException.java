package com.beldenix.eppclient.exception;

/**
 * Root of the client's unchecked exceptions; EppServerRuntimeException extends it.
 */
public class EppClientRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 5120918346172235210L;

	public EppClientRuntimeException() {
		super();
	}

	public EppClientRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public EppClientRuntimeException(Throwable throwable) {
		super(throwable);
	}

	public EppClientRuntimeException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
