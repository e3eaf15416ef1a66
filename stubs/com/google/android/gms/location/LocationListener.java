/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * LocationListener receives the fixes FusedLocationApi.requestLocationUpdates asked for.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
