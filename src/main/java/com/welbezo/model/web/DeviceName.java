/*
 * Holds a named device entry with id, description and state; Account lists these.
 */
package com.welbezo.model.web;

/**
 * @hide
 */
public class DeviceName {
    public int id;
    public String name;
    public String description;
    public String state;
}
