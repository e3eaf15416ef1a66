package com.beldenix.eppclient;

import android.app.Application;

import com.beldenix.eppclient.util.Logger;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.util.AuthenticationMode;

/**
 * The manifest's application class. It keeps the one instance so that code without a context
 * (PreferencesUtils, NetworkUtils) can reach the application, and starts the beacon SDK, whose
 * beacon broadcasts WelbeZoReceiver reports to the EPP server.
 */
public class EppApplication extends Application {
	private static EppApplication instance_;

	public static EppApplication getInstance() {
		return instance_;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance_ = this;
		Logger.logDebug("created EppApplication");
		startBeaconSdk();
	}

	/**
	 * The SDK authenticates with the manifest's clientid and secret; the beacon broadcast needs its
	 * API content enabled.
	 */
	private void startBeaconSdk() {
		try {
			final WelbeZoManager welbeZoManager = WelbeZoApplication.getWelbeZoManager(this);
			welbeZoManager.initSDK(AuthenticationMode.CLIENT_SECRET_BASED);
			welbeZoManager.setAPIContentEnabled(true);
			welbeZoManager.setForegroundMode(true);
			welbeZoManager.startScan();
		} catch (RuntimeException exc) {
			Logger.logRuntimeError("failed to start the beacon SDK", exc);
		}
	}
}
