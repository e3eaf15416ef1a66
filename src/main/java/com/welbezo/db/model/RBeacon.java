/*
 * Stores the account's beacons in Realm. The constructor copies a WelbeZo into an RBeacon, WelbeZo
 * has a constructor that copies one back, and the accessors give Realm and callers the fields.
 */
package com.welbezo.db.model;

import com.welbezo.model.web.WelbeZo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm copy of a WelbeZo beacon from the account data. Triggers link to it, and beacons are
 * looked up by major, minor and uuid.
 */
public class RBeacon extends RealmObject {

    /**
     * There is one stored RBeacon per id; a second object with the same id cannot be added as a
     * new row.
     */
    @PrimaryKey
    private int id;
    private String uuid;
    private int major;
    private int minor;

    /**
     * Realm uses this no-argument constructor to create instances.
     */
    public RBeacon() {
    }

    /**
     * A null beacon gives an RBeacon with default values. The uuid is stored lower case, as the
     * beacon queries give it.
     */
    public RBeacon(WelbeZo welbeZo) {
        if (welbeZo != null) {
            this.id = welbeZo.getId();
            this.uuid = welbeZo.uuid != null ? welbeZo.uuid.toLowerCase() : null;
            this.major = welbeZo.major;
            this.minor = welbeZo.minor;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Unlike the constructor, this stores the uuid as given, so callers must keep it lower case
     * for lookups to match.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }
}
