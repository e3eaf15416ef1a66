/*
 * Wraps a TimingsResponseContent, a result flag and message, under timings.
 */
package com.welbezo.model.server;

/**
 * @hide
 */
public class TimingsResponse {

    public TimingsResponseContent timings;
}
