/*
 * Turns connectivity broadcasts into calls on one NetworkStateListener. A network in the CONNECTED
 * state reports connected, and a broadcast flagged as having no connectivity reports disconnected.
 * A single shared instance is kept in a static field, so the first getInstance call fixes the
 * listener.
 */
package com.welbezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welbezo.interfaces.NetworkStateListener;

/**
 * Receiver used to track connection changes between the device and the network
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    private static NetworkStateReceiver sInstance;

    /**
     * Later calls return the existing receiver and ignore their argument, so a second listener is
     * never attached.
     */
    public static NetworkStateReceiver getInstance(NetworkStateListener networkStateListener) {
        if (sInstance == null) {
            sInstance = new NetworkStateReceiver(networkStateListener);
            return sInstance;
        }

        return sInstance;
    }

    /**
     * Listener used to notify about changes
     */
    private NetworkStateListener mNetworkStateListener;

    public NetworkStateReceiver() {
    }

    /**
     * @param networkStateListener callback that will be call respective method when the connection
     *                             state changes
     */
    private NetworkStateReceiver(NetworkStateListener networkStateListener) {
        super();
        mNetworkStateListener = networkStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager =
                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // -1 marks a broadcast without a network type, and such broadcasts are ignored entirely.
        int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

        if (networkType != -1) {
            NetworkInfo ni = connectivityManager.getNetworkInfo(networkType);
            if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                mNetworkStateListener.onNetworkConnected();
            } else {
                // A network that is not connected reports disconnection only when the system says
                // no connectivity remains at all, so losing Wi-Fi while mobile data is still up
                // triggers no callback.
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
                    mNetworkStateListener.onNetworkDisconnected();
            }
        }
    }
}
