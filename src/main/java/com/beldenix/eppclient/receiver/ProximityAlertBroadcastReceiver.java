/*
 * Relays proximity alerts to ProximityAlertIntentService. onReceive checks that the intent carries
 * the expected action and the entering flag. It then starts the service with the same action and
 * the copied flag, so the service only sees input that passed these checks. A failed start is
 * converted to a project exception and logged by the outer handler.
 */
package com.beldenix.eppclient.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.service.ProximityAlertIntentService;
import com.beldenix.eppclient.util.Logger;

public class ProximityAlertBroadcastReceiver extends BroadcastReceiver {

    /**
     * This action string is checked on incoming intents and set on the service intent. It is
     * public so code outside this class can use the same value.
     */
    static final public String intentAction_ = "com.beldenix.eppclient.intent.action.PROXIMITY_ALERT";

    public ProximityAlertBroadcastReceiver() {
        Logger.logDebug("ProximityAlertBroadcastReceiver ctor");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.logDebug("got intent");
            if (context == null) {
                Logger.logDeviceRuntimeError("illegal argument: got null context");
                return;
            }
            if (intent == null) {
                Logger.logDeviceRuntimeError("illegal argument: got null intent");
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Logger.logDeviceRuntimeError("illegal argument: intent has null action");
                return;
            }
            // A broadcast with any other action is logged and dropped.
            if (!action.equals(intentAction_)) {
                Logger.logDeviceRuntimeError("illegal argument: intent has invalid action: " + action + "; expected action: " + intentAction_);
                return;
            }
            // The presence check is needed because getBooleanExtra defaults to false. Without it,
            // a missing flag would look like a real exit event.
            if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
                Logger.logDeviceRuntimeError("illegal argument: missing intent extras");
                return;
            }
            boolean proximityEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            Logger.logDebug("proximityEntering: " + proximityEntering);
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                Logger.logDeviceRuntimeError("3rd party bug: context.getApplicationContext()");
                return;
            }
            Intent proximityAlertIntentServiceIntent = new Intent(applicationContext, ProximityAlertIntentService.class);
            proximityAlertIntentServiceIntent.setAction(intentAction_);
            proximityAlertIntentServiceIntent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, proximityEntering);
            // Failures are mapped as in the other receivers: SecurityException to an internal
            // error, other RuntimeExceptions and a null result to device errors. The catch below
            // logs all of them.
            ComponentName componentName = null;
            try {
                componentName = applicationContext.startService(proximityAlertIntentServiceIntent);
            } catch(SecurityException ex) {
                throw(new EppClientInternalRuntimeException("failed to startService ProximityAlertIntentService", ex));
            } catch(RuntimeException ex) {
                throw(new DeviceRuntimeException("failed to startService ProximityAlertIntentService", ex));
            }
            if(componentName == null) {
                throw(new DeviceRuntimeException("ProximityAlertIntentService not found"));
            }
            Logger.logDebug("started service ProximityAlertIntentService");
        } catch (RuntimeException ex) {
            Logger.logRuntimeError("onReceive() failed", ex);
        }
    }
}
