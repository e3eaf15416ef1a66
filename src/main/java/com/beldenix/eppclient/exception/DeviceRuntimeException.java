package com.beldenix.eppclient.exception;

/**
 * Unchecked exception for a failure of the device or of the platform's services.
 */
public class DeviceRuntimeException extends EppClientRuntimeException {

	private static final long serialVersionUID = 2860145582312931461L;

	public DeviceRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public DeviceRuntimeException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
