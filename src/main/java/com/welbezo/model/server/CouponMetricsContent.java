/*
 * Holds a success flag and a message; CouponMetricsResponse wraps it under couponMetrics.
 */
package com.welbezo.model.server;

public class CouponMetricsContent {
    public boolean result;
    public String msg;
}
