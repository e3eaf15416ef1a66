package com.beldenix.eppclient.exception;

/**
 * Thrown when a container that must hold something is empty; the message names it.
 */
public class EmptyContainerException extends IllegalArgumentException {

	private static final long serialVersionUID = 8820361452190477315L;

	public EmptyContainerException(String argumentName) {
		super(argumentName);
	}

}
