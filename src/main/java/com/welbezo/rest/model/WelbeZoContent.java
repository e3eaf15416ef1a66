package com.welbezo.rest.model;

import com.welbezo.model.Tag;
import com.welbezo.model.web.GeoLocation;

import java.util.ArrayList;

/**
 * Beacon data as returned by the CMS.
 */
public class WelbeZoContent {
    //id
    public int id;
    // major number
    public int major;
    //minor number
    public int minor;
    //uuid of the beacon
    public String uuid;
    //name of the beacon
    public String name;
    //revision
    public int rev;

    //list of the tags
    public ArrayList<Tag> tagsObj;

    //latitude
    public float lat;

    //longitude
    public float lng;
    //location of the beacon
    public GeoLocation location;
    //status
    public String status;
    //state
    public String state;
    //range
    public int range;
    //delay
    public int delay;
    //distance
    public double distance;
    //rssi
    public int rssi;
    //proximity distance
    public int proximity;
    public int realtime;
    public int getInfo;

    /**
     * -1 marks an instance with no dbid assigned yet.
     */
    public long dbid=-1;
}
