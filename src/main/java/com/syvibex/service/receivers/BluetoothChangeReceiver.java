/*
 * Watches Bluetooth adapter state broadcasts and starts IBeaconService when the adapter turns on.
 * It then disables its own manifest component so later broadcasts no longer wake it. Other code
 * can re-enable it with setEnabledBluetoothReceiver and check it with
 * isBluetoothConnectivityEnabled. isBluetoothEnabled reports whether Bluetooth LE is both
 * supported and currently switched on.
 */
package com.syvibex.service.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;

/**
 * The BroadcastReceiver listens to state changes of a bluetooth adapter and
 * handles them accordingly. If Bluetooth is enabled, the service is started
 * if it is not running and the broadcast receiver disabled again
 * 
 */
public class BluetoothChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// If the extra is missing, the default of STATE_ON makes the broadcast count as Bluetooth
		// being on, so the service is started.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON);

		LogUtils.LOG("Bluetooth state changed receiver called " + state);

		// Only STATE_ON is handled, and every other state falls through with no action. This
		// leaves the receiver enabled while Bluetooth is off or turning on.
		switch (state) {
		case BluetoothAdapter.STATE_ON:
			if (!IBeaconService.isServiceRunning()) {
				Intent serviceIntent = new Intent(context, IBeaconService.class);
				context.startService(serviceIntent);
			}
			// Disable the bluetooth receiver as bluetooth has now been enabled
			// and the service will be started
			setEnabledBluetoothReceiver(context, false/* disabled */);
			// The receiver is disabled even when the service was already running, because the work
			// it exists for is then done.
			break;
		}
	}

	/**
	 * A helper method to enable and disable the bluetooth connectivity
	 * receiver based on the bluetooth connectivity in the device
	 * 
	 * @param enabled
	 *            <code>true</code> to enable, <code>false</code> to disable
	 */
	public static void setEnabledBluetoothReceiver(Context context,
			boolean enabled) {
		// Only the explicit ENABLED and DISABLED states are written, never the manifest default.
		int componentState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName componentName = new ComponentName(context,
				BluetoothChangeReceiver.class);
		// DONT_KILL_APP keeps the app process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(componentName,
				componentState, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Check if the bluetooth connectivity receiver is enabled
	 * 
	 * @return If the receiver component is enabled return
	 *         <code>true</code>, else false
	 */
	public static boolean isBluetoothConnectivityEnabled(Context context) {
		ComponentName componentName = new ComponentName(context,
				BluetoothChangeReceiver.class);
		int componentState = context.getPackageManager()
				.getComponentEnabledSetting(componentName);
		// A component left in COMPONENT_ENABLED_STATE_DEFAULT returns false here, even if the
		// manifest declares it enabled.
		return componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	/**
	 * Method to check, if bluetooth is enabled and if bluetooth is supported by
	 * the device
	 * 
	 * @param context
	 *            The application context
	 * @return <code>true</code>, if BTLE is enabled, <code>false</code>
	 *         otherwise.
	 */
	public static boolean isBluetoothEnabled(Context context) {

		// BluetoothManager and the LE feature flag need API 18 (JELLY_BEAN_MR2), so older devices
		// always return false.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}

		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		// The checks run in order of cost, and only this last one reflects whether the user has
		// switched Bluetooth on.
		if (mBluetoothAdapter.isEnabled()) {
			return true;
		}

		return false;
	}
}
