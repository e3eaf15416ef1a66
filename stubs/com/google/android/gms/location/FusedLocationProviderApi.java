/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * FusedLocationProviderApi passes the platform's fixes (see LocationServices for the providers) to
 * each listener on the main looper, at most one per request interval, until its updates are
 * removed or its client disconnects. Requesting again with the same listener replaces the request.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here rather than an interface, and its calls return nothing, where Play Services returns
 * a PendingResult<Status>.
 */
public class FusedLocationProviderApi {
    /** Per client, the platform listener that feeds each of its listeners. */
    private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> feeds = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener feed = listener::onLocationChanged;
        LocationServices.listen(client.getContext(), request.interval, feed);
        feeds.computeIfAbsent(client, c -> new HashMap<>()).put(listener, feed);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Map<LocationListener, android.location.LocationListener> clientFeeds = feeds.get(client);
        if (clientFeeds != null && clientFeeds.containsKey(listener)) {
            LocationServices.platform(client.getContext()).removeUpdates(clientFeeds.remove(listener));
        }
    }

    void release(GoogleApiClient client) {
        Map<LocationListener, android.location.LocationListener> clientFeeds = feeds.remove(client);
        if (clientFeeds != null) {
            for (android.location.LocationListener feed : clientFeeds.values()) {
                LocationServices.platform(client.getContext()).removeUpdates(feed);
            }
        }
    }
}
