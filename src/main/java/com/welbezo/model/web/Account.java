/*
 * Groups an account's lists of device names, UUIDs, tags, beacons and locations, each filled by
 * Gson from the JSON key named in its @SerializedName annotation.
 */
package com.welbezo.model.web;

import com.google.gson.annotations.SerializedName;
import com.welbezo.model.Tag;

import java.util.ArrayList;

/**
 * @hide
 */
public class Account {

    @SerializedName("device_names")
    public ArrayList<DeviceName> device_names;

    @SerializedName("uuids")
    public ArrayList<BeaconUUID> uuids;

    @SerializedName("tags")
    public ArrayList<Tag> tags;

    @SerializedName("beacons")
    public ArrayList<WelbeZo> beacons;

    @SerializedName("locations")
    public ArrayList<Location> locations;


}
