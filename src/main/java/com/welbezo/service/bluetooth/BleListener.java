package com.welbezo.service.bluetooth;

import com.welbezo.service.IBeaconInfo;
import com.syvibex.IBeacon;

/**
 * This interface is used to return the result of a beacon characteristics
 * read operation.
 * 
 */
public interface BleListener {
	
	/**
	 * Callback method that is invoked when the read operation has
	 * finished. 
	 * 
	 * @param beacon The beacon whose characteristics were read
	 * @param beaconInfo An object containing information about the beacon
	 */
	public void onCharacteristicsReadFinished(IBeacon beacon, IBeaconInfo beaconInfo);
	
}
