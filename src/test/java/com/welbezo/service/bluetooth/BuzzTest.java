/*
 * Drives the SDK's buzz command under Robolectric and checks through the shadow GATT what reached
 * the beacon. The SDK starts with an account, hears two iBeacons, and the content broadcast hands
 * them back as IBeacon objects. Each buzz is followed by runServices so the SDK can open its
 * connection. beaconAnswers then plays the beacon's side of that connection, and its argument is
 * the running total of connections to ADDRESS, which rises by one with each buzz.
 */
package com.welbezo.service.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.syvibex.IBeacon;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;

import host.Device;
import host.ScanRecords;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/**
 * A caller makes a beacon it was told of buzz: the SDK connects to the beacon and writes the buzz
 * pattern to it. The test plays the beacon, a device with one writable characteristic.
 */
@RunWith(RobolectricTestRunner.class)
public class BuzzTest {
    /**
     * ADDRESS is the beacon heard with minor 1 and STRANGER the one with minor 9. Both advertise
     * the same UUID and major, so only the minor tells them apart in the broadcast.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String STRANGER = "00:11:22:33:44:99";
    private final Device device = new Device();
    private SdkServerStandIn sdkServer;

    @Before
    public void startTheSdk() throws Exception {
        sdkServer = device.startSdkWithAccount();
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    /** The beacon accepts the connection the SDK opened last and shows its services; what it was written. */
    private byte[] beaconAnswers(int connections) {
        // Robolectric keeps every GATT connection opened to a remote device, in order, so the list
        // holds one entry per buzz of the beacon so far. Asserting the size catches a buzz that
        // connected twice or not at all.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        assertEquals(connections, gatts.size());
        // The newest connection is the one the last buzz opened: with connections 2 it is the
        // entry at index 1.
        BluetoothGatt gatt = gatts.get(connections - 1);
        // Service and characteristic UUIDs are random, so the SDK cannot rely on a known UUID to
        // find its target. The read-only characteristic comes first, so taking the first
        // characteristic would not reach the writable one.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets the SDK discover the service, write and close. The close
        // is asserted before the bytes are read, so the write is known to be over.
        shadowOf(gatt).notifyConnection(ADDRESS);
        assertTrue(shadowOf(gatt).isClosed());
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void buzzWritesThePatternToTheAccountsBeaconOnly() throws Exception {
        // The receiver is registered before the beacons are heard so the content broadcast they
        // cause is caught. The list fills as broadcasts arrive.
        List<Intent> content = device.receive(device.app.getPackageName() + ".content");
        device.hear(ADDRESS, -60, ScanRecords.iBeacon("7d0a3b2e51c44e8a9f361b2c3d4e5f60", 100, 1, -59));
        device.hear(STRANGER, -60, ScanRecords.iBeacon("7d0a3b2e51c44e8a9f361b2c3d4e5f60", 100, 9, -59));
        // Three seconds pass on both clocks so the scanner can end its cycle and broadcast what it
        // heard.
        device.waitFor(3000);
        List<IBeacon> heard = content.get(0).getParcelableArrayListExtra("extra_ibeacons");
        // The broadcast does not fix the order of the two beacons, so each is picked by its minor.
        IBeacon beacon = heard.get(0).getMinor() == 1 ? heard.get(0) : heard.get(1);
        IBeacon stranger = heard.get(0).getMinor() == 9 ? heard.get(0) : heard.get(1);
        WelbeZoManager sdk = WelbeZoApplication.getWelbeZoManager(device.app);

        // The stranger is not the account's beacon, so its buzz must open no connection: its
        // device has no GATT after the services ran.
        sdk.buzz(stranger);
        device.runServices();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(STRANGER)).getBluetoothGatts().isEmpty());
        sdk.buzz(beacon);
        device.runServices();
        // With no pattern given, buzz writes the single byte 0x01.
        assertArrayEquals(new byte[] {0x01}, beaconAnswers(1));
        // A given pattern is written as it is, over a second connection to the same beacon.
        sdk.buzz(beacon, new byte[] {0x03, 0x10});
        device.runServices();
        assertArrayEquals(new byte[] {0x03, 0x10}, beaconAnswers(2));
    }
}
