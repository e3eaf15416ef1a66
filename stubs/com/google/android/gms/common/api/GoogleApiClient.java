/*
 * Stand-in for Google Play Services' location API (not served by any registry), written from the
 * SDK's callers; the work is handed on to the platform's android.location.LocationManager.
 * GoogleApiClient connects on the main looper, as Play Services answers, and disconnect() stops
 * the location updates and geofences started through it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class here, where Play Services' GoogleApiClient is abstract.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This class never calls it, while Play Services does when its service connection drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** LocationServices.API is the only API there is, so there is nothing to record. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Set by connect(); cleared by disconnect() or a failed connection. */
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls onConnected(null) on the callbacks, posted to the main looper. The platform's location
     * service stands for Play Services here, so a device without one fails with SERVICE_MISSING
     * (the SDK's LocationManager shows its error screen for that code). Connecting again while
     * connected does nothing.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        mainHandler.post(() -> {
            if (context.getSystemService(Context.LOCATION_SERVICE) != null) {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            } else {
                connected = false;
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        });
    }

    /** Drops a connection still on its way and stops what the location APIs started for this client. */
    public void disconnect() {
        connected = false;
        mainHandler.removeCallbacksAndMessages(null);
        LocationServices.release(this);
    }
}
