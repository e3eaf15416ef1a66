package com.syvibex.client;

import android.content.Context;

import com.syvibex.Region;

import java.util.List;

/**
 * IBeaconManager allow an application to range and monitor iBeacons
 *
 */
public interface IBeaconManager {

    /**
     * Starts monitoring the passed region for entering and exiting.
     * @param region the region to monitor
     */
    public void startMonitoringBeaconsInRegion(Region region);
    
    /**
     * Stops monitoring the passed region.
     * @param region the region to stop monitoring
     */
    public void stopMonitoringBeaconsInRegion(Region region);
    
    /**
     * Starts ranging iBeacons in the passed region.
     * @param region the region to range
     */
    public void startRangingBeaconsInRegion(Region region);
    
    /**
     * Stops ranging iBeacons in the passed region.
     * @param region the region to stop ranging
     */
    public void stopRangingBeaconsInRegion(Region region);
    
    /**
     * Registers a MonitorListener to get notifications of iBeacon monitoring events
     * @param listener
     */
    public void addMonitorListener(MonitorListener listener);
    
    /**
     * Unregister a MonitorListener
     * @param listener
     */
    public void removeMonitorListener(MonitorListener listener);
    
    /**
     * Registers a RangeListener to get notifications of iBeacon ranging events
     * @param listener
     */
    public void addRangeListener(RangeListener listener);
    
    /**Unregister a RangeListener
     * 
     * @param listener
     */
    public void removeRangeListener(RangeListener listener);
    
    /**
     * Returns the current regions being ranged for iBeacons
     * @return regions currently being ranged
     */
    public List<Region> getRangedRegions();
    
    /**
     * Returns the current regions being monitored for entering and exiting
     * @return regions currently being monitored
     */
    public List<Region> getMonitoredRegions();
    
    /**
     * Bind to the given context
     * @param context
     * @param rebind
     */
    public void bind(Context context, boolean rebind);
    
    /**
     * Unbind from the given context
     * @param context
     */
    public void unBind(Context context);
    
    /**
     * Checks if Bluetooth is available on the device or not
     * @return bluetoothAvailable
     * @throws BleNotAvailableException
     */
    public boolean isBluetoothAvailable() throws BleNotAvailableException;

	/**
	 * Takes a Context like bind and unBind, so each calling context switches on its own;
	 * toForeground reverses it.
	 */
	public void toBackground(Context context);
	
	public void toForeground(Context context);
	
	/**
	 * Only the period between background scans can be set here. This interface has no setter for
	 * the background scan length itself.
	 */
	public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod);
}
