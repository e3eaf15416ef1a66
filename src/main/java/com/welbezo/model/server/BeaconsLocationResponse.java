/*
 * Holds a server reply made of a success flag and a message.
 */
package com.welbezo.model.server;

/**
 * @hide
 */
public class BeaconsLocationResponse {

    public boolean result;
    public String msg;

}
