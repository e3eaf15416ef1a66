/*
 * Holds device state, here only whether Bluetooth is on.
 */
package com.welbezo.model.web;

public class DeviceState {
    public boolean bluetooth;
}
