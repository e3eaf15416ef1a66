/*
 * Receives device administration callbacks and turns each into a notification id string that
 * notify passes to EppDeviceAdminNotifierIntentService. Enable and disable also toast a message,
 * and onDisableRequested returns the warning text the system displays when the user asks to
 * disable the admin. Every callback checks its context first, and each void callback calls the
 * base implementation after its own work.
 */
package com.beldenix.eppclient.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.service.EppDeviceAdminNotifierIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.EppToast;
import com.beldenix.eppclient.util.Logger;

public class EppDeviceAdminReceiver extends DeviceAdminReceiver
{
    @Override
    public CharSequence onDisableRequested (Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminDisableRequested");
        // The returned text is what the system shows the user when confirming the disable request;
        // a null or empty resource is rejected by the check.
        return Check.Container.NonNullOrEmpty(context.getString(R.string.eppDeviceAdminReceiverDisableRequestedMsg), "3rd party bug: Context.getString()");
    }
    
    @Override
    public void onDisabled(Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminDisabled");
        EppToast.show(context, Check.Container.NonNullOrEmpty(context.getString(R.string.deviceAdminDisabledMsg), "3rd party bug: Context.getString()"));
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminEnabled");
        EppToast.show(context, Check.Container.NonNullOrEmpty(context.getString(R.string.deviceAdminEnabledMsg), "3rd party bug: Context.getString()"));
        super.onEnabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminPasswordChanged");
        super.onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminPasswordFailed");
        super.onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent)
    {
        Check.Argument.NonNull(context, "context");
        notify(context, "eppDeviceAdminPasswordSucceeded");
        super.onPasswordSucceeded(context, intent);
    }

    /**
     * Starts the notifier service with the id in the eppDeviceAdminNotificationId extra. Unlike
     * the service start in the C2DM receiver, every failure here is only logged, so a callback
     * does not throw because of it, and the event is then lost.
     */
    private void notify(Context context, String eppDeviceAdminNotificationId)
    {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(eppDeviceAdminNotificationId, "eppDeviceAdminNotificationId");

        Logger.logDebug("eppDeviceAdminNotificationId: " + eppDeviceAdminNotificationId);

        // The service is started from the application context; if that is null, the event is
        // dropped and logged.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null)
        {
            Logger.logDeviceRuntimeError("Context.getApplicationContext() returned null; eppDeviceAdminNotificationId: " + eppDeviceAdminNotificationId + " will be lost");
            return;
        }

        Intent intent = new Intent(applicationContext, EppDeviceAdminNotifierIntentService.class);
        intent.putExtra("eppDeviceAdminNotificationId", eppDeviceAdminNotificationId);

        ComponentName componentName = null;
        try
        {
            componentName = applicationContext.startService(intent);
        }
        catch (SecurityException se)
        {
            Logger.logEppClientInternalRuntimeError("failed to startService EppDeviceAdminNotifierIntentService", se);
        }
        catch (RuntimeException rte)
        {
            Logger.logDeviceRuntimeError("failed to startService EppDeviceAdminNotifierIntentService", rte);
        }

        // After a caught exception componentName is still null, so such a failure is also logged
        // here as not found.
        if (componentName == null)
        {
            Logger.logDeviceRuntimeError("EppDeviceAdminNotifierIntentService not found");
            return;
        }
        Logger.logDebug("started service EppDeviceAdminNotifierIntentService");
    }
}
