package com.welbezo.rest.model;

import java.util.ArrayList;

/**
 * Represents the coupons that are associate to a specific beacon along with the trigger
 * information of the beacon.
 */
public class CouponsForBeacon {
    //the beacon object
    public WelbeZoContent beacon;
    //Triggers
    public ArrayList<Trigger> triggers;
    //coupons for beacon
    public ArrayList<Coupon> content;
}
