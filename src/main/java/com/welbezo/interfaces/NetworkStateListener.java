package com.welbezo.interfaces;

/**
 * This interface will notify when Network is disconnected or connected.
 */
public interface NetworkStateListener {
    /**
     * Method will get Invoke when Network is Connected.
     */
    void onNetworkConnected();

    /**
     * Method will get Invoke when Network is Disconnected.
     */
    void onNetworkDisconnected();
}
