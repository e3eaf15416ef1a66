package com.beldenix.eppclient.exception;

/**
 * Thrown when a required argument is null; the message names the argument.
 */
public class NullArgumentException extends NullPointerException {

	private static final long serialVersionUID = 4411903284721650936L;

	public NullArgumentException(String argumentName) {
		super(argumentName);
	}

}
