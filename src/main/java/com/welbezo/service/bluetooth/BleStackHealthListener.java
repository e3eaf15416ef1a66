package com.welbezo.service.bluetooth;

/**
 * This interface is used to define a method that will be called
 * when the ble stack health status is updated or when the bluetooth
 * state changes
 * 
 *
 */
public interface BleStackHealthListener {

	/**
	 * This method will be called when the state of the bluetooth
	 * device changes
	 * 
	 * @param state Indicates the current state of the Bluetooth device
	 */
	public void onBluetoothStateChanged(int state);
	
	/**
	 * This method will be called every time an event takes place that
	 * can indicate whether the ble stack is in a healthy state or not.
	 * 
	 * @param eventId One of the BLE_EVENT_* constants given in the BleStackHealth class
	 */
	public void onBleStackEvent(int eventId);
}
