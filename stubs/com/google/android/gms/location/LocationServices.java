/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * LocationServices gives the two APIs the SDK calls. Both take their fixes from the platform, on
 * the main looper, from every provider the device has except the passive one (which only repeats
 * the others): a fix from the GPS or the network provider reaches them, and a provider that is off
 * delivers nothing until it is switched on, as on a device.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    /** The stand-in's own: GoogleApiClient.disconnect() stops here what the client started. */
    public static void release(GoogleApiClient client) {
        FusedLocationApi.release(client);
        GeofencingApi.release(client);
    }

    /** Has the platform deliver fixes to listener, at most one per minTimeMillis. */
    static void listen(Context context, long minTimeMillis, android.location.LocationListener listener) {
        LocationManager platform = platform(context);
        for (String provider : platform.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                platform.requestLocationUpdates(provider, minTimeMillis, 0, listener, Looper.getMainLooper());
            }
        }
    }

    static LocationManager platform(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
