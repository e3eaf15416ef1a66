/*
 * Gives clients a manager from IBeaconManagerImpl.getInstance and unpacks iBeacons and regions
 * from received intents. Constants name the service package, the error messages and the intent
 * extra keys. The two readers pull the parcelables stored under EXTRA_IBEACONS and EXTRA_REGION.
 */
package com.syvibex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.impl.IBeaconManagerImpl;

import java.util.List;

public abstract class IBeaconApplication {
    public static final String IBEACON_SERVICE_NOT_AVAILABLE = "WelbeZo service application is not installed on this device.";
    public static final String BLE_NOT_AVAILABLE_MESSAGE = "Bluetooth LE not supported by this device";
    public static final String IBEACON_SERVICE_PACKAGE_NAME = "com.syvibex.service";
    public static final String EXTRA_IBEACONS = "extra_ibeacons";
    public static final String EXTRA_REGION = "extra_region";
    public static final String EXTRA_REGION_STATE = "extra_region_state";
    public static final int EXTRA_ON_ENTER = 2;
    public static final int EXTRA_ON_EXIT = 3;
    public static final int EXTRA_ON_STATE_DETERMINED = 4;
    public static final String EXTRA_ACTION = "extra_action";
    
    public static IBeaconManager getIBeaconManager(Context context){
        return IBeaconManagerImpl.getInstance(context);
    }
    
    public static List<IBeacon> getIBeacons(Intent intent){
        Bundle bundle = intent.getExtras();
        // The bundle's class loader must be the one that loaded IBeacon, or the parcelled objects
        // cannot be rebuilt; the intent must carry extras.
        bundle.setClassLoader(IBeacon.class.getClassLoader());
        // Returns null when no list is stored under the key.
        List<IBeacon> iBeacons = bundle.getParcelableArrayList(EXTRA_IBEACONS);
        return iBeacons;
    }
    
    public static Region getRegion(Intent intent){
    	Bundle bundle = intent.getExtras();
        // Same class loader step for Region; yields null if EXTRA_REGION is absent.
        bundle.setClassLoader(Region.class.getClassLoader());
        Region r = bundle.getParcelable(EXTRA_REGION);
        return r;
    }
}
