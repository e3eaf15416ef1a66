package com.welbezo.model.server;

/**
 * <p>
 * Response class used by Retrofit to parse the data received from the server
 * </p>
 *
 */
public class UserMetricsResponse {
    public UserMetricsResponseContent userMetrics;
}
