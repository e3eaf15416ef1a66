/*
 * Resets process-wide static state before each test's application starts, so each Robolectric test
 * begins as a new process would even though all tests share one JVM. onCreate first reaches the
 * live scanner client and analytics singletons of the previous test and stops their executor and
 * timer. Then it nulls every listed sInstance, the service-running flag, the kiosk singleton and
 * Realm's store map, installs a fresh WelbeZoHelper, and only then runs EppApplication's own
 * start. The order is needed: once the static fields are cleared, the old executor and timer can
 * no longer be reached to stop them.
 */
package com.beldenix.eppclient;

import com.beldenix.eppclient.util.WelbeZoHelper;
import com.syvibex.client.impl.IBeaconManagerImpl;
import com.syvibex.service.IBeaconService;
import com.welbezo.receivers.NetworkStateReceiver;
import com.welbezo.rest.WelbeZoApiManager;
import com.welbezo.service.ContentManager;
import com.welbezo.service.RegionsMonitor;
import com.welbezo.service.WelbeZoManagerImpl;
import com.welbezo.service.account.AccountManager;
import com.welbezo.service.analytics.AnalyticsManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.welbezo.service.bluetooth.BleManager;
import com.welbezo.service.bluetooth.BleStackHealth;
import com.welbezo.service.location.LocationManager;
import com.welbezo.service.logs.LogsManager;

import android.app.enterprise.kioskmode.KioskMode;

import io.realm.Realm;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * The application Robolectric makes for each test (it takes Test + the manifest's class name). A
 * test is a new app process, but Robolectric runs them all in one JVM: so that each starts as a
 * process would, without the static state of the one before, this clears the SDK's, the scanner's
 * and the stand-ins' singletons, then the app's own start runs.
 */
public class TestEppApplication extends EppApplication {
    /**
     * Each class here is reset through a static field named exactly sInstance, so a class added to
     * this array must hold its singleton under that name.
     */
    private static final Class<?>[] SINGLETONS = {WelbeZoApiManager.class, NetworkStateReceiver.class, BleStackHealth.class,
            BleManager.class, RegionsMonitor.class, AccountManager.class, WelbeZoWebService.class, LocationManager.class,
            WelbeZoManagerImpl.class, LogsManager.class, ContentManager.class, AnalyticsManager.class, IBeaconManagerImpl.class};

    @Override
    public void onCreate() {
        // The last test's process is gone, and its scanner client's heartbeat thread with it.
        Object scannerClient = ReflectionHelpers.getStaticField(IBeaconManagerImpl.class, "sInstance");
        // The field is null when the previous test never created a client, as in the first test of
        // a run.
        if (scannerClient != null) {
            ReflectionHelpers.<ExecutorService>getField(scannerClient, "scheduler").shutdownNow();
        }
        // And its analytics' timer with it: the visit persistence task runs no more.
        Object analytics = ReflectionHelpers.getStaticField(AnalyticsManager.class, "sInstance");
        if (analytics != null) {
            // Cancelling the task keeps the previous test's persistence work from running against
            // the new test's state.
            ReflectionHelpers.<TimerTask>getField(analytics, "persistTimings").cancel();
        }
        for (Class<?> singleton : SINGLETONS) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(IBeaconService.class, "sIsServiceRunning", false);
        ReflectionHelpers.setStaticField(KioskMode.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Realm.class, "STORES").clear();
        // WelbeZoHelper is given a newly constructed instance rather than null, built through its
        // constructor by reflection.
        ReflectionHelpers.setStaticField(WelbeZoHelper.class, "instance", ReflectionHelpers.callConstructor(WelbeZoHelper.class));
        // Runs last, so the application's start creates its singletons anew on the cleared state.
        super.onCreate();
    }
}
