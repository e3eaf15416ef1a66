/*
 * Records one coupon analytics event: the coupon id, the action as a string ("sent", "opened" or
 * "tapped"), an optional beacon built from major, minor and uuid, a date, a trigger id and a
 * database id. Callers can pass the action either as a numeric code or as a string, and
 * getCouponActionId converts the string back to a code.
 */
package com.welbezo.model.analytics;

import com.welbezo.model.web.WelbeZo;

import java.util.Date;

public class CouponMetrics {

    private long couponid;
    private String couponaction;
    private WelbeZo beacon;
    private Date date;
    /**
     * Stays -1 until setTriggerid is called.
     */
    private int triggerid = -1;

    public static final String COUPON_DELIVERED = "sent";
    public static final String COUPON_OPENED = "opened";
    public static final String COUPON_TAPPED = "tapped";
    private long dbid;

    /**
     * Codes 1, 2 and 3 map to sent, opened and tapped, and any other code falls back to sent. For
     * example, code 7 is stored as "sent" and later reads back as 1. This constructor leaves date
     * null.
     */
    public CouponMetrics(long couponid, int couponactionid, int major, int minor, String uuid) {
        this.couponid = couponid;
        if (couponactionid == 1) {
            couponaction = COUPON_DELIVERED;
        } else if (couponactionid == 2) {
            couponaction = COUPON_OPENED;
        } else if (couponactionid == 3) {
            couponaction = COUPON_TAPPED;
        } else {
            couponaction = COUPON_DELIVERED;
        }
        beacon = new WelbeZo();
        getBeacon().major = major;
        getBeacon().minor = minor;
        getBeacon().uuid = uuid;
    }

    /**
     * Leaves beacon null, so callers of getBeacon must handle a missing beacon.
     */
    public CouponMetrics(long couponid, String couponaction) {
        this.couponid = couponid;
        this.couponaction = couponaction;
        setDate(new Date());
    }

    public CouponMetrics(long couponid, String couponaction, int major, int minor, String uuid) {
        this.couponid = couponid;
        this.couponaction = couponaction;
        beacon = new WelbeZo();
        getBeacon().major = major;
        getBeacon().minor = minor;
        getBeacon().uuid = uuid;
        setDate(new Date());
    }

    public long getCouponId() {
        return couponid;
    }

    public void setCouponId(long couponid) {
        this.couponid = couponid;
    }

    public String getCouponAction() {
        return couponaction;
    }

    public void setCouponAction(String couponaction) {
        this.couponaction = couponaction;
    }

    /**
     * Inverse of the numeric constructor: returns 2 for opened, 3 for tapped and 1 for sent. It
     * returns -1 when the action is null or any other string.
     */
    public int getCouponActionId() {
        int couponActionId = -1;
        if (couponaction != null) {
            if (couponaction.equals(COUPON_OPENED)) {
                couponActionId = 2;
            } else if (couponaction.equals(COUPON_TAPPED)) {
                couponActionId = 3;
            } else if (couponaction.equals(COUPON_DELIVERED)) {
                couponActionId = 1;
            }
        }
        return couponActionId;
    }

    public int getTriggerid() {
        return triggerid;
    }

    public void setTriggerid(int triggerid) {
        this.triggerid = triggerid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public WelbeZo getBeacon() {
        return beacon;
    }

    public long getDbid() {
        return dbid;
    }

    public void setDbid(long id) {
        this.dbid = id;
    }
}
