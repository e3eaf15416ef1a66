/*
 * Reacts to ACTION_USER_PRESENT, which the system sends when the user becomes present after the
 * device wakes, by stopping sound playback and notifying a service. onReceive validates the intent
 * and its action, gets the application context, and calls stopPlaySound before
 * userPresentNotification. Each helper starts a service with a fixed action on that context.
 * Unlike the other receivers, these helpers log start failures instead of throwing, so a failed
 * sound stop does not prevent the presence notification.
 */
package com.beldenix.eppclient.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.service.SoundIntentService;
import com.beldenix.eppclient.service.UserPresentNotificationIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Logger;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    public UserPresentBroadcastReceiver() {
        Logger.logDebug("UserPresentBroadcastReceiver ctor");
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
            // Only ACTION_USER_PRESENT is accepted; any other action is logged and ignored.
            if (!action.equals(Intent.ACTION_USER_PRESENT)) {
                Logger.logDeviceRuntimeError("illegal argument: intent has invalid action: " + action + "; expected action: " + Intent.ACTION_USER_PRESENT);
                return;
            }
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                Logger.logDeviceRuntimeError("3rd party bug: context.getApplicationContext()");
                return;
            }
            // Both helpers receive the application context, which their assertions require, and
            // each one handles its own errors.
            stopPlaySound(applicationContext);
            userPresentNotification(applicationContext);
        } catch (RuntimeException ex) {
            Logger.logRuntimeError("onReceive() failed", ex);
        }
    }

    /**
     * Sends the StopSound action to SoundIntentService. The caller must pass the application
     * context itself, which the second assertion checks by comparing it by identity with its own
     * getApplicationContext().
     */
    private void stopPlaySound(Context applicationContext)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(), "illegal argument: applicationContext != applicationContext.getApplicationContext()");

        Intent stopSoundIntent = new Intent(applicationContext, SoundIntentService.class);
        stopSoundIntent.setAction("com.beldenix.eppclient.intent.action.StopSound");
        ComponentName componentName = null;
        // SecurityException is logged as an internal error and other RuntimeExceptions as device
        // errors, and nothing is rethrown.
        try {
            componentName = applicationContext.startService(stopSoundIntent);
        } catch(SecurityException ex) {
            Logger.logEppClientInternalRuntimeError("failed to startService SoundIntentService", ex);
        } catch(RuntimeException ex) {
            Logger.logDeviceRuntimeError("failed to startService SoundIntentService", ex);
        }
        // componentName stays null when startService threw, so that path also logs the not-found
        // message.
        if(componentName == null)
            Logger.logDeviceRuntimeError("SoundIntentService not found");
        else
            Logger.logDebug("started service SoundIntentService");
    }

    /**
     * Starts UserPresentNotificationIntentService with ACTION_USER_PRESENT as its action. It has
     * the same application-context precondition and log-only error handling as stopPlaySound.
     */
    private void userPresentNotification(Context applicationContext)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(), "illegal argument: applicationContext != applicationContext.getApplicationContext()");

        Intent userPresentNotificationIntent = new Intent(applicationContext, UserPresentNotificationIntentService.class);
        userPresentNotificationIntent.setAction(Intent.ACTION_USER_PRESENT);
        ComponentName componentName = null;
        try {
            componentName = applicationContext.startService(userPresentNotificationIntent);
        } catch(SecurityException ex) {
            Logger.logEppClientInternalRuntimeError("failed to startService UserPresentNotificationIntentService", ex);
        } catch(RuntimeException ex) {
            Logger.logDeviceRuntimeError("failed to startService UserPresentNotificationIntentService", ex);
        }
        if(componentName == null)
            Logger.logDeviceRuntimeError("UserPresentNotificationIntentService not found");
        else
            Logger.logDebug("started service UserPresentNotificationIntentService");
    }
}
