/*
 * Stores in Realm the proximity UUIDs from the account data. The constructor copies them field by
 * field from BeaconUUID, and the accessors read them back.
 */
package com.welbezo.db.model;

import com.welbezo.model.web.BeaconUUID;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm copy of a BeaconUUID: a proximity UUID the scanner ranges for.
 */
public class RUUID extends RealmObject {

    /**
     * The key is the server's id, so there is one row per UUID entry.
     */
    @PrimaryKey
    private int id;
    /**
     * Copied as given, with no change of letter case, unlike RBeacon's uuid.
     */
    private String identifier;
    private String name;
    private String description;
    private String state;

    /**
     * Realm creates instances through this no-argument constructor.
     */
    public RUUID() {
    }

    /**
     * beaconUUID must not be null; its fields are read without a check.
     */
    public RUUID(BeaconUUID beaconUUID) {
        this.id = beaconUUID.id;
        this.identifier = beaconUUID.identifier;
        this.name = beaconUUID.name;
        this.description = beaconUUID.description;
        this.state = beaconUUID.state;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
