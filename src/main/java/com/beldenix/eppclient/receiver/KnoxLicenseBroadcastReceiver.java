/*
 * Receives the Knox license status broadcast, stores the license error code it carries and passes
 * that code to two consumers: a service that reports it to the EPP server, and the main activity.
 * onReceive drops null or unexpected input and requires Knox support. It then calls
 * processKnoxLicenseStatusIntent, which reads the extras, stores the code through
 * Knox.setLicenseErrorCode and calls reportKnoxLicenseErrorCode, which starts the service before
 * the activity. Each private step re-asserts its preconditions. RuntimeExceptions and
 * class-linking errors thrown along this path are caught and logged in onReceive.
 */
package com.beldenix.eppclient.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldenix.eppclient.MainActivity;
import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.service.ReportKnoxLicenseErrorCodeIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.Knox;
import com.beldenix.eppclient.util.Logger;

public class KnoxLicenseBroadcastReceiver extends BroadcastReceiver {

    public KnoxLicenseBroadcastReceiver() {
        Logger.logDebug("KnoxLicenseBroadcastReceiver ctor");
    }

    /**
     * A null context, intent or action is logged and dropped before any work is done. These checks
     * run ahead of Knox.isSupported, so that call never receives a null context.
     */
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
            // On an unsupported device this throws IllegalStateException, which the
            // RuntimeException handler below logs, so the status intent is not processed.
            if (!Knox.isSupported(context))
                throw new IllegalStateException("Knox not supported");
            if (action.equals("edm.intent.action.license.status")) {
                Logger.logDebug("intent action: " + action);
                processKnoxLicenseStatusIntent(context, intent);
            } else
                Logger.logWarn("unknown intent action: " + action);
        } catch (RuntimeException ex) {
            Logger.logRuntimeError("onReceive() failed", ex);
        } catch (NoClassDefFoundError ex) {
            Logger.logDeviceRuntimeError("onReceive() failed", ex);
        } catch (IncompatibleClassChangeError ex) {
            Logger.logDeviceRuntimeError("onReceive() failed", ex);
        }
    }

    /**
     * Reads and logs the four license extras. Only the error code is used beyond logging: it is
     * stored first and then reported.
     */
    private void processKnoxLicenseStatusIntent(Context context, Intent intent) {

        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNull(intent, "intent");
        Assert.Expression.True(Knox.isSupported(context));

        Bundle extras = intent.getExtras();
        // Without extras there is no code to store, so nothing is stored or reported.
        if (extras == null) {
            Logger.logDeviceRuntimeError("intent has null extras");
            return;
        }
        String licenseStatus = extras.getString("edm.intent.extra.license.status");
        Logger.logInfo("licenseStatus: " + licenseStatus);

        // Bundle.getInt returns 0 when the key is absent, so a missing error code is stored and
        // reported as 0.
        int licenseErrorCode = extras.getInt("edm.intent.extra.license.errorcode");
        Logger.logInfo("licenseErrorCode: " + licenseErrorCode);

        int licenseResultType = extras.getInt("edm.intent.extra.license.result_type");
        Logger.logInfo("licenseResultType: " + licenseResultType);

        String licensePermGroup = extras.getString("edm.intent.extra.license.perm_group");
        Logger.logInfo("licensePermGroup: " + licensePermGroup);

        // The code is stored before reporting, so it is kept even if starting the service or the
        // activity throws.
        Knox.setLicenseErrorCode(context, licenseErrorCode);

        reportKnoxLicenseErrorCode(context, licenseErrorCode);
    }

    private void reportKnoxLicenseErrorCode(Context context, int licenseErrorCode) {

        Assert.Argument.NonNull(context, "context");
        Assert.Expression.True(Knox.isSupported(context));

        // The server report runs first. If it throws, the exception propagates to onReceive and
        // the main activity is not started.
        reportKnoxLicenseErrorCodeToEppServer(context, licenseErrorCode);
        reportKnoxLicenseErrorCodeToMainActivity(context, licenseErrorCode);
    }

    private void reportKnoxLicenseErrorCodeToEppServer(Context context, int licenseErrorCode) {

        Assert.Argument.NonNull(context, "context");
        Assert.Expression.True(Knox.isSupported(context));

        Context applicationContext = Check.Pointer.NonNull(context.getApplicationContext(), "3rd party bug: context.getApplicationContext()");
        Intent intent = new Intent(applicationContext, ReportKnoxLicenseErrorCodeIntentService.class);
        intent.putExtra("knoxLicenseErrorCode", licenseErrorCode);

        // startService failures are mapped to the project's exception types. SecurityException
        // becomes an internal error and any other RuntimeException a device error, both keeping
        // the original cause.
        ComponentName componentName = null;
        try {
            componentName = applicationContext.startService(intent);
        } catch (SecurityException ex) {
            throw new EppClientInternalRuntimeException("failed to startService ReportKnoxLicenseErrorCodeIntentService", ex);
        } catch (RuntimeException ex) {
            throw new DeviceRuntimeException("failed to startService ReportKnoxLicenseErrorCodeIntentService", ex);
        }
        // startService returns null when no matching service component exists, and that case is
        // treated as a device error.
        if (componentName == null)
            throw new DeviceRuntimeException("ReportKnoxLicenseErrorCodeIntentService service not found");
        Logger.logDebug("started service ReportKnoxLicenseErrorCodeIntentService");
    }

    private void reportKnoxLicenseErrorCodeToMainActivity(Context context, int licenseErrorCode) {

        Assert.Argument.NonNull(context, "context");
        Assert.Expression.True(Knox.isSupported(context));

        Context applicationContext = context.getApplicationContext();
        // Here a missing application context is only logged and the activity is skipped, whereas
        // the server path passes it to Check.Pointer.NonNull.
        if (applicationContext == null) {
            Logger.logDeviceRuntimeError("3rd party bug: context.getApplicationContext()");
            return;
        }
        Intent intent = new Intent(applicationContext, MainActivity.class);
        intent.setAction("com.beldenix.eppclient.intent.action.KnoxLicenseErrorCodeChanged");
        intent.putExtra("com.beldenix.eppclient.intent.extra.KnoxLicenseErrorCode", licenseErrorCode);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
        // context rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            applicationContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            throw new DeviceRuntimeException("failed to start MainActivity", ex);
        }
        Logger.logDebug("started MainActivity");
    }
}
