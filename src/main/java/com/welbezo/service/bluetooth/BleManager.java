/*
 * Links the SDK's SyviBex service to the Bluetooth adapter through a single shared instance.
 * registerBluetoothReceiver routes the adapter's state broadcasts to
 * SyviBex.onBluetoothStateChanged until unregisterBluetoothReceiver is called. makeBeaconBuzz
 * drives a chain of GATT callbacks: connect, service discovery, one write, disconnect and close.
 * Both paths fetch the adapter afresh through getAdapter, so nothing about the adapter is held
 * while Bluetooth is turned on or off.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welbezo.logging.OnyxLogger;
import com.welbezo.service.SyviBex;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.IBeacon;

import org.apache.log4j.Logger;

/**
 * The SDK's side of the device's Bluetooth: it tells SyviBex when the adapter is turned on or off,
 * and makes a beacon buzz by writing a pattern to it over GATT.
 */
public class BleManager {

	/**
	 * The pattern of a buzz when the caller gives none: one short buzz.
	 */
	public static final byte[] DEFAULT_BUZZ_PATTERN = {0x01};

	/**
	 * Created on the first getInstance call and kept for the life of the process; the SyviBex
	 * passed in that call is the one used from then on.
	 */
	private static BleManager sInstance;

	private final SyviBex mSyviBex;
	private final Logger mLogSDKFlow;
	/**
	 * Makes a second register call do nothing, and keeps unregisterReceiver from being called for
	 * a receiver that is not registered, which throws IllegalArgumentException.
	 */
	private boolean mReceiverRegistered = false;

	/**
	 * Forwards the adapter's new state (BluetoothAdapter.STATE_ON, STATE_OFF, ...) to SyviBex.
	 */
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives BluetoothAdapter.ERROR, which is forwarded like any other
			// state.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			mLogSDKFlow.info("Bluetooth state changed to " + state);
			mSyviBex.onBluetoothStateChanged(state);
		}
	};

	private BleManager(SyviBex syviBex) {
		mSyviBex = syviBex;
		mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", syviBex);
	}

	/**
	 * The web service is not used by this class; the first caller's service is kept.
	 */
	public static BleManager getInstance(SyviBex syviBex, WelbeZoWebService welbeZoWebService) {
		// Once an instance exists, the arguments of later calls are ignored.
		if (sInstance == null) {
			sInstance = new BleManager(syviBex);
		}
		return sInstance;
	}

	public void registerBluetoothReceiver() {
		if (!mReceiverRegistered) {
			mSyviBex.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			mReceiverRegistered = true;
		}
	}

	public void unregisterBluetoothReceiver() {
		if (mReceiverRegistered) {
			mSyviBex.unregisterReceiver(mBluetoothReceiver);
			mReceiverRegistered = false;
		}
	}

	public boolean isBluetoothTurnedOn() {
		BluetoothAdapter adapter = getAdapter();
		// Also false when the device has no Bluetooth adapter at all.
		return adapter != null && adapter.isEnabled();
	}

	public void makeBeaconBuzz(IBeacon beacon) {
		makeBeaconBuzz(beacon, DEFAULT_BUZZ_PATTERN);
	}

	/**
	 * Connects to the beacon, finds the first characteristic that takes writes and writes the
	 * pattern to it, then disconnects.
	 */
	public void makeBeaconBuzz(IBeacon beacon, final byte[] pattern) {
		BluetoothAdapter adapter = getAdapter();
		// checkBluetoothAddress accepts only the upper-case, colon-separated form, so a beacon
		// with an empty address is refused here rather than in getRemoteDevice, which throws on a
		// bad address.
		if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(beacon.getBluetoothAddress())) {
			mLogSDKFlow.error("Cannot buzz beacon " + beacon + ": Bluetooth off or no address");
			return;
		}
		BluetoothDevice device = adapter.getRemoteDevice(beacon.getBluetoothAddress());
		mLogSDKFlow.info("Buzz beacon " + beacon.getMajor() + "/" + beacon.getMinor());
		// With autoConnect false, this makes one direct connection attempt; each callback below
		// starts the next step.
		device.connectGatt(mSyviBex, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					// Services must be discovered before any characteristic can be written; the
					// result arrives in onServicesDiscovered.
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// Closing only after disconnection releases the GATT client once the whole
					// exchange is over.
					gatt.close();
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						// Only the plain write property is tested, and the first matching
						// characteristic across all services gets the pattern.
						if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
							characteristic.setValue(pattern);
							gatt.writeCharacteristic(characteristic);
							// Returning here issues only one write; disconnection then follows in
							// onCharacteristicWrite.
							return;
						}
					}
				}
				mLogSDKFlow.error("Beacon has no characteristic to buzz");
				// Without a writable characteristic the link is dropped at once, which leads to
				// close in onConnectionStateChange.
				gatt.disconnect();
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				// Runs whatever the write status was, and ends the chain.
				gatt.disconnect();
			}
		});
	}

	private BluetoothAdapter getAdapter() {
		BluetoothManager bluetoothManager = (BluetoothManager) mSyviBex.getSystemService(Context.BLUETOOTH_SERVICE);
		// getSystemService may return null, so a device without the service is treated as having
		// no adapter.
		return bluetoothManager == null ? null : bluetoothManager.getAdapter();
	}
}
