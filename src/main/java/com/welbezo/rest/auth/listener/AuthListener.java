package com.welbezo.rest.auth.listener;

/**
 *  Listener for status transitions when authorizing and deauthorizing
 */
public interface AuthListener {

    /**
     * Called when the user is authorized successfully
     */
    public void onAuthorized();

    /**
     * Called when the user is deauthorized
     */
    public void onUnauthorized();

}
