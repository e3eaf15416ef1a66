/*
 * Holds a reply made of a success flag and a message.
 */
package com.welbezo.model.server;

public class SysInfoResponse {
    public boolean result;
    public String msg;
}
