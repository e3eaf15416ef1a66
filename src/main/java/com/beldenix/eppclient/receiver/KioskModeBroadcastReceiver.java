/*
 * Reacts to broadcasts that report the result of enabling or disabling kiosk mode through the
 * enterprise KioskMode API, and applies or lifts a matching set of device lockdowns. onReceive
 * checks the context, intent and action, then hands each result code to
 * KioskModeNotificationIntentService. On a zero result it runs three helpers in a fixed order: one
 * for safe mode and lock screen views, one for KioskMode features such as bars, multi-window and
 * hardware keys, and one for RestrictionPolicy items such as the home key and settings changes.
 * Each helper reads the current state and changes a setting only when it differs, so a repeated
 * broadcast changes nothing more. No state is kept between calls, and each helper gets its manager
 * from the application context itself.
 */
package com.beldenix.eppclient.receiver;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.service.KioskModeNotificationIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.KeyCode;
import com.beldenix.eppclient.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; all work happens in onReceive and the static helpers below, which act only on
 * the Context passed in.
 */
public class KioskModeBroadcastReceiver extends BroadcastReceiver {

    public KioskModeBroadcastReceiver() {
        Logger.logDebug("KioskModeBroadcastReceiver ctor");
    }

    /**
     * Failures are logged, not thrown. Any RuntimeException, NoClassDefFoundError or
     * IncompatibleClassChangeError (NoSuchMethodError included) raised below ends processing of
     * this broadcast, and any steps already applied stay in place.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Logger.logDebug("got intent");

            // A null context or intent is logged and ignored, so no notification is sent and
            // nothing on the device changes.
            if (context == null) {
                Logger.logDeviceRuntimeError("illegal argument: got null context");
                return;
            }
            if (intent == null) {
                Logger.logDeviceRuntimeError("illegal argument: got null intent");
                return;
            }

            final String action = intent.getAction();
            // A null action is logged the same way, and the else-if chain keeps the equals calls
            // below from running on null.
            if (action == null) {
                Logger.logDeviceRuntimeError("illegal argument: intent has null action");
            }

            else if (action.equals("edm.intent.action.enable.kiosk.mode.result")) {
                Logger.logDebug("intent action: edm.intent.action.enable.kiosk.mode.result");

                // The result extra defaults to -2000 when absent, which falls to the default
                // branch below. For example, a broadcast without the extra logs "failed to enable
                // KioskMode; errCode: -2000" and applies nothing.
                final int enableKioskModeResult = intent.getIntExtra("edm.intent.extra.kiosk.mode.result", -2000);
                // The notification service is started before the result is inspected, so it also
                // receives failures and the already-enabled case. If starting it throws, the
                // switch is skipped and no restrictions are applied for this broadcast. The id
                // sent is whatever Check.Container.NonNullOrEmpty returns for the action string.
                startKioskModeNotificationIntentService(context, Check.Container.NonNullOrEmpty("edm.intent.action.enable.kiosk.mode.result", "KioskMode.ACTION_ENABLE_KIOSK_MODE_RESULT"), enableKioskModeResult);

                // Only 0 triggers the lockdown. -1 is only logged as already enabled, and every
                // other value is logged as an error with its code.
                switch (enableKioskModeResult) {
                    case 0:
                        Logger.logInfo("KioskMode enabled");
                        // The three helpers run in this order and independently. If one returns
                        // early after logging, for example because the enterprise policy service
                        // is missing, the next still runs; an exception from one skips the rest.
                        disableBypassKioskMode(context);
                        enableKioskModeRestrictions(context);
                        enableKioskModeRestrictionPolicy(context);
                        break;
                    case -1:
                        Logger.logWarn("KioskMode already enabled");
                        break;
                    default:
                        Logger.logError("failed to enable KioskMode; errCode: " + enableKioskModeResult);
                    }
                }

            else if (action.equals("edm.intent.action.disable.kiosk.mode.result")) {
                Logger.logDebug("intent action: edm.intent.action.disable.kiosk.mode.result");

                // Same -2000 default as the enable branch, but with no separate -1 case here, so
                // every non-zero result is logged as a failure.
                final int disableKioskModeResult = intent.getIntExtra("edm.intent.extra.kiosk.mode.result", -2000);
                startKioskModeNotificationIntentService(context, Check.Container.NonNullOrEmpty("edm.intent.action.disable.kiosk.mode.result", "KioskMode.ACTION_DISABLE_KIOSK_MODE_RESULT"), disableKioskModeResult);
                switch (disableKioskModeResult) {
                    case 0:
                        Logger.logInfo("KioskMode disabled");
                        // Mirrors the enable branch step for step, lifting what it imposed in the
                        // same order: safe mode and lock screen views, then KioskMode features,
                        // then the restriction policy.
                        enableBypassKioskMode(context);
                        disableKioskModeRestrictions(context);
                        disableKioskModeRestrictionPolicy(context);
                        break;
                    default:
                        Logger.logError("failed to disable KioskMode; errCode: " + disableKioskModeResult);
                    }
                }

            else if (action.equals("edm.intent.action.unexpected.kiosk.behavior")) {
                // Only logged; this action starts no notification and changes no setting.
                Logger.logWarn("intent action: edm.intent.action.unexpected.kiosk.behavior");
            }

            else {
                // Any other action is logged as a device error and ignored.
                Logger.logDeviceRuntimeError("illegal argument: intent has invalid action: " + action);
            }
        } catch (final RuntimeException exc) {
            // RuntimeExceptions from the platform calls or the helpers are logged as runtime
            // errors, kept apart from the linkage errors handled below.
            Logger.logRuntimeError("onReceive() failed", exc);
        } catch (final NoClassDefFoundError exc) {
            // Linkage errors arise when a class or method used here is absent from the device's
            // platform. They are logged as device errors so the broadcast ends without an uncaught
            // error.
            Logger.logDeviceRuntimeError("onReceive() failed", exc);
        } catch (final IncompatibleClassChangeError exc) {
            Logger.logDeviceRuntimeError("onReceive() failed", exc);
        }
    }




    /**
     * Sends the action as kioskModeNotificationId and the result code as
     * kioskModeNotificationResult to KioskModeNotificationIntentService through an explicit
     * intent. A SecurityException is rethrown as EppClientInternalRuntimeException, and any other
     * RuntimeException or a null component name as DeviceRuntimeException, so the caller's switch
     * never runs after a failed start.
     */
    private static void startKioskModeNotificationIntentService(final Context context, final String kioskModeNotificationId, final int kioskModeNotificationResult) {
        Assert.Argument.NonNull(context, "context");
        Assert.Argument.NonNullOrEmpty(kioskModeNotificationId, "kioskModeNotificationId");

        final Context applicationContext = Check.Pointer.NonNull(context.getApplicationContext(), "3rd party bug: context.getApplicationContext()");
        final Intent serviceIntent = new Intent(applicationContext, KioskModeNotificationIntentService.class);
        serviceIntent.putExtra("kioskModeNotificationId", kioskModeNotificationId);
        serviceIntent.putExtra("kioskModeNotificationResult", kioskModeNotificationResult);
        ComponentName serviceComponentName;
        try {
            // startService returns null when no matching service can be resolved; the check after
            // the try turns that into an exception.
            serviceComponentName = applicationContext.startService(serviceIntent);
        } catch (final SecurityException exc) {
            throw new EppClientInternalRuntimeException("failed to startService KioskModeNotificationIntentService", exc);
        } catch (final RuntimeException exc) {
            throw new DeviceRuntimeException("failed to startService KioskModeNotificationIntentService", exc);
        }
        if (serviceComponentName == null) {
            // the service should always be present; treated as a device error
            throw new DeviceRuntimeException("KioskModeNotificationIntentService service not found");
        }
        Logger.logDebug("started service KioskModeNotificationIntentService");
    }


    /**
     * Imposes the KioskMode lockdown one feature at a time. It turns off air command, air view,
     * smart clip, multi-window and the task manager, hides the navigation, status and system bars,
     * then blocks hardware keys. A false return from a setter is logged, not thrown, so one
     * refusal does not stop the remaining steps.
     */
    private static void enableKioskModeRestrictions(final Context context) {
        Assert.Argument.NonNull(context, "context");

        final KioskMode kioskMode = Check.Pointer.NonNull(KioskMode.getInstance(context.getApplicationContext()), "failed to get KioskMode");

        // Only the air command, air view and smart clip calls are guarded against
        // NoSuchMethodError, so a device without them skips just that step. The same error from
        // any later call here propagates to onReceive and ends the rest of the lockdown.
        try {
            if (kioskMode.isAirCommandModeAllowed()) {
                if (kioskMode.allowAirCommandMode(false)) {
                    Logger.logDebug("AirCommandMode dissallowed");
                } else {
                    Logger.logError("failed to dissallow AirCommandMode");
                }
            }
        } catch (final NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("AirCommand not supported", exc);
        }

        try {
            if (kioskMode.isAirViewModeAllowed()) {
                if (kioskMode.allowAirViewMode(false)) {
                    Logger.logDebug("AirViewMode dissallowed");
                } else {
                    Logger.logError("failed to dissallow AirViewMode");
                }
            }
        } catch (NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("AirView not supported", exc);
        }

        try {
            if (kioskMode.isSmartClipModeAllowed()) {
                if (kioskMode.allowSmartClipMode(false)) {
                    Logger.logDebug("SmartClipMode dissallowed");
                } else {
                    Logger.logError("failed to dissallow SmartClipMode");
                }
            }
        } catch (final NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("SmartClip not supported", exc);
        }

        if (kioskMode.isMultiWindowModeAllowed()) {
            if (kioskMode.allowMultiWindowMode(false)) {
                Logger.logDebug("MultiWindowMode dissallowed");
            } else {
                Logger.logError("failed to dissallow MultiWindowMode");
            }
        }

        // The bar steps are inverted compared with the allow steps: they check whether the bar is
        // already hidden, and hiding passes true.
        if (!kioskMode.isNavigationBarHidden()) {
            if (kioskMode.hideNavigationBar(true)) {
                Logger.logDebug("NavigationBar hidden");
            } else {
                Logger.logError("failed to hide NavigationBar");
            }
        }

        if (!kioskMode.isStatusBarHidden()) {
            if (kioskMode.hideStatusBar(true)) {
                Logger.logDebug("StatusBar hidden");
            } else {
                Logger.logError("failed to hide StatusBar");
            }
        }

        if (!kioskMode.isSystemBarHidden()){
            if (kioskMode.hideSystemBar(true)) {
                Logger.logDebug("SystemBar hidden");
            } else {
                Logger.logError("failed to hide SystemBar");
            }
        }

        if (kioskMode.isTaskManagerAllowed()) {
            if (kioskMode.allowTaskManager(false)) {
                Logger.logDebug("TaskManager dissallowed");
            } else {
                Logger.logError("failed to dissallow TaskManager");
            }
        }

        // A null key list is logged and the key step is skipped; an empty list makes the loop do
        // nothing.
        final List<Integer> hardwareKeyList = kioskMode.getHardwareKeyList();
        if (hardwareKeyList != null) {
            Logger.logDebug("device has " + hardwareKeyList.size() + " HardwareKey(s)");
            for (int idx = 0; idx < hardwareKeyList.size(); idx++) {
                final int hwKeyId = hardwareKeyList.get(idx);
                // Keys already blocked are skipped, and so are keys that KeyCode.isBlockable
                // rejects, so neither kind is ever passed to allowHardwareKeys.
                if (kioskMode.isHardwareKeyAllowed(hwKeyId)) {
                	if (!KeyCode.isBlockable(hwKeyId)) { 
                		Logger.logDebug("skipping non-blockable HardwareKey " + hwKeyId);
                	} else {
                        // Keys are blocked one per call, each in a fresh single-entry list, so
                        // each result speaks for that key alone. Exactly one returned entry counts
                        // as success; any other size, zero included, is logged for that key and
                        // the loop goes on. For example, three blockable keys with one already
                        // blocked make two allowHardwareKeys calls.
                        final List<Integer> hardwareKeysToDissallow = new ArrayList<Integer>();
                        hardwareKeysToDissallow.add(hwKeyId);
	                    final List<Integer> dissallowedHardwareKeys = kioskMode.allowHardwareKeys(hardwareKeysToDissallow, false);
	                    if (dissallowedHardwareKeys != null) {
	                    	if (dissallowedHardwareKeys.size() == 1) {
	                    	    Logger.logDebug("HardwareKey " + hwKeyId + " dissallowed");
	                    	} else {
	                    		Logger.logError("failed to dissallow HardwareKey " + hwKeyId);
	                    	}
	                    } else {
	                    	// A null return is logged apart from a wrong-size result, so the log
	                    	// tells the two cases apart.
	                    	Logger.logError("failed to dissallow HardwareKey " + hwKeyId + "; allowHardwareKeys() failed");
	                    }
	                }
                } else {
                    Logger.logDebug("HardwareKey " + hwKeyId + " already dissallowed");
                }
            }
        } else {
            Logger.logError("failed to getHardwareKeyList");
        }
    }


    /**
     * Reverses enableKioskModeRestrictions with the same check-then-set pattern. The
     * NoSuchMethodError guards again cover only the first three features, and false results are
     * again logged while the remaining steps continue.
     */
    private static void disableKioskModeRestrictions(final Context context) {
        Assert.Argument.NonNull(context, "context");

        final KioskMode kioskMode = Check.Pointer.NonNull(KioskMode.getInstance(context.getApplicationContext()), "failed to get KioskMode");


        try {
            if (!kioskMode.isAirCommandModeAllowed()) {
                if (kioskMode.allowAirCommandMode(true)) {
                    Logger.logDebug("AirCommandMode allowed");
                } else {
                    Logger.logError("failed to allow AirCommandMode");
                }
            }
        } catch (NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("AirCommand not supported", exc);
        }

        try {
            if (!kioskMode.isAirViewModeAllowed()) {
                if (kioskMode.allowAirViewMode(true)) {
                    Logger.logDebug("AirViewMode allowed");
                } else {
                    Logger.logError("failed to allow AirViewMode");
                }
            }
        } catch (NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("AirView not supported", exc);
        }

        try {
            if (!kioskMode.isSmartClipModeAllowed()) {
                if (kioskMode.allowSmartClipMode(true)) {
                    Logger.logDebug("SmartClipMode allowed");
                } else {
                    Logger.logError("failed to allow SmartClipMode");
                }
            }
        } catch (NoSuchMethodError exc) {
            Logger.logDeviceRuntimeError("SmartClip not supported", exc);
        }


        if (!kioskMode.isMultiWindowModeAllowed()) {
            if (kioskMode.allowMultiWindowMode(true)) {
                Logger.logDebug("MultiWindowMode allowed");
            } else {
                Logger.logError("failed to allow MultiWindowMode");
            }
        }

        if (kioskMode.isNavigationBarHidden()) {
            if (kioskMode.hideNavigationBar(false)) {
                Logger.logDebug("NavigationBar shown");
            } else {
                Logger.logError("failed to show NavigationBar");
            }
        }

        if (kioskMode.isStatusBarHidden()) {
            if (kioskMode.hideStatusBar(false)) {
                Logger.logDebug("StatusBar shown");
            } else {
                Logger.logError("failed to show StatusBar");
            }
        }

        if (kioskMode.isSystemBarHidden()) {
            if (kioskMode.hideSystemBar(false)) {
                Logger.logDebug("SystemBar shown");
            } else {
                Logger.logError("failed to show SystemBar");
            }
        }

        if (!kioskMode.isTaskManagerAllowed()) {
            if (kioskMode.allowTaskManager(true)) {
                Logger.logDebug("TaskManager allowed");
            } else {
                Logger.logError("failed to allow TaskManager");
            }
        }

        // Unlike the enable side, this walks only the keys KioskMode reports as blocked and does
        // not consult KeyCode.isBlockable, so every key in that list is offered for allowing.
        final List<Integer> blockedHardwareKeys = kioskMode.getAllBlockedHardwareKeys();
        if (blockedHardwareKeys != null) {
            Logger.logDebug("device has " + blockedHardwareKeys.size() + " blocked HardwareKey(s)");
            for (int idx = 0; idx < blockedHardwareKeys.size(); idx++) {
                final int hwKeyId = blockedHardwareKeys.get(idx);
                // One key per call, as when blocking: a single-entry result means that key was
                // allowed, and anything else is logged before the loop moves on.
                final List<Integer> hardwareKeysToAllow = new ArrayList<Integer>();
                hardwareKeysToAllow.add(hwKeyId);
                final List<Integer> allowedHardwareKeys = kioskMode.allowHardwareKeys(hardwareKeysToAllow, true);
                if (allowedHardwareKeys != null) {
                	if (allowedHardwareKeys.size() == 1) {
                	    Logger.logDebug("HardwareKey " + hwKeyId + " allowed");
                	} else {
                		Logger.logError("failed to allow HardwareKey " + hwKeyId);
                	}
                } else {
                	Logger.logError("failed to allow HardwareKey " + hwKeyId + "; allowHardwareKeys() failed");
                }
            }
        } else {
            Logger.logError("failed to getAllBlockedHardwareKeys");
        }
    }


    /**
     * Re-enables the home key, settings changes and status bar expansion that
     * enableKioskModeRestrictionPolicy turns off. A missing enterprise policy service or
     * restriction policy is logged and the method returns normally without changing anything.
     */
    private static void disableKioskModeRestrictionPolicy(final Context context) {
        Assert.Argument.NonNull(context, "context");

        // The enterprise_policy system service is cast to EnterpriseDeviceManager. A null result
        // is handled just below, but the cast itself relies on the service being that type.
        final EnterpriseDeviceManager enterpriseDeviceManager =
                (EnterpriseDeviceManager) Check.Pointer.NonNull(context.getApplicationContext(), "failed to getApplicationContext()").
                        getSystemService("enterprise_policy");

        if (enterpriseDeviceManager == null) {
            Logger.logDeviceRuntimeError("EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
            return;
        }

        final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        if (restrictionPolicy == null) {
            Logger.logDeviceRuntimeError("failed to getRestrictionPolicy()");
            return;
        }

        if (!restrictionPolicy.isHomeKeyEnabled()) {
            if (restrictionPolicy.setHomeKeyState(true)) {
                Logger.logDebug("HomeKey enabled");
            } else {
                Logger.logError("failed to enable HomeKey");
            }
        }

        // isSettingsChangesAllowed is passed false here and in enableKioskModeRestrictionPolicy,
        // so both directions query the setting the same way.
        if (!restrictionPolicy.isSettingsChangesAllowed(false)) {
            if (restrictionPolicy.allowSettingsChanges(true)) {
                Logger.logDebug("SettingsChanges allowed");
            } else {
                Logger.logError("failed to allow SettingsChanges");
            }
        }

        if (!restrictionPolicy.isStatusBarExpansionAllowed()) {
            if (restrictionPolicy.allowStatusBarExpansion(true)) {
                Logger.logDebug("StatusBarExpansion allowed");
            } else {
                Logger.logError("failed to allow StatusBarExpansion");
            }
        }
    }


    /**
     * Counterpart of disableKioskModeRestrictionPolicy with every test and value inverted. The
     * home key, settings changes and status bar expansion are each turned off only if currently
     * on, and a false return from one setter is logged without stopping the next.
     */
    private static void enableKioskModeRestrictionPolicy(final Context context) {
        Assert.Argument.NonNull(context, "context");

        final EnterpriseDeviceManager enterpriseDeviceManager =
                (EnterpriseDeviceManager) Check.Pointer.NonNull(context.getApplicationContext(), "failed to getApplicationContext()").
                        getSystemService("enterprise_policy");

        if (enterpriseDeviceManager == null) {
            Logger.logDeviceRuntimeError("EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
            return;
        }

        final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        if (restrictionPolicy == null) {
            Logger.logDeviceRuntimeError("failed to getRestrictionPolicy()");
            return;
        }

        if (restrictionPolicy.isHomeKeyEnabled()) {
            if (restrictionPolicy.setHomeKeyState(false)) {
                Logger.logDebug("HomeKey disabled");
            } else {
                Logger.logError("failed to disable HomeKey");
            }
        }

        if (restrictionPolicy.isSettingsChangesAllowed(false)) {
            if (restrictionPolicy.allowSettingsChanges(false)) {
                Logger.logDebug("SettingsChanges dissallowed");
            } else {
                Logger.logError("failed to dissallow SettingsChanges");
            }
        }

        if (restrictionPolicy.isStatusBarExpansionAllowed()) {
            if (restrictionPolicy.allowStatusBarExpansion(false)) {
                Logger.logDebug("StatusBarExpansion dissallowed");
            } else {
                Logger.logError("failed to dissallow StatusBarExpansion");
            }
        }
    }


    /**
     * Runs first after kiosk mode is enabled and turns off safe mode and lock screen views 1 and
     * 2, each only when currently allowed. It gets the restriction policy as the other policy
     * helpers do and, like them, logs and returns when the service or policy is missing; unlike
     * them, it logs successes at info level.
     */
    private static void disableBypassKioskMode(final Context context) {
        Assert.Argument.NonNull(context, "context");

        final EnterpriseDeviceManager enterpriseDeviceManager =
                (EnterpriseDeviceManager) Check.Pointer.NonNull(context.getApplicationContext(), "failed to getApplicationContext()").
                        getSystemService("enterprise_policy");

        if (enterpriseDeviceManager == null) {
            Logger.logDeviceRuntimeError("EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
            return;
        }

        final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        if (restrictionPolicy == null) {
            Logger.logDeviceRuntimeError("failed to getRestrictionPolicy()");
            return;
        }

        if (restrictionPolicy.isSafeModeAllowed()) {
            if (restrictionPolicy.allowSafeMode(false)) {
                Logger.logInfo("SafeMode disabled");
            } else {
                Logger.logError("failed to disable SafeMode");
            }
        }

        // 1: LOCKSCREEN_MULTIPLE_WIDGET_VIEW
        if (restrictionPolicy.isLockScreenViewAllowed(1)) {
            if (restrictionPolicy.allowLockScreenView(1, false)) {
                Logger.logInfo("LOCKSCREEN_MULTIPLE_WIDGET_VIEW disabled");
            } else {
                Logger.logError("failed to disable LOCKSCREEN_MULTIPLE_WIDGET_VIEW");
            }
        }

        // 2: LOCKSCREEN_SHORTCUTS_VIEW
        if (restrictionPolicy.isLockScreenViewAllowed(2)) {
            if (restrictionPolicy.allowLockScreenView(2, false)) {
                Logger.logInfo("LOCKSCREEN_SHORTCUTS_VIEW disabled");
            } else {
                Logger.logError("failed to disable LOCKSCREEN_SHORTCUTS_VIEW");
            }
        }
    }


    /**
     * Runs first after kiosk mode is disabled and reverses disableBypassKioskMode. Safe mode and
     * lock screen views 1 and 2 are allowed again wherever they are currently disallowed, with the
     * same early return when the service or policy is missing.
     */
    private static void enableBypassKioskMode(final Context context) {
        Assert.Argument.NonNull(context, "context");

        final EnterpriseDeviceManager enterpriseDeviceManager =
                (EnterpriseDeviceManager) Check.Pointer.NonNull(context.getApplicationContext(), "failed to getApplicationContext()").
                        getSystemService("enterprise_policy");

        if (enterpriseDeviceManager == null) {
            Logger.logDeviceRuntimeError("EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
            return;
        }

        final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        if (restrictionPolicy == null) {
            Logger.logDeviceRuntimeError("failed to getRestrictionPolicy()");
            return;
        }

        if (!restrictionPolicy.isSafeModeAllowed()) {
            if (restrictionPolicy.allowSafeMode(true)) {
                Logger.logInfo("SafeMode enabled");
            } else {
                Logger.logError("failed to enable SafeMode");
            }
        }

        // 1: LOCKSCREEN_MULTIPLE_WIDGET_VIEW
        if (!restrictionPolicy.isLockScreenViewAllowed(1)) {
            if (restrictionPolicy.allowLockScreenView(1, true)) {
                Logger.logInfo("LOCKSCREEN_MULTIPLE_WIDGET_VIEW enabled");
            } else {
                Logger.logError("failed to enable LOCKSCREEN_MULTIPLE_WIDGET_VIEW");
            }
        }

        // 2: LOCKSCREEN_SHORTCUTS_VIEW
        if (!restrictionPolicy.isLockScreenViewAllowed(2)) {
            if (restrictionPolicy.allowLockScreenView(2, true)) {
                Logger.logInfo("LOCKSCREEN_SHORTCUTS_VIEW enabled");
            } else {
                Logger.logError("failed to enable LOCKSCREEN_SHORTCUTS_VIEW");
            }
        }
    }

}
