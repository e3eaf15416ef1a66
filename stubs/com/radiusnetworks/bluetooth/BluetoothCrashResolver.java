/*
 * Stand-in for Radius Networks' BluetoothCrashResolver, which no registry serves: on real devices
 * it watches LE scans for a Bluetooth stack crash and restarts the adapter. That is the device's
 * concern, so this plain stand-in takes the calls IBeaconService makes and does nothing.
 */
package com.radiusnetworks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothCrashResolver {
    public BluetoothCrashResolver(Context context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback scanCallback) {
    }
}
