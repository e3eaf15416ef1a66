/*
 * Handles the broadcasts that report the outcome of C2DM registration, and the client's own retry
 * broadcast. onReceive validates its inputs, resolves the application context and dispatches: an
 * error extra goes to handleRegistrationError, the retry action re-runs C2dmRegistration.register,
 * and the registration action goes to handleRegistrationAction. On SERVICE_NOT_AVAILABLE a
 * one-shot alarm re-broadcasts the retry action after a back-off read from Settings, which is then
 * doubled and saved, so repeated outages space retries further apart. A new registration id is
 * handed to UpdateAndroidDeviceKeyIntentService, while an unregistration clears the stored id.
 * Helper failures throw and are logged by the catch in onReceive.
 */
package com.beldenix.eppclient.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.service.UpdateAndroidDeviceKeyIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.C2dmRegistration;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.EppToast;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.Settings;

/* This class is a broadcast receiver for 
 * the outcomes of EPP Client's registration with
 * Google Cloud To Device (C2DM) system
 * 
 * The expected action is
 * 
 *      com.google.android.c2dm.intent.REGISTRATION
 * 
 * Regardless of action, the broadcast extra "error", 
 * which is set by Google Cloud To Device system, 
 * is checked first to detect failure of registrations
 * 
 */

public class C2dmRegistrationBroadcastReceiver extends BroadcastReceiver
{

    /**
     * Error codes that can arrive in the error extra; any value equal to none of these falls into
     * the undocumented-error branch of handleRegistrationError, and matching uses String.equals,
     * so case matters.
     */
    private class RegistrationResult
    {
        public static final String serviceNotAvailable_ = "SERVICE_NOT_AVAILABLE";
        public static final String accountMissing_ = "ACCOUNT_MISSING";
        public static final String authenticationFailed_ = "AUTHENTICATION_FAILED";
        public static final String tooManyRegistrations_ = "TOO_MANY_REGISTRATIONS";
        public static final String invalidSender_ = "INVALID_SENDER";
        public static final String phoneRegistrationError_ = "PHONE_REGISTRATION_ERROR";	
    }

    /**
     * Action of the retry broadcast scheduled by the alarm in handleRegistrationError; when it
     * reaches onReceive it triggers a fresh registration attempt instead of the REGISTRATION
     * handling.
     */
    public static final String intentRetry_ = "com.beldenix.eppclient.c2dm.intent.RETRY";
    public static final String intentRetryCategory_ = "com.beldenix.eppclient";
    
    public C2dmRegistrationBroadcastReceiver()
    {
        Logger.logDebug("C2dmRegistrationBroadcastReceiver ctor");    
    }

    @Override
    public void onReceive(Context context, Intent intent) 
    {
        // Each rejected input ends in an early return after logging, and runtime exceptions thrown
        // by the handlers or their checks end in the catch below, so a failed broadcast is logged
        // rather than propagated out of onReceive.
        try
        {
            Logger.logDebug("got intent");

            if (context == null)
            {
                Logger.logDeviceRuntimeError("illegal argument: got null context");
                return;
            }
            if (intent == null)
            {
                Logger.logDeviceRuntimeError("illegal argument: got null intent");
                return;
            }

            // The helpers assert that they are given exactly the application context, so it is
            // resolved once here and passed on instead of the receiver's context.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null)
            {
                Logger.logDeviceRuntimeError(
                "3rd party bug: context.getApplicationContext()"
                );
                return;
            }

            String registrationError = intent.getStringExtra("error");
            if (null != registrationError)
            {
                handleRegistrationError(applicationContext, registrationError);
                return;
            }

            String action = intent.getAction();
            if (action == null) 
            {
                Logger.logDeviceRuntimeError("illegal argument: intent has null action");
                return;
            }
            // Retry is tested before the REGISTRATION check, which would otherwise reject it as an
            // invalid action.
            if (action.equals(intentRetry_))
            {
                C2dmRegistration.register(applicationContext);
                return;
            }
            if (!action.equals("com.google.android.c2dm.intent.REGISTRATION"))
            {
                Logger.logDeviceRuntimeError(
                "illegal argument: intent has invalid action: " + action
                + "; expected action: com.google.android.c2dm.intent.REGISTRATION");
                return;
            }

            // Only a REGISTRATION broadcast with no error extra gets here.
            handleRegistrationAction(applicationContext, intent);
        }
        catch (RuntimeException rte)
        {
            Logger.logRuntimeError("onReceive() failed", rte);
        }
    }
    
    /**
     * Reacts to a registration failure code: each known code is logged and toasted with its own
     * string resource, ACCOUNT_MISSING also opens the add-account settings screen, and
     * SERVICE_NOT_AVAILABLE schedules a retry. An unknown code is formatted into a generic message
     * so that it still reaches the log and the user.
     */
    private void handleRegistrationError(Context applicationContext, String registrationError)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(),
                "illegal argument: applicationContext != applicationContext.getApplicationContext()");
        Assert.Argument.NonNull(registrationError, "registrationError");

        if (registrationError.equals(RegistrationResult.serviceNotAvailable_))
        {
            Logger.logWarn("c2dm service not available");

            // Without the alarm service no retry can be scheduled, so the branch logs and returns
            // before touching the stored back-off.
            AlarmManager alarmManager =
                    (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null)
            {
                Logger.logDeviceRuntimeError("AlarmManager system service not found for valid name: " + Context.ALARM_SERVICE);
                return;
            }

            Settings settings = new Settings(applicationContext);
            long backOffTimeMs = settings.getBackOffTimeMs();
            Logger.logInfo("scheduling registration retry; backOffTimeMs: " + backOffTimeMs);

            // The resource is a format string that receives the back-off in milliseconds; for
            // example, a stored value of 30000 is shown as 30000 in the toast.
            String fmt = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.c2dmServiceNotAvailableErrMsg),
                    "3rd party bug: getString() failed for R.string.c2dmServiceNotAvailableErrMsg");
            EppToast.show(applicationContext, 
                    Check.Container.NonNullOrEmpty(
                            String.format(fmt, backOffTimeMs),
                            "3rd party bug: String.format()"));

            // The retry intent carries intentRetry_ and its category so that onReceive recognises
            // it on delivery.
            Intent intentToBeBroadcast = new Intent(intentRetry_);
            intentToBeBroadcast.addCategory(intentRetryCategory_);
            // Request code 0 and FLAG_ONE_SHOT give a PendingIntent that can be sent only once;
            // the alarm uses it when it fires.
            PendingIntent pendingIntent =
                    Check.Pointer.NonNull(
                            PendingIntent.getBroadcast(
                                    applicationContext,
                                    0,
                                    intentToBeBroadcast,
                                    PendingIntent.FLAG_ONE_SHOT),
                            "3rd party bug: PendingIntent.getBroadcast()");

            // ELAPSED_REALTIME counts from boot and does not wake the device, so the retry fires
            // the first time the device is awake after now plus the back-off.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + backOffTimeMs), pendingIntent);

            // The next outage waits twice as long: 30000 ms now schedules this retry and stores
            // 60000 for the next one. The alarm is already set, so a failed save only loses the
            // doubling.
            if (!settings.setBackOffTimeMs(backOffTimeMs*2))
            {
                Logger.logError("failed to save new backOffTimeMs to settings");
                return;
            }
        }
        else if (registrationError.equals(RegistrationResult.accountMissing_))
        {
            String errMsg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.googleAccountMissingErrMsg), 
                    "3rd party bug: getString() failed for R.string.googleAccountMissingErrMsg");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
            // The user is sent to the system screen for adding an account; if that screen is
            // missing, startAddAccountActivity throws after the toast has already been shown.
            startAddAccountActivity(applicationContext);
        }
        else if (registrationError.equals(RegistrationResult.authenticationFailed_))
        {
            String errMsg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.googleAuthenticationFailedErrMsg),
            "3rd party bug: getString() failed for R.string.googleAuthenticationFailedErrMsg");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
        }
        else if (registrationError.equals(RegistrationResult.tooManyRegistrations_))
        {
            String errMsg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.tooManyRegistrationsErrMsg),
            "3rd party bug: getString() failed for R.string.tooManyRegistrationsErrMsg");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
        }
        else if (registrationError.equals(RegistrationResult.invalidSender_))
        {
            String errMsg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.invalidSenderErrMsg),
            "3rd party bug: getString() failed for R.string.invalidSenderErrMsg");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
        }
        else if (registrationError.equals(RegistrationResult.phoneRegistrationError_))
        {
            String errMsg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.phoneRegistrationErrorErrMsg),
            "3rd party bug: getString() failed for R.string.phoneRegistrationErrorErrMsg");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
        }
        else
        {
            // Codes outside RegistrationResult are substituted into a format string so that the
            // raw code is still visible in the log and the toast.
            String fmt = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.c2dmUndocumentedRegistrationErrorErrMsg),
                    "3rd party bug: getString() failed for R.string.c2dmUndocumentedRegistrationErrorErrMsg");
            String errMsg = Check.Container.NonNullOrEmpty(
                    String.format(fmt, registrationError),
                    "3rd party bug: String.format()");
            Logger.logError(errMsg);
            EppToast.show(applicationContext, errMsg);
        }
    }

    /**
     * Handles a successful REGISTRATION broadcast: a registration_id extra takes precedence and is
     * sent on to the server, otherwise an unregistered extra clears the stored id. A broadcast
     * carrying neither extra is ignored without logging.
     */
    private void handleRegistrationAction(Context applicationContext, Intent intent)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(),
                "illegal argument: applicationContext != applicationContext.getApplicationContext()");
        Assert.Argument.NonNull(intent, "intent");

        String registrationId = intent.getStringExtra("registration_id");
        if (registrationId != null)
        {
            Logger.logInfo("got google c2dm registrationId: " + registrationId);
            String msg = Check.Container.NonNullOrEmpty(
                    applicationContext.getString(R.string.c2dmRegisteredMsg),
                    "3rd party bug: getString() failed for R.string.c2dmRegisteredMsg");
            Logger.logInfo(msg);
            EppToast.show(applicationContext, msg);
            // Forwarding happens after the toast, so the user sees the registered message even if
            // starting the service then throws.
            sendRegistrationIdToServer(applicationContext, registrationId);
        }
        else 
        {
            String unregistered = intent.getStringExtra("unregistered");
            if (unregistered != null)
            {
                Logger.logInfo("unregistered from google c2dm; removing registrationId");

                Settings settings = new Settings(applicationContext);
                // Passing null removes the stored registration id; if saving fails, the method
                // returns before the unregistered message is shown.
                if (!settings.setC2dmRegistrationId(null))
                {
                    Logger.logError("failed to remove registrationId from settings");
                    return;
                }
                String msg = Check.Container.NonNullOrEmpty(
                        applicationContext.getString(R.string.c2dmUnregisteredMsg),
                        "3rd party bug: getString() failed for R.string.c2dmUnregisteredMsg");
                Logger.logInfo(msg);
                EppToast.show(applicationContext, msg);
            }
        }
    }
    
    /**
     * Opens the system add-account settings screen; a missing handler is rethrown as
     * DeviceRuntimeException, which the catch in onReceive logs.
     */
    private void startAddAccountActivity(Context applicationContext)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(),
                "illegal argument: applicationContext != applicationContext.getApplicationContext()");

        Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise startActivity fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            applicationContext.startActivity(intent);
        }
        catch (ActivityNotFoundException anfe)
        {
            throw new DeviceRuntimeException("failed to start activity for action ACTION_ADD_ACCOUNT", anfe);
        }
        Logger.logDebug("started activity for action ACTION_ADD_ACCOUNT");
    }

    /**
     * Hands the registration id to UpdateAndroidDeviceKeyIntentService under the phoneKey extra
     * rather than contacting the server here. Failures are mapped to exception types:
     * SecurityException becomes EppClientInternalRuntimeException, while any other runtime
     * exception, or a null result from startService, becomes DeviceRuntimeException.
     */
    private void sendRegistrationIdToServer(Context applicationContext, String registrationId)
    {
        Assert.Argument.NonNull(applicationContext, "applicationContext");
        Assert.Expression.True(applicationContext == applicationContext.getApplicationContext(),
                "illegal argument: applicationContext != applicationContext.getApplicationContext()");
        Assert.Argument.NonNull(registrationId, "registrationId");

        Logger.logInfo("Sending to EPP Server registrationId: " + registrationId);

        Intent intent = new Intent(
                applicationContext,
                UpdateAndroidDeviceKeyIntentService.class);
        intent.putExtra("phoneKey", registrationId);

        ComponentName componentName = null;
        try
        {
            componentName = applicationContext.startService(intent);
        }
        catch (SecurityException se)
        {
            throw new EppClientInternalRuntimeException("failed to startService UpdateAndroidDeviceKeyIntentService", se);
        }
        catch (RuntimeException rte)
        {
            throw new DeviceRuntimeException("failed to startService UpdateAndroidDeviceKeyIntentService", rte);
        }

        // startService returns null when no matching service exists, which is reported as a device
        // failure.
        if (componentName == null)
        {
            throw new DeviceRuntimeException("UpdateAndroidDeviceKeyIntentService service not found");
        }
        Logger.logDebug("started service UpdateAndroidDeviceKeyIntentService");
    }
}
