package com.welbezo.model.server;

/**
 * <p>
 * Response class used by Retrofit to parse the data received from the
 * server
 * </p>
 *
 * @hide
 */
public class TimingsResponseContent {

    /**
     * Fields map by name; renaming either breaks parsing of the reply.
     */
    public boolean result;
    public String msg;
}
