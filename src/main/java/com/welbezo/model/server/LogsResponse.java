/*
 * Holds a reply made of a success flag and a message.
 */
package com.welbezo.model.server;

/**
 * @hide
 */
public class LogsResponse {

    public boolean result;
    public String msg;

}
