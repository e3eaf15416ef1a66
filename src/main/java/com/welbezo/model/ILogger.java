/*
 * Contract for any sink that accepts a plain text message.
 */
package com.welbezo.model;

public interface ILogger {

    void log(String message);
}
