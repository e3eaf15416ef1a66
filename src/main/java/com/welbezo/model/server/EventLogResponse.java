/*
 * Wraps an EventLogContent, a result flag and message, under eventLog.
 */
package com.welbezo.model.server;

public class EventLogResponse {
    public EventLogContent eventLog;
}
