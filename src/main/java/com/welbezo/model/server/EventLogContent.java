/*
 * Holds a success flag and a message; EventLogResponse wraps it under eventLog.
 */
package com.welbezo.model.server;

public class EventLogContent {
    public boolean result;
    public String msg;
}
