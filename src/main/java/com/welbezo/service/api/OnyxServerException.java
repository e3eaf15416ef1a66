/*
 * Checked exception that carries only a message string and no cause.
 */
package com.welbezo.service.api;

public class OnyxServerException extends Exception {

    private static final long serialVersionUID = -7393303446202399330L;

    public OnyxServerException(String message) {

        super(message);
    }

}
