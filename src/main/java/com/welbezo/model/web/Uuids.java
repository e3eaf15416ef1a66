/*
 * Wraps a list of BeaconUUID entries under the uuids field.
 */
package com.welbezo.model.web;

import java.util.List;

/**
 * @hide
 */
public class Uuids {
    public List<BeaconUUID> uuids;
}
