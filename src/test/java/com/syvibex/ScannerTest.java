/*
 * Runs the scanner end to end: the test class itself is the range and monitor listener, bound
 * through IBeaconManager to IBeaconService, and each callback is recorded as a string in events.
 * Before each test, beacon scanning is prepared together with its SDK server, the listeners are
 * added, and bind is followed by runServices so the service is running. Beacons are heard through
 * Device.hear, and waitFor moves time forward so that scan cycles and expirations happen inside
 * the test. Several tests use ReflectionHelpers to reach private fields, either to drive the
 * heartbeat or to read the scan period.
 */
package com.syvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.syvibex.client.IBeaconApplication;
import com.syvibex.client.IBeaconManager;
import com.syvibex.client.MonitorListener;
import com.syvibex.client.RangeListener;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.service.receivers.BluetoothChangeReceiver;
import com.syvibex.utils.ServiceUtils;

import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The scanner as a client uses it: IBeaconManager bound to IBeaconService, regions in the provider. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest implements RangeListener, MonitorListener {
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final Uri REGIONS = Uri.parse("content://com.beldenix.eppclient.provider/regions");
    private final Device device = new Device();
    /**
     * Entries look like "ranged <id> <count>", "enter <id>" or "exit <id>", in the order the
     * callbacks arrive.
     */
    private final List<String> events = new ArrayList<>();
    private SdkServerStandIn sdkServer;
    private IBeaconManager manager;

    @Before
    public void bind() throws Exception {
        // The returned server is stopped after each test.
        sdkServer = device.prepareBeaconScanning();
        manager = IBeaconApplication.getIBeaconManager(device.app);
        manager.addRangeListener(this);
        manager.addMonitorListener(this);
        manager.bind(device.app, false);
        // Running services starts the bound IBeaconService, so every test begins with a live
        // scanner.
        device.runServices();
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    public void onBeaconsRangedInRegion(List<IBeacon> iBeacons, Region region) {
        events.add("ranged " + region.getUniqueId() + " " + iBeacons.size());
    }

    public void onEnterRegion(Region region) {
        events.add("enter " + region.getUniqueId());
    }

    public void onExitRegion(Region region) {
        events.add("exit " + region.getUniqueId());
    }

    /**
     * State callbacks are ignored, because the tests check only enter, exit and ranging.
     */
    public void onDetermineStateForRegion(int state, Region region) {
    }

    private void hearBeacon() throws InterruptedException {
        // ScanRecords.iBeacon takes the UUID without hyphens. The beacon is heard at RSSI -60 with
        // tx power -59, and the wait of 2.5 s lets a scan cycle report it.
        device.hear("00:11:22:33:44:55", -60, ScanRecords.iBeacon(UUID.replace("-", ""), 1, 2, -59));
        device.waitFor(2500);
    }

    @Test
    public void monitoredRegionIsEnteredAndLeftOnceItsBeaconIsUnseen() throws Exception {
        // The region uses the upper-case UUID, major 1 and any minor, so it matches the beacon
        // that is heard.
        manager.startMonitoringBeaconsInRegion(new Region("shop", UUID.toUpperCase(), 1, null));
        hearBeacon();
        assertTrue(events.contains("enter shop"));
        assertEquals(1, manager.getMonitoredRegions().size());
        // After 12 s with no beacon heard, the inside state expires, and exit is the last recorded
        // event.
        device.waitFor(12000);
        assertEquals("exit shop", events.get(events.size() - 1));
    }

    @Test
    public void stoppedRangingGivesNoMoreCallbacks() throws Exception {
        Region region = new Region("all", UUID, null, null);
        manager.startRangingBeaconsInRegion(region);
        hearBeacon();
        assertTrue(events.contains("ranged all 1"));
        // One more 2.5 s wait after stopping lets any pending cycle finish before events are
        // cleared, so only callbacks that come later are counted.
        manager.stopRangingBeaconsInRegion(region);
        device.waitFor(2500);
        events.clear();
        hearBeacon();
        assertEquals(List.of(), events);
        assertTrue(manager.getRangedRegions().isEmpty());
    }

    @Test
    public void unboundClientGetsNothing() throws Exception {
        manager.startRangingBeaconsInRegion(new Region("all", UUID, null, null));
        // After unBind, Robolectric records one unbound connection, and a beacon heard later
        // reaches no listener even though its region was being ranged.
        manager.unBind(device.app);
        device.idle();
        assertEquals(1, shadowOf(device.app).getUnboundServiceConnections().size());
        events.clear();
        hearBeacon();
        assertEquals(List.of(), events);
    }

    @Test
    public void backgroundScansPauseForTheSetPeriod() throws Exception {
        // The period is stored in IBeaconSettings, and after a cycle the running service has
        // copied it into mBetweenScanPeriod.
        manager.setBackgroundBetweenScanPeriod(8000);
        manager.toBackground(device.app);
        device.idle();
        assertEquals(8000, IBeaconSettings.getBackgroundBetweenScanPeriod(device.app));
        device.waitFor(2500);
        assertEquals(8000L, (long) ReflectionHelpers.getField(device.running(IBeaconService.class).get(), "mBetweenScanPeriod"));
    }

    @Test
    public void bluetoothTurnedOnStartsTheScannerOnce() throws Exception {
        // With the service destroyed, a Bluetooth STATE_ON broadcast starts it again. The receiver
        // then disables itself so that it cannot fire a second time.
        device.running(IBeaconService.class).destroy();
        device.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(IBeaconService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, device.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(device.app, BluetoothChangeReceiver.class)));
    }

    @Test
    public void removedPackageLosesItsRegions() throws Exception {
        manager.startRangingBeaconsInRegion(new Region("all", UUID, null, null));
        // A region of another package is written straight into the provider.
        ContentValues other = IBeaconContract.Regions.toContentValues("com.example.other", IBeaconContract.Regions.MODE_RANGE,
                new Region("theirs", UUID, null, null));
        device.app.getContentResolver().insert(REGIONS, other);
        // Removing that package with EXTRA_DATA_REMOVED deletes its rows, while this app's single
        // region stays in both the provider and the manager.
        device.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.other"))
                .putExtra(Intent.EXTRA_DATA_REMOVED, true));
        assertEquals(1, device.app.getContentResolver().query(REGIONS, null, null, null, null).getCount());
        assertEquals(1, manager.getRangedRegions().size());
    }

    @Test
    public void regionsStayWithThisAppWhenAnotherAppRecordsItselfAsScanner() {
        // Another installed package is recorded as the scanner package, yet ranging still stores
        // the region in this app's provider.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(device.app.getPackageManager()).installPackage(other);
        ServiceUtils.storePackageName("com.example.other");
        manager.startRangingBeaconsInRegion(new Region("all", UUID, null, null));
        assertEquals(1, device.app.getContentResolver().query(REGIONS, null, null, null, null).getCount());
    }

    /** The scanner's process died and its service is created anew, with no clients; the old one answers nothing. */
    private IBeaconService restartScanner() {
        // The old service is destroyed and a new one is created, and the binding intent is mapped
        // to the new service's binder so the next bind reaches it.
        device.running(IBeaconService.class).destroy();
        IBeaconService scanner = Robolectric.buildService(IBeaconService.class).create().get();
        Intent bind = new Intent(device.app, IBeaconService.class);
        shadowOf(device.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), scanner.onBind(bind));
        return scanner;
    }

    @Test
    public void restartedScannerIsToldOfTheClientWhenTheSystemReconnects() {
        IBeaconService scanner = restartScanner();
        // Replaying a disconnect and then a connect on the existing connection must register the
        // client with the new scanner, keyed by package name.
        ServiceConnection connection = shadowOf(device.app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(device.app, IBeaconService.class);
        connection.onServiceDisconnected(name);
        connection.onServiceConnected(name, scanner.onBind(new Intent(device.app, IBeaconService.class)));
        device.idle();
        assertTrue(scanner.getClients().containsKey(device.app.getPackageName()));
    }

    @Test
    public void missedHeartbeatRebindsToTheRestartedScannerOnce() {
        IBeaconService scanner = restartScanner();
        // heartBeat is the manager's private periodic task, and running it directly replaces
        // waiting for its schedule.
        Runnable heartBeat = ReflectionHelpers.getField(manager, "heartBeat");
        heartBeat.run();
        device.idle();
        heartBeat.run();
        device.idle();
        // After two heartbeat runs, the restarted scanner knows the client.
        assertTrue(scanner.getClients().containsKey(device.app.getPackageName()));
        // Once the client is registered, further heartbeats must add no bindings. The count is
        // taken here and compared after two more runs.
        int bindings = shadowOf(device.app).getBoundServiceConnections().size();
        heartBeat.run();
        device.idle();
        heartBeat.run();
        assertEquals(bindings, shadowOf(device.app).getBoundServiceConnections().size());
    }

    @Test
    public void foregroundAndBackgroundReachAScannerThatLostItsClients() {
        // There is no assertion: the test passes as long as foreground and background calls
        // against a destroyed service do not throw.
        device.running(IBeaconService.class).destroy();
        manager.toForeground(device.app);
        manager.toBackground(device.app);
        device.idle();
    }

    @Test
    public void bindingAgainAfterUnbindingKeepsOneHeartbeat() {
        // The manager's own scheduler is shut down and replaced with one whose queue can be
        // inspected.
        ReflectionHelpers.<ExecutorService>getField(manager, "scheduler").shutdownNow();
        ScheduledThreadPoolExecutor heartbeats = new ScheduledThreadPoolExecutor(1);
        ReflectionHelpers.setField(manager, "scheduler", heartbeats);
        // After two unbind-and-bind rounds, exactly one uncancelled heartbeat task may remain in
        // the queue.
        for (int i = 0; i < 2; i++) {
            manager.unBind(device.app);
            manager.bind(device.app, false);
            device.idle();
        }
        assertEquals(1, heartbeats.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count());
    }
}
