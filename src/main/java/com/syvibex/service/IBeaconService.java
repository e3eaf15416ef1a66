/*
 * Runs a Bluetooth LE scan loop as an Android service and reports iBeacon sightings to client
 * apps. Each cycle starts a scan, polls about once a second until scanStopTime, then stops and
 * matches the collected beacons against monitor-mode and range-mode regions read from a content
 * provider. Enter, exit, state and range results go to each region's package, through its
 * registered Messenger or else as a broadcast. Clients register, unregister, switch between
 * foreground and background and request heartbeats through IncomingHandler. If any client is in
 * the foreground, the next cycle uses the foreground periods; otherwise it uses the stored
 * background periods.
 */
package com.syvibex.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.welbezo.logging.OnyxLogger;
import com.syvibex.IBeacon;
import com.syvibex.IBeaconFactory;
import com.syvibex.IBeaconSettings;
import com.syvibex.Region;
import com.syvibex.client.MonitorListener;
import com.syvibex.dto.RegionDTO;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.ServiceUtils;
import com.radiusnetworks.bluetooth.BluetoothCrashResolver;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class IBeaconService extends Service {
    private static final String BEACONS_INTENT_SUFFIX = ".ibeacons";
    /**
     * Static so isServiceRunning works without a service instance; it is set in onCreate and
     * cleared in onDestroy.
     */
    private static boolean sIsServiceRunning = false;



    private Logger mLogSDKFlow;
    private Logger mLogScanner;
    /**
     * True from startScanning until stopScanning; isDoingNothing reads it so a second cycle is
     * never started while one is running.
     */
    private boolean mIsScanningGoing = false;
    /**
     * Start and end of the latest scan, in epoch milliseconds; setScanPeriods uses them to
     * recompute the pending deadlines.
     */
    private long lastScanStartTime = 0l;
    private long lastScanEndTime = 0;
    /**
     * Deadlines polled by scheduleScanStart and scheduleScanStop; setScanPeriods may move them
     * earlier but never later.
     */
    private long nextScanStartTime = 0;
    private long scanStopTime = 0;
    private BluetoothAdapter mBluetoothAdapter;
    private long mScanPeriod = ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD;
    private long mBetweenScanPeriod = ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD;
    private Messenger mMessenger;
    private int LOLLIPOP_INVALID_RSSI = 127;
    private BluetoothCrashResolver mCrashResolver;
    private Handler mRunnableHandler;
    private IBeaconService instance;
    /**
     * Keyed by client package name; each entry holds the client's reply Messenger and whether that
     * client is in the foreground.
     */
    private Map<String, AbstractMap.SimpleEntry<Messenger, Boolean>> mClients = new HashMap<>();
    private Gson gson = new Gson();

    /**
     * Returns the live map rather than a copy, so changes made by callers affect message routing
     * and the foreground check.
     */
    public Map<String, AbstractMap.SimpleEntry<Messenger, Boolean>> getClients() {
        return mClients;
    }

    public Logger getLogScanner() {
        return mLogScanner;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsServiceRunning = true;
        mRunnableHandler = new Handler();

        instance = this;
        // The Messenger wraps an IncomingHandler that holds only a weak reference to this service;
        // onBind hands its binder to clients.
        mMessenger = new Messenger(new IncomingHandler(this));

        BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mCrashResolver = new BluetoothCrashResolver(this);
        mCrashResolver.start();

        mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", this);
        mLogScanner = OnyxLogger.getLogger("Scanner", this);
        mLogSDKFlow.info("Scanner service initialized - onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cycle starts only when none is running, so repeated start commands do not stack scan
        // loops. Until a client registers, the background periods apply. START_STICKY asks the
        // system to recreate the service after it is killed.
        if (isDoingNothing()) {
            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(IBeaconService.this), IBeaconSettings.getBackgroundBetweenScanPeriod(this));
            startScanCycle();
        }
        return START_STICKY;
    }

    private void startScanCycle() {
        startScanning();
        // The stop deadline comes from the current mScanPeriod after scanning starts. For example,
        // a period of 1100 ms gives a stop check at 1000 ms and another 100 ms later.
        scanStopTime = new Date().getTime() + mScanPeriod;
        scheduleScanStop();
    }
    private List<IBeacon> mScannedBeacons = new CopyOnWriteArrayList<>(); // All Scan Result Beacons, added on the Bluetooth thread

    /**
     * Starts scanning
     */
    private void startScanning() {
        // Clearing the list at each start means each cycle reports only the beacons heard during
        // that cycle. If the adapter is off, the cycle still counts as scanning and times out
        // normally, with no results. After an exception, the adapter is fetched again for the next
        // attempt.
        try {
            if (!mIsScanningGoing) {
                mIsScanningGoing = true;
                mScannedBeacons.clear();  // Clear before scan start
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
                lastScanStartTime = new Date().getTime();
            }
        } catch (Exception e) {
            getLogScanner().error("Start scanning error.", e);
            BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Reposts itself in steps of at most one second instead of one long delay, so a scanStopTime
     * that setScanPeriods moved earlier takes effect within a second. For example, with 2500 ms
     * left it checks after 1000, 1000 and 500 ms, then finishes the cycle.
     */
    private void scheduleScanStop() {
        long millisecondsUntilStop = scanStopTime - new Date().getTime();
        if (millisecondsUntilStop > 0) {
            mRunnableHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scheduleScanStop();
                }
            }, millisecondsUntilStop > 1000 ? 1000 : millisecondsUntilStop);  // check for scan stop every second at most
        } else {
            finishScanCycle();
        }
    }

    private void stopScanning() {
        // lastScanEndTime changes only when a scan was actually running, so repeated calls leave
        // it untouched.
        try {
            if (mIsScanningGoing) {
                mIsScanningGoing = false;
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
                lastScanEndTime = new Date().getTime();
            }
        } catch (Exception e) {
            getLogScanner().error("Stop scanning error.", e);
        }
    }

    private void scheduleScanStart() {
        // Same one-second polling as scheduleScanStop, so a nextScanStartTime moved earlier is
        // picked up promptly.
        long millisecondsUntilStart = nextScanStartTime - (new Date().getTime());
        if (millisecondsUntilStart > 0) {
            mRunnableHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scheduleScanStart();
                }
            }, millisecondsUntilStart > 1000 ? 1000 : millisecondsUntilStart); // check for scan start every second at most
        } else
            startScanCycle();
    }

    private void finishScanCycle() {
        // Scanning stops before processing, so the report covers exactly this cycle's scan window.
        // Both branches schedule the next start mBetweenScanPeriod from now. They differ only in
        // the periods: the fixed foreground defaults if any client is in the foreground, otherwise
        // the stored background values.
        stopScanning();
        processIBeacons();
        if (!isInBackground()) {
            setScanPeriods(ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
            nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
            scheduleScanStart();
        } else {
            setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(IBeaconService.this), IBeaconSettings.getBackgroundBetweenScanPeriod(IBeaconService.this));
            nextScanStartTime = new Date().getTime() + mBetweenScanPeriod;
            scheduleScanStart();
        }
    }


    /**
     * Tells the BeaconService to use the current scan periods for the next scan cycle.
     *
     * @param scanPeriod        milliseconds
     * @param betweenScanPeriod milliseconds
     */

    protected void setScanPeriods(long scanPeriod, long betweenScanPeriod) {
        mScanPeriod = scanPeriod;
        mBetweenScanPeriod = betweenScanPeriod;
        long now = new Date().getTime();
        // If a scan stop or next scan start is still pending, pull it forward
        // when the new periods would end it sooner.

        if (nextScanStartTime > now) {
            // For example, if the scan ended at 10000, the pending start is 70000 and the new
            // between period is 5000, then the proposed 15000 is earlier and replaces it, and the
            // next one-second poll starts the scan. A longer period never delays a start that is
            // already scheduled.
            long proposedNextScanStartTime = lastScanEndTime + betweenScanPeriod;
            if (proposedNextScanStartTime < nextScanStartTime) {
                nextScanStartTime = proposedNextScanStartTime;
            }
        }
        if (scanStopTime > now) {
            // Same rule for a running scan: with a start at 10000, a pending stop at 40000 and a
            // new period of 1100, the stop moves to 11100.
            long proposedScanStopTime = lastScanStartTime + scanPeriod;
            if (proposedScanStopTime < scanStopTime) {
                scanStopTime = proposedScanStopTime;
            }
        }
    }


    protected void processIBeacons() {
        // Each step queries the provider again, so the monitor step sees the is-inside column that
        // the exit step just set to 0. Only ConcurrentModificationException is caught here; if it
        // is thrown by an earlier step, the later steps are skipped for this cycle.
        try {
            processExpiredMonitorRegions();
            processMonitorRegions();
            processRangeRegions();
        } catch (ConcurrentModificationException exception) {
            getLogScanner().error("Process IBeacons " + exception.getMessage());
        }
    }

    private void processRangeRegions() {
        try {
            Cursor rangingRegions = getRegions(IBeaconContract.Regions.MODE_RANGE);
            List<RegionDTO> regionDTOList = getRegionsFromCursor(rangingRegions);
            Map<RegionDTO, ArrayList<IBeacon>> matchedRegionMap = new HashMap<>();
            ArrayList<IBeacon> iBeacons;
            // Builds one list per ranging region, possibly empty, so every ranged region gets a
            // report each cycle even when no beacon matched. A beacon that matches several regions
            // appears in each of their lists.
            for (RegionDTO regionDTO : regionDTOList) {
                iBeacons = new ArrayList<>();
                for (IBeacon iBeacon : mScannedBeacons)
                    if (regionDTO.region.matchesIBeacon(iBeacon))
                        iBeacons.add(iBeacon);
                matchedRegionMap.put(regionDTO, iBeacons);
            }

            for (RegionDTO regionDTO : matchedRegionMap.keySet()) {
                iBeacons = matchedRegionMap.get(regionDTO);
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_region", regionDTO.region);
                bundle.putParcelableArrayList("extra_ibeacons", iBeacons);
                bundle.putInt("extra_action", ServiceUtils.MSG_ON_RANGE_BEACONS);
                Message msg = Message.obtain(null, ServiceUtils.MSG_ON_RANGE_BEACONS);
                msg.setData(bundle);
                AbstractMap.SimpleEntry<Messenger, Boolean> client = getClients().get(regionDTO.packageName);
                getLogScanner().debug("Client is " + client + " for package name " + regionDTO.packageName);
                // Results reach only packages present in mClients. A registered client with a null
                // Messenger gets a broadcast whose action is its package name plus the suffix, and
                // extra_action gives the message type.
                if (client != null) {
                    Messenger replyTo = client.getKey();
                    if (replyTo != null) {
                        try {
                            replyTo.send(msg);
                        } catch (DeadObjectException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent(regionDTO.packageName + BEACONS_INTENT_SUFFIX);
                        intent.putExtras(bundle);
                        sendBroadcast(intent);
                    }
                }
            }

        } catch (Exception exception) {
            getLogScanner().error("Process range region error", exception);
        }

    }

    private void processMonitorRegions() {
        Uri contentUri = ServiceUtils.getContentUri(this);
        Cursor monitoringRegions = getRegions(IBeaconContract.Regions.MODE_MONITOR);

        List<RegionDTO> regionDTOList = getRegionsFromCursor(monitoringRegions);
        List<RegionDTO> filteredRegions = new ArrayList<>();

        // The break adds a region at most once, even when several scanned beacons match it.
        for (RegionDTO regionDTO : regionDTOList) {
            for (IBeacon iBeacon : mScannedBeacons) {
                if (regionDTO.region.matchesIBeacon(iBeacon)) {
                    filteredRegions.add(regionDTO);
                    break;
                }
            }
        }

        //Callback for current scanned regions, to check whether enters region or not
        for (RegionDTO regionDTO : filteredRegions) {
            if (regionDTO.monitorState != null) {
                // An enter message goes out only when markInside returns true. The inside flag and
                // last-seen time are written back either way, to the row with this region's id.
                if (regionDTO.monitorState.markInside())
                    sendMonitorUpdate(ServiceUtils.MSG_ON_ENTER, regionDTO);
                ContentValues contentValues = new ContentValues();
                contentValues.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, regionDTO.monitorState.isInside());
                contentValues.put(IBeaconContract.Regions.COLUMN_LAST_SEEN_TIME, regionDTO.monitorState.getLastSeenTime());
                getContentResolver().update(contentUri, contentValues, "_id = ?", new String[]{regionDTO.id});
            }
        }

        //Callback for all regions, to check whether region state is updated or not
        for (RegionDTO regionDTO : regionDTOList) {
            sendMonitorUpdate(ServiceUtils.MSG_ON_STATE_DETERMINED, regionDTO);
        }
    }

    private void processExpiredMonitorRegions() {
        Uri contentUri = ServiceUtils.getContentUri(this);
        Cursor monitoringRegions = getRegions(IBeaconContract.Regions.MODE_MONITOR);

        List<RegionDTO> regionDTOList = getRegionsFromCursor(monitoringRegions);
        ContentValues contentValues = new ContentValues();
        // One ContentValues object setting is-inside to 0 is reused for every region that
        // isNewlyOutside reports; each such region is updated by its row id and then gets an exit
        // message.
        contentValues.put(IBeaconContract.Regions.COLUMN_IS_INSIDE, 0);

        for (RegionDTO regionDTO : regionDTOList) {
            if (regionDTO.monitorState != null && regionDTO.monitorState.isNewlyOutside()) {
                getContentResolver().update(contentUri, contentValues, "_id = ?", new String[]{regionDTO.id});
                sendMonitorUpdate(ServiceUtils.MSG_ON_EXIT, regionDTO);
            }
        }
    }

    /**
     * Routing matches the ranging path, except that this method also falls back to a broadcast
     * when the package has no entry in mClients. extra_action is added only on the broadcast path,
     * because Messenger clients receive the type in msg.what.
     */
    private void sendMonitorUpdate(int msgType, RegionDTO regionDTO) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_region", regionDTO.region);
        if (msgType == ServiceUtils.MSG_ON_STATE_DETERMINED) {
            // state updates carry whether the region is currently inside (1) or outside (0)
            bundle.putInt("extra_region_state", regionDTO.monitorState != null && regionDTO.monitorState.isInside() ? MonitorListener.INSIDE : MonitorListener.OUTSIDE);
        }
        Message msg = Message.obtain(null, msgType);
        msg.setData(bundle);
        AbstractMap.SimpleEntry<Messenger, Boolean> client = getClients().get(regionDTO.packageName);
        Messenger replyTo = client != null ? client.getKey() : null;
        if (replyTo != null) {
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(regionDTO.packageName + BEACONS_INTENT_SUFFIX);
            bundle.putInt("extra_action", msgType);
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }
    }

    private boolean isInBackground() {
        // The result is background unless at least one client's flag is true. With no clients it
        // returns true, so the background periods apply.
        boolean isInBackground = true;
        for (Map.Entry<String, AbstractMap.SimpleEntry<Messenger, Boolean>> pair : getClients().entrySet()) {
            isInBackground = !pair.getValue().getValue();
            if (!isInBackground)
                break;
        }
        return isInBackground;
    }

    private boolean isDoingNothing() {
        return !mIsScanningGoing;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * A handler to process messages from clients.
     */

    static class IncomingHandler extends Handler {
        private Gson gson = new Gson();
        /**
         * A weak reference, so this handler, which the Messenger's binder holds, does not keep a
         * destroyed service reachable.
         */
        private final WeakReference<IBeaconService> mIBeaconService;

        public IncomingHandler(IBeaconService service) {
            mIBeaconService = new WeakReference<IBeaconService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // Client data is read from msg.obj as a Bundle. A message without one is ignored
            // entirely, including the call to super.
            final Bundle b = (Bundle) msg.obj;
            IBeaconService service = mIBeaconService.get();
            if (b != null) {
                // Sets the class loader so that the library's Parcelable types can be read back
                // from the client's bundle.
                b.setClassLoader(Region.class.getClassLoader());
                String packageName = b.getString("app_package_name_extra");

                long betweenScanPeriod;
                switch (msg.what) {
                    case ServiceUtils.MSG_REGISTER_CLIENT:
                        // Registering marks the client as foreground and switches to the
                        // foreground periods, which can pull pending deadlines earlier. It also
                        // stores the client's background between-scan period and starts a cycle if
                        // none is running. Registering again replaces the stored Messenger.
                        service.getClients().put(packageName, new AbstractMap.SimpleEntry<>(msg.replyTo, true));
                        service.setScanPeriods(ServiceUtils.DEFAULT_FOREGROUND_SCAN_PERIOD, ServiceUtils.DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD);
                        betweenScanPeriod = b.getLong("extra_background_between_scan_period");
                        IBeaconSettings.setBackgroundBetweenScanPeriod(service, betweenScanPeriod, packageName);
                        if (service.isDoingNothing()) {
                            service.startScanCycle();
                        }

                        break;
                    case ServiceUtils.MSG_UNREGISTER_CLIENT:
                        // After removal, the background periods take effect only if no foreground
                        // client remains; otherwise the current periods stay.
                        service.getClients().remove(packageName);

                        if (service.isInBackground()) {
                            service.setScanPeriods(IBeaconSettings.getBackgroundScanPeriod(service), IBeaconSettings.getBackgroundBetweenScanPeriod(service));
                            if (service.isDoingNothing()) {
                                service.startScanCycle();
                            }
                        }
                        break;
                    case ServiceUtils.MSG_TO_FOREGROUND:
                        mIBeaconService.get().getLogScanner().info("Client " + packageName + " moved to foreground");
                        Map<String, AbstractMap.SimpleEntry<Messenger, Boolean>> clients = service.getClients();
                        AbstractMap.SimpleEntry<Messenger, Boolean> clientEntry = clients.get(packageName);
                        // A client not registered (yet) has no state to change.
                        if (clientEntry != null) {
                            // Only the flag changes. The matching periods are applied when the
                            // current cycle ends, in finishScanCycle.
                            clientEntry.setValue(true);
                            clients.put(packageName, clientEntry);
                        }
                        break;
                    case ServiceUtils.MSG_TO_BACKGROUND:
                        mIBeaconService.get().getLogScanner().info("Client " + packageName + " moved to background");
                        clients = service.getClients();
                        clientEntry = clients.get(packageName);
                        if (clientEntry != null) {
                            clientEntry.setValue(false);
                            clients.put(packageName, clientEntry);
                        }
                        break;
                    case ServiceUtils.MSG_HEART_BEAT_REQUEST:
                        Logger logger = service.getLogScanner();
                        Bundle bundle = new Bundle();
                        long heartBeatTimeStamp = b.getLong("extra_heart_beat_timestamp");
                        // Echoes the request's timestamp in the response. Only a registered client
                        // with a non-null Messenger receives it.
                        bundle.putLong("extra_heart_beat_timestamp", heartBeatTimeStamp);
                        logger.info("Heart beat request received. Heart beat timestamp is " + heartBeatTimeStamp);

                        Message message = Message.obtain(null, ServiceUtils.MSG_HEART_BEAT_RESPONSE);
                        message.setData(bundle);

                        AbstractMap.SimpleEntry<Messenger, Boolean> client = service.getClients().get(packageName);
                        if(client != null){
                            Messenger replyTo = client.getKey();
                            if(replyTo != null){
                                try{
                                    replyTo.send(message);
                                } catch (DeadObjectException e) {
                                    e.printStackTrace();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case ServiceUtils.MSG_SET_BACKGROUND_BETWEEN_SCAN_PERIOD:
                        betweenScanPeriod = b.getLong("extra_background_between_scan_period");
                        System.out.println("BBS Background between scan " + betweenScanPeriod);
                        // Only the stored value changes; it is read the next time the background
                        // periods are applied.
                        IBeaconSettings.setBackgroundBetweenScanPeriod(service, betweenScanPeriod, packageName);
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Check whether scanner service is running or not.
     * @return True if scanner is running, false otherwise
     */
    public static boolean isServiceRunning() {
        return sIsServiceRunning;
    }

    /**
     * Selects provider rows whose mode column equals the given mode and returns all columns. The
     * caller owns the cursor; getRegionsFromCursor closes it.
     */
    private Cursor getRegions(int rangingType) {
        Uri uri = ServiceUtils.getContentUri(this);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(rangingType);
        String[] projection = null;
        Cursor cursor = getContentResolver().query(uri, projection, IBeaconContract.Regions.COLUMN_MODE + " = ?", selectionArgs, null);
        return cursor;
    }

    private ArrayList<RegionDTO> getRegionsFromCursor(Cursor cursor) {
        // Builds one RegionDTO per row and closes the cursor in both branches. A null or empty
        // cursor yields an empty list.
        ArrayList<RegionDTO> regionDTOs = new ArrayList<>();
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    regionDTOs.add(new RegionDTO(cursor));
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return regionDTOs;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLogSDKFlow.warn("Onyx scanner is destroyed");
        sIsServiceRunning = false;
        // Pending poll runnables are removed first, so no scan restarts after teardown. The scan
        // is then stopped while the adapter reference is still set.
        mRunnableHandler.removeCallbacksAndMessages(null);
        mCrashResolver.stop();
        if (mIsScanningGoing) {
            stopScanning();
        }
        mBluetoothAdapter = null;
        getClients().clear();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs on the Bluetooth callback thread. Records that are not iBeacons give null and
            // are skipped. contains relies on IBeacon equality to keep one entry per beacon per
            // cycle.
            IBeacon iBeacon = IBeaconFactory.fromScanData(scanRecord, rssi, device);
            if (iBeacon != null) {
                if (!mScannedBeacons.contains(iBeacon))
                    mScannedBeacons.add(iBeacon);
            }

            // The crash resolver is notified of every scanned device, iBeacon or not.
            mCrashResolver.notifyScannedDevice(device, this);
        }
    };
}
