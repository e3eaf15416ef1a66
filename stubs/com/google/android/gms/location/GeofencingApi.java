/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * GeofencingApi keeps each client's geofences and checks every platform fix (see LocationServices
 * for the providers; no minimum time) against them. A geofence's side starts unknown: the first
 * fix after adding it that lies inside counts as entering (Play Services' default initial
 * trigger), one outside only records the side. Later, crossing in is ENTER and crossing out is
 * EXIT. For each PendingIntent, the geofences a fix made cross one way, with that transition among
 * their types, are sent together in one fill-in Intent that GeofencingEvent reads back. DWELL is
 * never sent (no caller sets a loitering delay). A request id added again replaces the earlier
 * geofence; an expired geofence is dropped at the next fix. When the last provider is switched
 * off, every PendingIntent gets GEOFENCE_NOT_AVAILABLE and the client's geofences are dropped, as
 * Play Services does when location is turned off. The result of addGeofences is always done.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {
    private final Map<GoogleApiClient, Monitor> monitors = new HashMap<>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        // The client's connection is not checked here; Play Services throws IllegalStateException
        // when the GoogleApiClient is not connected yet.
        Monitor monitor = monitors.get(client);
        if (monitor == null) {
            monitor = new Monitor(client);
            monitors.put(client, monitor);
            LocationServices.listen(client.getContext(), 0, monitor);
        }
        for (Geofence geofence : geofences) {
            monitor.watched.removeIf(w -> w.geofence.getRequestId().equals(geofence.getRequestId()));
            monitor.watched.add(new Watched(geofence, pendingIntent));
        }
        return new PendingResult<>(new Status());
    }

    /**
     * Returns nothing here, where Play Services returns a PendingResult<Status>; a client or
     * PendingIntent with no geofences is simply ignored.
     */
    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Monitor monitor = monitors.get(client);
        if (monitor != null) {
            monitor.watched.removeIf(w -> w.pendingIntent.equals(pendingIntent));
            if (monitor.watched.isEmpty()) {
                release(client);
            }
        }
    }

    void release(GoogleApiClient client) {
        Monitor monitor = monitors.remove(client);
        if (monitor != null) {
            LocationServices.platform(client.getContext()).removeUpdates(monitor);
        }
    }

    private static class Watched {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        /** Null until the first fix after adding. */
        Boolean inside;

        Watched(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            expiresAt = geofence.expirationDuration == Geofence.NEVER_EXPIRE
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private class Monitor implements android.location.LocationListener {
        final GoogleApiClient client;
        final List<Watched> watched = new ArrayList<>();

        Monitor(GoogleApiClient client) {
            this.client = client;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            watched.removeIf(w -> now >= w.expiresAt);
            Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
            Map<PendingIntent, ArrayList<String>> exited = new LinkedHashMap<>();
            float[] distance = new float[1];
            for (Watched w : watched) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        w.geofence.latitude, w.geofence.longitude, distance);
                boolean inside = distance[0] <= w.geofence.radius;
                if (inside && !Boolean.TRUE.equals(w.inside)) {
                    collect(entered, w, Geofence.GEOFENCE_TRANSITION_ENTER);
                } else if (!inside && Boolean.TRUE.equals(w.inside)) {
                    collect(exited, w, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                w.inside = inside;
            }
            send(entered, Geofence.GEOFENCE_TRANSITION_ENTER);
            send(exited, Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        @Override
        public void onProviderDisabled(String provider) {
            List<String> enabled = LocationServices.platform(client.getContext()).getProviders(true);
            enabled.remove(LocationManager.PASSIVE_PROVIDER);
            if (enabled.isEmpty()) {
                Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
                for (Watched w : watched) {
                    pendingIntents.add(w.pendingIntent);
                }
                watched.clear();
                release(client);
                for (PendingIntent pendingIntent : pendingIntents) {
                    send(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE,
                            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
                }
            }
        }

        private void collect(Map<PendingIntent, ArrayList<String>> crossed, Watched w, int transition) {
            if ((w.geofence.transitionTypes & transition) != 0) {
                crossed.computeIfAbsent(w.pendingIntent, p -> new ArrayList<>()).add(w.geofence.getRequestId());
            }
        }

        private void send(Map<PendingIntent, ArrayList<String>> crossed, int transition) {
            for (Map.Entry<PendingIntent, ArrayList<String>> entry : crossed.entrySet()) {
                send(entry.getKey(), new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue()));
            }
        }

        /** A PendingIntent the app has cancelled takes its geofences with it. */
        private void send(PendingIntent pendingIntent, Intent fillIn) {
            try {
                pendingIntent.send(client.getContext(), 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                watched.removeIf(w -> w.pendingIntent.equals(pendingIntent));
            }
        }
    }
}
