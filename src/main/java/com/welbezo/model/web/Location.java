/*
 * Holds a site's id, name, postal address parts, timezone, float coordinates and floor; Account
 * lists these.
 */
package com.welbezo.model.web;

/**
 * @hide
 */
public class Location {
    public int id;
    public String name;
    public String street;
    public String street_number;
    public String city;
    public String state;
    public String country;
    public String zip;
    public String timezone;
    public float lat;
    public float lng;
    public String floor;
}
