/*
 * Checked exception with a message; IBeaconManager.isBluetoothAvailable declares it, so callers
 * must handle it.
 */
package com.syvibex.client;

public class BleNotAvailableException extends Exception {
    private static final long serialVersionUID = 2242747823097637729L;
    
    public BleNotAvailableException(String detailMessage){
        super(detailMessage);
    }
}
