package com.beldenix.eppclient;

import android.app.Application;

import com.beldenix.eppclient.util.Logger;

/**
 * The manifest's application class. It keeps the one instance so that code without a context
 * (PreferencesUtils, NetworkUtils) can reach the application.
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
	}
}
