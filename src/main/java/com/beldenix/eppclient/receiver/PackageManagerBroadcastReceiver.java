/*
 * Turns package manager broadcasts for added, changed, removed, restarted and data-cleared
 * packages into requests to PackageManagerNotificationIntentService. onReceive validates the
 * intent, extracts the package name from its data string and dispatches on the action to one of
 * five handlers. Each handler asserts its arguments and forwards a fixed notification id, such as
 * PackageAdded, to packageManagerNotification. That method starts the service with the id and the
 * package name as extras. It throws on failure, and the RuntimeException handler in onReceive logs
 * the failure so it does not leave the receiver.
 */
package com.beldenix.eppclient.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.service.PackageManagerNotificationIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.Logger;

public class PackageManagerBroadcastReceiver extends BroadcastReceiver {

    public PackageManagerBroadcastReceiver() {
        Logger.logDebug("PackageManagerBroadcastReceiver ctor");
    }

    /**
     * An empty action or an empty data string is rejected along with null, because both are needed
     * to choose a handler and to name the package.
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
            if (action == null || action.length() == 0) {
                Logger.logDeviceRuntimeError("illegal argument: intent has null/empty action");
                return;
            }
            String uriString = intent.getDataString();
            if (uriString == null || uriString.length() == 0) {
                Logger.logDeviceRuntimeError("illegal argument: null/empty packageManagerPackageName");
                return;
            }
            String packageManagerPackageName;
            // Package broadcasts carry a URI such as package:com.example.app, and stripping the
            // eight-character prefix leaves com.example.app. A data string without the prefix is
            // used whole.
            if (uriString.startsWith("package:")) {
                String prefix = "package:";
                String sub = uriString.substring(prefix.length());
                // A bare "package:" leaves an empty substring, which goes through
                // Check.Container.NonNullOrEmpty with a label that names the expression.
                packageManagerPackageName = Check.Container.NonNullOrEmpty(sub, "packageManagerPackageName.substring(prefix.length())");
            } else {
                packageManagerPackageName = uriString;
            }

            // Each known action maps to its own handler. Any other action is logged as a device
            // error and no service is started.
            if (action.equals("android.intent.action.PACKAGE_ADDED"))
                onPackageAdded(context, packageManagerPackageName);
            else if (action.equals("android.intent.action.PACKAGE_CHANGED"))
                onPackageChanged(context, packageManagerPackageName);
            else if (action.equals("android.intent.action.PACKAGE_REMOVED"))
                onPackageRemoved(context, packageManagerPackageName);
            else if (action.equals("android.intent.action.PACKAGE_RESTARTED"))
                onPackageRestarted(context, packageManagerPackageName);
            else if (action.equals("android.intent.action.PACKAGE_DATA_CLEARED"))
                onPackageDataCleared(context, packageManagerPackageName);
            else
                Logger.logDeviceRuntimeError("got invalid action: " + action);
        } catch (RuntimeException ex) {
            Logger.logRuntimeError("onReceive() failed", ex);
        }
    }

    /**
     * The five on* handlers differ only in the notification id they pass. Supporting a new action
     * therefore needs a new branch in onReceive and a handler carrying its own id.
     */
    private void onPackageAdded(Context context,
                                String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");

        packageManagerNotification(context, "PackageAdded", packageManagerPackageName);
    }

    private void onPackageChanged(Context context,
                                  String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
        packageManagerNotification(context, "PackageChanged", packageManagerPackageName);
    }

    private void onPackageRemoved(Context context,
                                  String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
        packageManagerNotification(context, "PackageRemoved", packageManagerPackageName);
    }

    private void onPackageRestarted(Context context,
                                    String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
        packageManagerNotification(context, "PackageRestarted", packageManagerPackageName);
    }

    private void onPackageDataCleared(Context context,
                                      String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
        packageManagerNotification(context, "PackageDataCleared", packageManagerPackageName);
    }

    /**
     * Starts the service from the application context with the notification id and package name as
     * extras. The extra keys set here are the ones the service is given.
     */
    private void packageManagerNotification(Context context,
                                            String packageManagerNotificationId,
                                            String packageManagerPackageName) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(packageManagerNotificationId, "packageManagerNotificationId");
        Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");

        Logger.logInfo("packageManagerNotificationId: " + packageManagerNotificationId + "; packageManagerPackageName: " + packageManagerPackageName);

        Context applicationContext = Check.Pointer.NonNull(context.getApplicationContext(), "3rd party bug: context.getApplicationContext()");
        Intent intent = new Intent(applicationContext, PackageManagerNotificationIntentService.class);
        intent.putExtra("eppPackageManagerNotificationId", packageManagerNotificationId);
        intent.putExtra("eppPackageManagerPackageName", packageManagerPackageName);
        ComponentName componentName = null;
        // SecurityException is mapped to an internal error and other RuntimeExceptions to a device
        // error; both keep the original cause.
        try {
            componentName = applicationContext.startService(intent);
        } catch(SecurityException ex) {
            throw(new EppClientInternalRuntimeException("failed to startService PackageManagerNotificationIntentService", ex));
        } catch(RuntimeException ex) {
            throw(new DeviceRuntimeException("failed to startService PackageManagerNotificationIntentService", ex));
        }
        // A null return means the system found no matching service component.
        if(componentName == null) {
            throw(new DeviceRuntimeException("PackageManagerNotificationIntentService not found"));
        }
        Logger.logDebug("started service PackageManagerNotificationIntentService");
    }
}
