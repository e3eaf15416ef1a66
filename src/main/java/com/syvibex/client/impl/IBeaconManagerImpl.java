/*
 * Connects an app to a beacon-scanning service over Android Messenger IPC and passes the service's
 * ranging and monitoring callbacks on to registered listeners. bind either binds to the
 * IBeaconService of a stored scanner package that is installed, or enables, starts and binds the
 * app's own IBeaconService. On connection the manager sends a register message and schedules a
 * heartbeat that rebinds when the last request's timestamp has not been echoed back. Starting and
 * stopping regions sends nothing to the service: it inserts or deletes rows in the scanner's
 * regions content provider, keyed by this app's package name. Replies arrive on IncomingHandler,
 * which fans them out to the listener lists.
 */
package com.syvibex.client.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.welbezo.logging.OnyxLogger;
import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.client.BleNotAvailableException;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.client.RangeListener;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class IBeaconManagerImpl implements IBeaconManager {
	
	private Logger mLogSDKFlow;
	private Logger mLogScannerClient;

	// The heartbeat binds from its scheduler thread, and a listener may add or remove listeners in its
	// callback, so these lists are copied on write.
	private List<Context> mClients = new CopyOnWriteArrayList<Context>();
	/**
	 * Sent to the service in the register, unregister and set-period bundles.
	 * setBackgroundBetweenScanPeriod updates it.
	 */
	private long mBackgroundBetweenScanPeriod = ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD;
	private List<RangeListener> mRangeListeners = new CopyOnWriteArrayList<RangeListener>();
	private List<MonitorListener> mMonitorListeners = new CopyOnWriteArrayList<MonitorListener>();
	private Context mContext;
	/**
	 * Created by the first getInstance call and returned by every later one. The context passed to
	 * later calls is not used.
	 */
	private static IBeaconManagerImpl sInstance;
	/**
	 * Runs only the heartbeat task, so heartbeat runs never overlap each other.
	 */
	private ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> heartBeatTask;
	/**
	 * -1 means no request has been sent since the last connection, and the heartbeat then sends
	 * without checking. The response is written by IncomingHandler on its looper thread and read
	 * on the scheduler thread, so both fields are volatile.
	 */
	private volatile long heartBeatTimestampRequest = -1L;
	private volatile long heartBeatTimestampResponse;
	/**
	 * Each run first checks the previous request, then sends a new one. Example: a request stamped
	 * 1000 is sent and the service echoes 1000, so the next run sees 1000 == 1000 and sends a new
	 * stamp. If no echo came back, the response still holds an older value, the run rebinds and
	 * sends nothing, and the new connection resets the request to -1 and replaces this task.
	 */
	private Runnable heartBeat = new Runnable() {

		@Override
		public void run() {
			boolean sendHeartBeat = true;
			mLogScannerClient.info("Run heart beat. Heartbeat request = "+heartBeatTimestampRequest+" -- Heartbeat response "+heartBeatTimestampResponse);
			if (-1 == heartBeatTimestampRequest) {
				sendHeartBeat = true;
			} else {
				if (heartBeatTimestampRequest == heartBeatTimestampResponse) {
					sendHeartBeat = true;
					mLogScannerClient.info("Heart beat successful. Scanner alive.");
				} else {
					mLogScannerClient.error("Heart beat unsuccessful. Scanner dead. Rebind.");
					sendHeartBeat = false;
					// Cleared so that the new connection is taken and the start message resent.
					mService = null;
					// rebind=true forces bindService even though the application context is
					// already in mClients.
					bind(mContext, true);
				}
			}

			// With no connection nothing is sent, and the request keeps its old value for the next
			// comparison.
			if (sendHeartBeat && mService != null) {

				Date date = new Date();
				// The send time doubles as the request id that the service echoes back in
				// extra_heart_beat_timestamp.
				heartBeatTimestampRequest = date.getTime();
				Bundle b = new Bundle();
				mLogScannerClient.info("Heart beat request sent. Timestamp "+heartBeatTimestampRequest);
				b.putString("app_package_name_extra", getContext()
						.getPackageName());
				b.putLong("extra_heart_beat_timestamp",
						heartBeatTimestampRequest);

				// 7: heart beat request
				Message msg = Message.obtain(null, ServiceUtils.MSG_HEART_BEAT_REQUEST,
						b);
				msg.replyTo = mMessenger;
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Set as replyTo on every outgoing message, so all of the service's replies reach
	 * IncomingHandler.
	 */
	private final Messenger mMessenger;

	/**
	 * Volatile because the connection callbacks, the heartbeat thread and the public methods all
	 * write or read it.
	 */
	private volatile Messenger mService = null;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The scanner's process died: the system's reconnection is then taken as a new one.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Binding several contexts can deliver more than one connection. Only the first
			// connection after mService was cleared sends the start message and starts the
			// heartbeat anew, in place of the one before.
			if (mService == null) {
				mService = new Messenger(service);
				try {
					mLogSDKFlow.info("Client connected to scanner service");
					Bundle b = constructClientCommonBundleWithBackgroundParams();
					// 1: start scanning
					Message msg = Message.obtain(null,
							ServiceUtils.MSG_REGISTER_CLIENT, b);
					msg.replyTo = mMessenger;
					mService.send(msg);
					mLogSDKFlow.info("Start heart beat");
					// cancel(false) lets a run already in progress finish instead of interrupting
					// it.
					if (heartBeatTask != null) {
						heartBeatTask.cancel(false);
					}
					// Reset so that the new task's first run sends at once rather than comparing
					// against a response from the old connection.
					heartBeatTimestampRequest = -1L;
					// First run after 10 seconds, then one every 30 seconds.
					heartBeatTask = scheduler.scheduleAtFixedRate(heartBeat, 10, 30,
							TimeUnit.SECONDS);
				} catch (RemoteException e) {
					// Cleared so that the next onServiceConnected tries the registration again.
					mService = null;
				}
			}
		}
	};

	private IBeaconManagerImpl(Context context) {
		// Only the application context is kept. Package names, provider queries and heartbeat
		// rebinds use it, while the contexts callers bind are tracked in mClients.
		mContext = context.getApplicationContext();
		// The handler holds this manager only through a weak reference. Handler() takes the looper
		// of the thread that first calls getInstance.
		mMessenger = new Messenger(new IncomingHandler(this));
		mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", context);
		mLogSDKFlow.info("Client for scanner initialized");
		mLogScannerClient = OnyxLogger.getLogger("ClientScanner", context);
	}

	public static IBeaconManagerImpl getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new IBeaconManagerImpl(context);
		}
		return sInstance;
	}

	/**
	 * Throws when the API level is below 18 or the BLE feature is missing. Otherwise it returns
	 * the adapter's enabled state, so false means BLE is supported but switched off.
	 */
	@Override
	public boolean isBluetoothAvailable() throws BleNotAvailableException {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			throw new BleNotAvailableException(
					"Bluetooth LE not supported by this device");
		} else if (!getContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			throw new BleNotAvailableException(
					"Bluetooth LE not supported by this device");
		}

		final BluetoothManager bm = (BluetoothManager) getContext()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bm.getAdapter();
		return adapter.isEnabled();
	}

	/**
	 * Does nothing for a context already recorded unless rebind is true. Otherwise it records the
	 * context once and picks a target. If the stored scanner package is non-empty and installed,
	 * it binds to IBeaconService in that package. Else it sets up and binds its own service.
	 * Example: a stored name of "" leaves packageFound false, so the own service is used.
	 */
	@Override
	public void bind(Context context, boolean rebind) {
		Intent intent;
		if (mClients.contains(context) && !rebind) {
			mLogScannerClient.info("Client is already bound. No binding needed.");
		} else {
			mLogScannerClient.info("Client not bound. Or rebind = "+rebind+" binding to context: " + context);
			if (!mClients.contains(context)) {
				mClients.add(context);
			}
			boolean packageFound = false;

			String appPackageName = ServiceUtils.loadPackageName();
			mLogScannerClient.info("Check scanner found in application "+appPackageName);
			// An empty stored name skips the installed-package check.
			if (!appPackageName.equals("")) {
				if (ServiceUtils.isPackageExisted(appPackageName, getContext())) {
					packageFound = true;
				} else {
					packageFound = false;
				}
			}
			mLogScannerClient.info("The scanner found is in the following state: running "+packageFound);
			if (packageFound) {
				mLogScannerClient.info("Binding to the existing scanner");
				intent = new Intent();
				intent.setClassName(appPackageName,
						"com.syvibex.service.IBeaconService");
				// BIND_AUTO_CREATE creates the service if needed. The connection is then reported
				// to mServiceConnection.
				context.bindService(intent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				mLogScannerClient.info("Setup own scanner and bind to it.");
				// The service component is set to enabled before it is started. DONT_KILL_APP
				// keeps this change from stopping the app's process.
				context.getApplicationContext()
						.getPackageManager()
						.setComponentEnabledSetting(
								new ComponentName(context,
										IBeaconService.class),
								PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
								PackageManager.DONT_KILL_APP);
				ServiceUtils.storePackageName(getContext().getPackageName());
				intent = new Intent(context, IBeaconService.class);
				// The service is started as well as bound, so it keeps running after every client
				// unbinds, until it is stopped.
				context.startService(intent);
				context.bindService(new Intent(context, IBeaconService.class),
						mServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Without a connection this does nothing. Any failure while sending clears the connection and
	 * binds the context again.
	 */
	@Override
	public void toForeground(Context context) {
		mLogScannerClient.trace("Client "+context.getPackageName()+" moved to foreground.");
		if (mService != null) {
			Message msg = null;
			Bundle b = constructClientCommonBundle(context);

			// 6: move to foreground
			msg = Message.obtain(null, ServiceUtils.MSG_TO_FOREGROUND, b);

			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				rebind(context);
			} catch (Exception e) {
				e.printStackTrace();
				rebind(context);
			}
		}
	}

	/**
	 * Removing the context first makes bind treat it as new, so bind(context, false) really binds.
	 * The cleared mService lets the next connection register again and restart the heartbeat.
	 */
	private void rebind(Context context) {
		mService = null;
		mClients.remove(context);
		bind(context, false);
	}

	/**
	 * Same path as toForeground, but it sends the background message.
	 */
	@Override
	public void toBackground(Context context) {
		mLogScannerClient.trace("Client "+context.getPackageName()+" moved to background.");
		if (mService != null) {
			Message msg = null;
			Bundle b = constructClientCommonBundle(context);
			// 5: move to background
			msg = Message.obtain(null, ServiceUtils.MSG_TO_BACKGROUND, b);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				rebind(context);
			} catch (Exception e) {
				e.printStackTrace();
				rebind(context);
			}
		}
	}

	/**
	 * Acts only on contexts recorded by bind. It sends the unregister message, carrying the
	 * background period, before unbinding. The connection reference is cleared only when the last
	 * context leaves, so the next connection registers anew.
	 */
	@Override
	public void unBind(Context context) {
		if (mClients.contains(context)) {

			LogUtils.LOG("Unbinding client: " + context + ".");
			if (mService != null) {
				Message msg = null;
				Bundle b = constructClientCommonBundleWithBackgroundParams();
				// 2: stop scanning
				msg = Message
						.obtain(null, ServiceUtils.MSG_UNREGISTER_CLIENT, b);
				msg.replyTo = mMessenger;
				try {
					mService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(mServiceConnection);
			mClients.remove(context);
			if (mClients.size() == 0) {
				mService = null;
			}
		} else {
			LogUtils.LOG("Client not bound. Nothing to unbind.");
		}
	}

	/**
	 * A null region is ignored. Only a provider row in ranging mode is written; no message goes to
	 * the service.
	 */
	@Override
	public void startRangingBeaconsInRegion(Region region) {
		// Insert into DB, mode 2 = ranging
		if (region != null)
			insert(IBeaconContract.Regions.MODE_RANGE, region);

	}

	/**
	 * The delete filters by package name and unique id but not by mode. It removes every row of
	 * this app with that id, whether ranging or monitoring.
	 */
	@Override
	public void stopRangingBeaconsInRegion(Region region) {
		// Region is deleted through the content provider
		if (region != null)
			delete(region);
	}

	@Override
	public void startMonitoringBeaconsInRegion(Region region) {
		// Insert into DB, mode 1 = monitoring
		if (region != null)
			insert(IBeaconContract.Regions.MODE_MONITOR, region);
	}

	/**
	 * The period is stored before sending, so later register and unregister bundles carry it even
	 * when no connection exists now.
	 */
	@Override
	public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {

		this.mBackgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
		if (mService != null) {
			Bundle b = constructClientCommonBundleWithBackgroundParams();

			// 4: set scan mode
			Message msg = Message.obtain(null, ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD, b);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the same mode-blind delete as stopRangingBeaconsInRegion.
	 */
	@Override
	public void stopMonitoringBeaconsInRegion(Region region) {
		// Region is deleted through the content provider
		if (region != null)
			delete(region);
	}

	/**
	 * Duplicates and null are ignored.
	 */
	@Override
	public void addRangeListener(RangeListener listener) {

		if (listener != null && !getRangeListeners().contains(listener)) {
			getRangeListeners().add(listener);
		}
	}

	@Override
	public void removeRangeListener(RangeListener listener) {
		getRangeListeners().remove(listener);
	}

	/**
	 * Not deduplicated: a listener added twice gets each callback twice, and one remove takes out
	 * only one occurrence.
	 */
	@Override
	public void addMonitorListener(MonitorListener listener) {
		if (listener != null) {
			getMonitorListeners().add(listener);
		}
	}

	@Override
	public void removeMonitorListener(MonitorListener listener) {
		getMonitorListeners().remove(listener);
	}

	/**
	 * Returns the live list, so changes through it affect delivery straight away.
	 */
	public List<RangeListener> getRangeListeners() {
		return mRangeListeners;
	}

	public List<MonitorListener> getMonitorListeners() {
		return mMonitorListeners;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns this app's rows in monitoring mode. The list is empty when the query yields no
	 * cursor or no rows.
	 */
	@Override
	public List<Region> getMonitoredRegions() {
		Cursor regionsCursor = getRegions(IBeaconContract.Regions.MODE_MONITOR);
		return getRegionsFromCursor(regionsCursor);
	}

	@Override
	public List<Region> getRangedRegions() {
		Cursor regionsCursor = getRegions(IBeaconContract.Regions.MODE_RANGE);
		return getRegionsFromCursor(regionsCursor);
	}

	/**
	 * Keeps only a weak reference to the manager, so this handler does not keep the manager
	 * reachable.
	 */
	static class IncomingHandler extends Handler {

		private final WeakReference<IBeaconManagerImpl> mIBeaconManager;
		private Logger mLogScannerClient;

		public IncomingHandler(IBeaconManagerImpl manager) {
			mIBeaconManager = new WeakReference<IBeaconManagerImpl>(manager);
			mLogScannerClient = OnyxLogger.getLogger("ClientScanner", mIBeaconManager.get().getContext());
		}

		/**
		 * Reads the region from every message before dispatching on msg.what. Listener callbacks
		 * run on this handler's looper thread. The heartbeat case and unknown codes fall through
		 * to Handler.handleMessage.
		 */
		@Override
		public void handleMessage(Message msg) {
			IBeaconManagerImpl iBeaconManagerClient = mIBeaconManager.get();
			try {
				Bundle data = msg.getData();
				// The class loader must be set before a Parcelable Region can be read from the
				// bundle.
				data.setClassLoader(Region.class.getClassLoader());
				Region region = data
						.getParcelable("extra_region");
				switch (msg.what) {
				case ServiceUtils.MSG_ON_RANGE_BEACONS: // beacons ranged
					// Switched again so that the IBeacon list can be unparcelled.
					data.setClassLoader(IBeacon.class.getClassLoader());
					ArrayList<IBeacon> iBeacons = data
							.getParcelableArrayList("extra_ibeacons");
					// Send notification to all clients registered at the
					// moment
					for (RangeListener listener : iBeaconManagerClient
							.getRangeListeners()) {
						listener.onBeaconsRangedInRegion(iBeacons, region);
					}
					return;
				case ServiceUtils.MSG_ON_STATE_DETERMINED: // region state determined
					// Send notification to all clients registered at the moment
					int regionState = data.getInt(
							"extra_region_state",
							MonitorListener.INSIDE);
					for (MonitorListener listener : iBeaconManagerClient
							.getMonitorListeners()) {
						listener.onDetermineStateForRegion(regionState, region);
					}
					return;
				case ServiceUtils.MSG_ON_ENTER: // region entered
					for (MonitorListener listener : iBeaconManagerClient
							.getMonitorListeners()) {
						listener.onEnterRegion(region);
					}
					return;
				// The stored echo is compared with the request on the next heartbeat run.
				case ServiceUtils.MSG_HEART_BEAT_RESPONSE: // heart beat response
					long heartBeatTimestampResponse = msg.getData().getLong(
							"extra_heart_beat_timestamp");
					mLogScannerClient.info("Heart beat response received. Heart beat timestamp "+heartBeatTimestampResponse);
					iBeaconManagerClient
							.setHeartBeatTimestampResponse(heartBeatTimestampResponse);
					break;

				case ServiceUtils.MSG_ON_EXIT: // region exited
					for (MonitorListener listener : iBeaconManagerClient
							.getMonitorListeners()) {
						listener.onExitRegion(region);
					}
					return;
				}
				super.handleMessage(msg);

			} catch (ConcurrentModificationException e) {
				mLogScannerClient.error("Concurrent modification exception",e);
			}
		}
	}

	/**
	 * Every message carries app_package_name_extra, taken from the stored application context, to
	 * identify this client to the service.
	 */
	private Bundle constructClientCommonBundle(Context context) {
		Bundle b = new Bundle();
		b.putString("app_package_name_extra", getContext()
				.getPackageName());
		return b;
	}

	/**
	 * Adds the current background between-scan period to the common package-name bundle.
	 */
	private Bundle constructClientCommonBundleWithBackgroundParams() {
		Bundle b = new Bundle();
		b.putString("app_package_name_extra", getContext()
				.getPackageName());
		b.putLong("extra_background_between_scan_period",
				mBackgroundBetweenScanPeriod);
		return b;
	}

	public void setHeartBeatTimestampResponse(long heartBeatTimestamp) {
		this.heartBeatTimestampResponse = heartBeatTimestamp;
	}

	private Cursor getRegions(int requestMode) {
		Uri BASE_CONTENT_URI = Uri.parse("content://"
				+ ServiceUtils.getScannerPackageName(getContext()).concat(
						".provider"));
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath("regions").build();
		String selection = IBeaconContract.Regions.COLUMN_PACKAGE_NAME
				+ " = ? AND " + IBeaconContract.Regions.COLUMN_MODE + " = ?";
		String[] selectionArgs = new String[] { getContext().getPackageName(),
				String.valueOf(requestMode) };
		Cursor cursor = getContext().getContentResolver().query(CONTENT_URI,
				null, selection, selectionArgs, null);
		return cursor;
	}

	/**
	 * The row is built by the contract from this app's package name, the mode and the region.
	 */
	private void insert(int requestMode, Region region) {
		Uri BASE_CONTENT_URI = Uri.parse("content://"
				+ ServiceUtils.getScannerPackageName(getContext()).concat(
						".provider"));
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath("regions").build();
		ContentValues contentValues = IBeaconContract.Regions.toContentValues(
				getContext().getPackageName(), requestMode, region);
		getContext().getContentResolver().insert(CONTENT_URI, contentValues);
	}

	private void delete(Region region) {
		Uri BASE_CONTENT_URI = Uri.parse("content://"
				+ ServiceUtils.getScannerPackageName(getContext()).concat(
						".provider"));
		Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath("regions").build();
		String selection = IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_UNIQUE_ID + " = ?";
		String[] selectionArgs = new String[] {getContext().getPackageName(), region.getUniqueId()};
		getContext().getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * The cursor is closed on both branches. A null cursor gives an empty list, and each row
	 * becomes one Region through the contract.
	 */
	private ArrayList<Region> getRegionsFromCursor(Cursor regionsCursor) {
		ArrayList<Region> rawRegions = new ArrayList<Region>();
		if (regionsCursor != null) {
			if (!regionsCursor.moveToFirst()) {
				regionsCursor.close();
			} else {
				do {
					Region region = IBeaconContract.Regions.from(regionsCursor);
					rawRegions.add(region);
				} while (regionsCursor.moveToNext());
				regionsCursor.close();
			}
		}
		return rawRegions;
	}

}
