/*
 * Builds a 30-byte iBeacon advertisement: a fixed 9-byte head, then the 16 UUID bytes parsed two
 * hex digits at a time, then major and minor big-endian, then the TX power as one byte.
 */
package host;

/** BLE advertisement records as a device's radio hands them over. */
public class ScanRecords {
    /** Flags, then the iBeacon manufacturer structure for the UUID (32 hex digits), major, minor and TX power. */
    public static byte[] iBeacon(String uuidHex, int major, int minor, int txPower) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);
        }
        // Only the low 16 bits of major count: 258 gives 0x01, 0x02.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }
}
