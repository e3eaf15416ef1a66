/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * ConnectionResult says why GoogleApiClient.connect() failed. The stand-in fails only with
 * SERVICE_MISSING (the device has no location service) and offers no resolution: there is no
 * Play Services screen to fix anything with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Always false, where Play Services answers true when the result carries a resolution intent.
     */
    public boolean hasResolution() {
        return false;
    }
}
