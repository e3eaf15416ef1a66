package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon as heard in one scan: its identity (proximity UUID, major, minor), the signal it was
 * heard with and the distance worked out from it. Only IBeaconFactory makes them. Two beacons are
 * equal when their identity is, whatever the signal; the UUID is kept in lower case.
 */
public class IBeacon implements Parcelable, Cloneable {
    private String proximityUuid;
    private int major;
    private int minor;
    private int proximity;
    private int rssi;
    private int txPower;
    private double accuracy;
    private String bluetoothAddress;

    IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, double accuracy, int proximity, String bluetoothAddress) {
        this.proximityUuid = proximityUuid.toLowerCase();
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.accuracy = accuracy;
        this.proximity = proximity;
        this.bluetoothAddress = bluetoothAddress == null ? "" : bluetoothAddress;
    }

    private IBeacon(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        proximity = in.readInt();
        rssi = in.readInt();
        txPower = in.readInt();
        accuracy = in.readDouble();
        bluetoothAddress = in.readString();
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * 0 unknown, 1 immediate, 2 near, 3 far.
     */
    public int getProximity() {
        return proximity;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public IBeacon clone() {
        try {
            return (IBeacon) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IBeacon)) {
            return false;
        }
        IBeacon other = (IBeacon) o;
        return major == other.major && minor == other.minor && proximityUuid.equals(other.proximityUuid);
    }

    @Override
    public int hashCode() {
        return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
    }

    @Override
    public String toString() {
        return "IBeacon[" + proximityUuid + " " + major + "/" + minor + ", rssi " + rssi + ", txPower " + txPower
                + ", accuracy " + accuracy + ", proximity " + proximity + ", address " + bluetoothAddress + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(proximityUuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(proximity);
        out.writeInt(rssi);
        out.writeInt(txPower);
        out.writeDouble(accuracy);
        out.writeString(bluetoothAddress);
    }

    public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };
}
