/*
 * Carries a beacon UUID record with its id, identifier, name, description and state; the second
 * constructor copies each field from an RUUID database object, while the empty one leaves
 * defaults.
 */
package com.welbezo.model.web;

import com.welbezo.db.model.RUUID;

/**
 * @hide
 */
public class BeaconUUID {
    public int id;
    public String identifier;
    public String name;
    public String description;
    public String state;

    public BeaconUUID() {}

    public BeaconUUID(RUUID ruuid) {
        this.id = ruuid.getId();
        this.identifier = ruuid.getIdentifier();
        this.name = ruuid.getName();
        this.description = ruuid.getDescription();
        this.state = ruuid.getState();
    }
}
