package com.beldenix.eppclient.exception;

/**
 * Thrown when a required argument is empty; the message names the argument.
 */
public class EmptyArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1934582277651093402L;

	public EmptyArgumentException(String argumentName) {
		super(argumentName);
	}

}
