/*
 * Checked exception whose only constructor supplies a fixed message about the network being
 * unavailable at first initialization.
 */
package com.welbezo.service;

public class InitException extends Exception {
    private static final long serialVersionUID = 6028950819385042610L;

    public InitException() {
        super("Network not available on first initialization. Please check your " +
                "network connection and try again.");
    }
}
