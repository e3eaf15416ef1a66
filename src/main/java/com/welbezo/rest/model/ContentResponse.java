package com.welbezo.rest.model;

import java.util.ArrayList;

/**
 *  Response object containing a collection of @{CouponsForBeacon}
 */
public class ContentResponse {

    //collection of coupons for a beacon
    public ArrayList<CouponsForBeacon> beacons;
}
