/*
 * Finds the iBeacon structure in a raw advertisement record and turns it into an IBeacon.
 * fromScanData walks the record's length-prefixed AD structures until one fits the iBeacon layout.
 * fromIBeaconData then decodes UUID, major, minor and TX power from the bytes after the six-byte
 * header, and asks IBeaconUtils for the distance and the proximity zone.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;

import com.syvibex.utils.IBeaconUtils;

/**
 * Makes IBeacons from BLE advertisement records. An iBeacon record carries a manufacturer-specific
 * AD structure: length 0x1A, type 0xFF, a two-byte company id, then 0x02 0x15, the 16-byte
 * proximity UUID, major and minor (two bytes each, big-endian, unsigned) and the signed one-byte TX
 * power.
 */
public class IBeaconFactory {

    /**
     * The beacon in the record, or null when the record holds no iBeacon structure.
     */
    public static IBeacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
        if (scanData == null) {
            return null;
        }
        int start = 0;
        // Each AD structure is a length byte followed by that many bytes; start + 1 < length keeps
        // the type byte in range.
        while (start + 1 < scanData.length) {
            int length = scanData[start] & 0xff;
            // A zero length marks padding at the record's end, so nothing after it is parsed.
            if (length == 0) {
                break;
            }
            // The bounds check comes before the byte tests, so a truncated structure never reads
            // past the array; with length 26 the structure ends at start + 26, which is the TX
            // power byte.
            if (length == 0x1a && start + 1 + length <= scanData.length && (scanData[start + 1] & 0xff) == 0xff
                    && (scanData[start + 4] & 0xff) == 0x02 && (scanData[start + 5] & 0xff) == 0x15) {
                return fromIBeaconData(scanData, start + 6, rssi, device);
            }
            // Skips the length byte and its payload: from start 0 with length 2, the next
            // structure starts at 3.
            start += length + 1;
        }
        return null;
    }

    private static IBeacon fromIBeaconData(byte[] data, int offset, int rssi, BluetoothDevice device) {
        StringBuilder uuid = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                uuid.append('-');
            }
            // %02x gives two lower-case hex digits per byte, and the dashes before bytes 4, 6, 8
            // and 10 give the 8-4-4-4-12 form.
            uuid.append(String.format("%02x", data[offset + i] & 0xff));
        }
        // The & 0xff masks stop sign extension: bytes 0xFF 0x01 give 65281, not a negative number.
        int major = ((data[offset + 16] & 0xff) << 8) | (data[offset + 17] & 0xff);
        int minor = ((data[offset + 18] & 0xff) << 8) | (data[offset + 19] & 0xff);
        // There is no mask here, so the byte stays signed: 0xC5 gives -59.
        int txPower = data[offset + 20];
        double accuracy = IBeaconUtils.calculateAccuracy(txPower, rssi);
        String address = device == null ? "" : device.getAddress();
        return new IBeacon(uuid.toString(), major, minor, txPower, rssi, accuracy,
                IBeaconUtils.calculateProximity(accuracy), address);
    }
}
