/*
 * Wraps a CouponMetricsContent, a result flag and message, under couponMetrics.
 */
package com.welbezo.model.server;

public class CouponMetricsResponse {
    public CouponMetricsContent couponMetrics;
}
