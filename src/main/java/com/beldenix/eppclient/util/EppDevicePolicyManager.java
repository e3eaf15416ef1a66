/*
 * Wraps the platform DevicePolicyManager so the rest of the client reaches device-admin policy
 * through one object tied to this app's EppDeviceAdminReceiver component. The constructor resolves
 * the application context, builds that component and fetches the system service. Each instance
 * method then forwards to the service, passing the component where the platform call is per-admin.
 * Calls that older platform levels lack are looked up once by reflection in static initializers.
 * Each lookup leaves either a Method or a stored exception in a pair of static fields. The
 * matching instance method then invokes the Method, rethrows the stored exception, or throws
 * IllegalStateException when the SDK level is too low.
 */
package com.beldenix.eppclient.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.receiver.EppDeviceAdminReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each instance holds only the two final fields set in the constructor. The reflective lookups are
 * static and shared by every instance; they run once when the class is initialized, no later than
 * the first constructor call.
 */
public class EppDevicePolicyManager {
  /**
   * A constructed object always holds a non-null manager and component, because failing to get the
   * application context or the policy service ends in DeviceRuntimeException. The check on the
   * context argument itself sits outside both try blocks, so its failure is not rewrapped.
   */
  public EppDevicePolicyManager(Context context) {
    Check.Pointer.NonNull(context, "context");
    Context applicationContext;
    // note: looks stupid, but circumvents a 3rd party bug
    try {
      // Both the component and the service below come from this application context, not from the
      // context passed in. Any NullPointerException raised here, by the call or by the check on
      // its result, becomes a DeviceRuntimeException carrying the caught exception.
      applicationContext = Check.Pointer.NonNull(
          context.getApplicationContext(), "3rd party bug: context.getApplicationContext()");
    } catch(NullPointerException exc) {
      throw new DeviceRuntimeException("failed to getApplicationContext", exc);
    }
    // The component names EppDeviceAdminReceiver within this application's package. Every
    // per-admin call below passes it, so policies are set and read for that receiver only;
    // IsAdminActive reports whether the platform currently lists it as an active admin.
    eppDeviceAdminReceiverComponentName = new ComponentName(
        applicationContext, EppDeviceAdminReceiver.class);
    try {
      // getSystemService can return null, so the cast result is checked. A null result is reported
      // as DeviceRuntimeException naming the service constant rather than failing later on first
      // use.
      devicePolicyManager =
          Check.Pointer.NonNull(
              (DevicePolicyManager)applicationContext.
              getSystemService(Context.DEVICE_POLICY_SERVICE),
              "applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE)");
    } catch(NullPointerException exc) {
      throw new DeviceRuntimeException(
          "DevicePolicyManager system service not found for valid name: "
          + Context.DEVICE_POLICY_SERVICE, exc);
    }
  }


  // get the maximum password length for the given quality
  // quality: one of DevicePolicyManager.PASSWORD_QUALITY_***
  public int GetPasswordMaximumLength(int quality) {
    // Unlike the other password getters this one takes no admin component. The platform reports
    // the limit for the quality value given, and the result is passed through unchanged.
    return devicePolicyManager.getPasswordMaximumLength(quality);
  }


  ////
  // proxy
  ////

  public int GetCurrentFailedPasswordAttempts() {
    // Passes no component, so the count is the platform's device-wide value rather than one scoped
    // to this admin.
    return devicePolicyManager.getCurrentFailedPasswordAttempts();
  }

  /**
   * Reads the limit stored for this admin's component. The getters in this group return whatever
   * the platform returns, with no checks or conversion.
   */
  public int GetMaximumFailedPasswordsForWipe() {
    return devicePolicyManager.getMaximumFailedPasswordsForWipe(
        eppDeviceAdminReceiverComponentName);
  }

  /**
   * The value is in milliseconds, matching SetMaximumTimeToLock, and is read for this admin's
   * component.
   */
  public long GetMaximumTimeToLock() {
    return devicePolicyManager.getMaximumTimeToLock(
        eppDeviceAdminReceiverComponentName);
  }

  public int GetPasswordMinimumLength() {
    return devicePolicyManager.getPasswordMinimumLength(
        eppDeviceAdminReceiverComponentName);
  }

  public int GetPasswordQuality() {
    return devicePolicyManager.getPasswordQuality(
        eppDeviceAdminReceiverComponentName);
  }

  /**
   * Takes no component, so the platform judges the current password against the password policies
   * in force on the device, not only this admin's.
   */
  public boolean IsActivePasswordSufficient() {
    return devicePolicyManager.isActivePasswordSufficient();
  }

  /**
   * Callers can check this before using the setters below, which act on behalf of the same
   * component.
   */
  public boolean IsAdminActive() {
    return devicePolicyManager.isAdminActive(
        eppDeviceAdminReceiverComponentName);
  }

  /**
   * Device-wide call with no component. It returns nothing, so a failure can only surface as an
   * exception from the platform.
   */
  public void LockNow() {
    devicePolicyManager.lockNow();
  }

  /**
   * The wrapper keeps the same component and manager afterwards; IsAdminActive shows the resulting
   * state.
   */
  public void RemoveActiveAdmin() {
    devicePolicyManager.removeActiveAdmin(eppDeviceAdminReceiverComponentName);
  }

  /**
   * The password and flags go to the platform unchanged, and its boolean result is returned. The
   * flags are the platform's reset flags, not values defined here.
   */
  public boolean ResetPassword(String password, int flags) {
    return devicePolicyManager.resetPassword(password, flags);
  }

  /**
   * num goes straight to the platform for this admin with no range check here, so zero, negative
   * or large values are handled only by the platform.
   */
  public void SetMaximumFailedPasswordsForWipe(int num) {
    devicePolicyManager.setMaximumFailedPasswordsForWipe(
        eppDeviceAdminReceiverComponentName, num);
  }

  /**
   * timeMs is in milliseconds and passes unchecked to the platform for this admin's component.
   */
  public void SetMaximumTimeToLock(long timeMs) {
    devicePolicyManager.setMaximumTimeToLock(
        eppDeviceAdminReceiverComponentName, timeMs);
  }

  /**
   * length passes to the platform without validation. GetPasswordMinimumLength reads back the
   * value stored for the same component.
   */
  public void SetPasswordMinimumLength(int length) {
    devicePolicyManager.setPasswordMinimumLength(
        eppDeviceAdminReceiverComponentName, length);
  }

  // set the quality required. use DevicePolicyManager.PASSWORD_QUALITY_***
  public void SetPasswordQuality(int quality) {
    // Only PASSWORD_QUALITY_COMPLEX is gated. On a device whose SDK_INT is below honeycomb_ it
    // throws IllegalStateException naming the required platform, before any platform call. Every
    // other value passes straight through.
    if(quality == PASSWORD_QUALITY_COMPLEX && Build.VERSION.SDK_INT <
        AndroidVersion.honeycomb_) {
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for PASSWORD_QUALITY_COMPLEX");
    }
    // Reached for every quality on newer levels, and for every quality except the complex one on
    // older levels.
    devicePolicyManager.setPasswordQuality(
        eppDeviceAdminReceiverComponentName, quality);
  }

  /**
   * flags go to the platform unchanged. The call passes no component, so it acts on the whole
   * device rather than for one admin.
   */
  public void WipeData(int flags) {
    devicePolicyManager.wipeData(flags);
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public long GetPasswordExpiration() {
    // The static initializer leaves this Method null in two cases. Either the lookup failed and
    // left a stored exception, or the SDK level was too low and left both fields null. The same
    // guard opens each reflective wrapper below.
    if(methodGetPasswordExpiration_ == null) {
      if(methodGetPasswordExpirationException_ != null) {
        // Rethrows the exception object created during class initialization, so every failing call
        // throws that same instance, with the stack trace captured when it was built.
        throw Check.Pointer.NonNull(methodGetPasswordExpirationException_);
      }
      // With no stored exception, the static block leaves the Method null only when SDK_INT is
      // below honeycomb_. This assertion records that invariant before the version error is
      // thrown.
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      // Example: on a device below honeycomb_ the static block skipped the lookup and logged a
      // warning. Each call then lands here and throws IllegalStateException, with text built from
      // AndroidVersion's platform and name for honeycomb_.
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for GetPasswordExpiration");
    }
    // The array matches the single ComponentName parameter the Method was looked up with. A
    // different length or type would make invoke throw IllegalArgumentException.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName };
    try {
      // invoke boxes the primitive long result into an Object; the cast to Long and implicit
      // unboxing turn it back into the returned long. All three reflective exceptions are handed
      // to a DeviceRuntimeException. An exception thrown by the platform method itself arrives
      // wrapped in InvocationTargetException.
      return (Long)Check.Pointer.NonNull(methodGetPasswordExpiration_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException("failed to GetPasswordExpiration", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException("failed to GetPasswordExpiration", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException("failed to GetPasswordExpiration", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public long GetPasswordExpirationTimeout() {
    // Same guard as GetPasswordExpiration, using this method's own pair of static fields, so each
    // wrapper reports only its own lookup failure.
    if(methodGetPasswordExpirationTimeout_ == null) {
      if(methodGetPasswordExpirationTimeoutException_ != null) {
        throw Check.Pointer.NonNull(
            methodGetPasswordExpirationTimeoutException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
           ") required for GetPasswordExpirationTimeout");
    }
    // One ComponentName argument, matching the parameter list used in the static lookup for this
    // method.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName };
    try {
      // The boxed Long from invoke is unboxed to the returned long. A failing platform call comes
      // back as InvocationTargetException and is rewrapped like the other reflective errors.
      return (Long)Check.Pointer.NonNull(
          methodGetPasswordExpirationTimeout_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to GetPasswordExpirationTimeout", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to GetPasswordExpirationTimeout", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to GetPasswordExpirationTimeout", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public void SetPasswordExpirationTimeout(long timeout) {
    // The guard has the same shape as the getters': rethrow the stored lookup exception, otherwise
    // fail with IllegalStateException below honeycomb_.
    if(methodSetPasswordExpirationTimeout_ == null) {
      if(methodSetPasswordExpirationTimeoutException_ != null) {
        throw Check.Pointer.NonNull(
            methodSetPasswordExpirationTimeoutException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for SetPasswordExpirationTimeout");
    }
    // The long timeout is autoboxed to Long in the array, and invoke unwraps it to the primitive
    // long parameter. The order ComponentName, long must match the looked-up signature.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName, timeout };
    try {
      // The invoke result is discarded because the platform setter returns nothing; only an
      // exception reports failure.
      Check.Pointer.NonNull(methodSetPasswordExpirationTimeout_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to SetPasswordExpirationTimeout", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to SetPasswordExpirationTimeout", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to SetPasswordExpirationTimeout", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public int GetStorageEncryptionStatus() {
    // Follows the same guard; this method's lookup alone uses an empty parameter list.
    if(methodGetStorageEncryptionStatus_ == null) {
      if(methodGetStorageEncryptionStatusException_ != null) {
        throw Check.Pointer.NonNull(methodGetStorageEncryptionStatusException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for GetStorageEncryptionStatus");
    }
    // The array is empty because the looked-up method takes no parameters, not even the admin
    // component, so the status is for the device rather than for this admin.
    final Object arguments[] = new Object[] {};
    try {
      // The boxed Integer from invoke is unboxed to the returned int, which is the platform's
      // status code passed through unchanged.
      return (Integer)Check.Pointer.NonNull(
          methodGetStorageEncryptionStatus_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryptionStatus", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryptionStatus", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryptionStatus", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public boolean GetStorageEncryption() {
    // Same guard pattern, tied to the storage-encryption getter's own field pair.
    if(methodGetStorageEncryption_ == null) {
      if(methodGetStorageEncryptionException_ != null) {
        throw Check.Pointer.NonNull(methodGetStorageEncryptionException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for GetStorageEncryption");
    }
    // Passes this admin's component, so the platform answers for that component, unlike
    // GetStorageEncryptionStatus above.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName };
    try {
      // invoke returns a boxed Boolean, which is unboxed on return.
      return (Boolean)Check.Pointer.NonNull(
          methodGetStorageEncryption_).invoke(devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryption", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryption", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to GetStorageEncryption", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_ == true
  ////

  public int SetStorageEncryption(boolean encrypt) {
    // Same guard as the other honeycomb_ wrappers, so on older levels no platform call is
    // attempted.
    if(methodSetStorageEncryption_ == null) {
      if(methodSetStorageEncryptionException_ != null) {
        throw Check.Pointer.NonNull(methodSetStorageEncryptionException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.honeycomb_,
          "Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.honeycomb_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.honeycomb_).getName() +
          ") required for SetStorageEncryption");
    }
    // encrypt is autoboxed to Boolean and unwrapped by invoke into the boolean parameter. The
    // order ComponentName, then boolean, must match the lookup's parameter types.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName, encrypt };
    try {
      // Unlike the other setters this one returns the platform's int result, unboxed from the
      // Integer that invoke yields.
      return (Integer)Check.Pointer.NonNull(
          methodSetStorageEncryption_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to SetStorageEncryption", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to SetStorageEncryption", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to SetStorageEncryption", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_ == true
  ////

  public boolean GetCameraDisabled() {
    // Gated on iceCreamSandwich_ rather than honeycomb_, the same level its static lookup checks.
    if(methodGetCameraDisabled_ == null) {
      if(methodGetCameraDisabledException_ != null) {
        throw Check.Pointer.NonNull(methodGetCameraDisabledException_);
      }
      // This assertion holds whenever the lookup was skipped. It checks the iceCreamSandwich_
      // level, and the message below names that level's platform.
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.iceCreamSandwich_,
          "Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.iceCreamSandwich_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.iceCreamSandwich_).getName() +
          ") required for GetCameraDisabled");
    }
    // A single ComponentName argument, so the camera state is read for this admin.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName };
    try {
      return (Boolean)Check.Pointer.NonNull(
          methodGetCameraDisabled_).invoke(devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to GetCameraDisabled", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to GetCameraDisabled", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to GetCameraDisabled", exc);
    }
  }


  ////
  // Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_ == true
  ////

  public void SetCameraDisabled(boolean disabled) {
    // Uses the same iceCreamSandwich_ guard as GetCameraDisabled. The two use separate static
    // field pairs, so one lookup can succeed while the other failed.
    if(methodSetCameraDisabled_ == null) {
      if(methodSetCameraDisabledException_ != null) {
        throw Check.Pointer.NonNull(methodSetCameraDisabledException_);
      }
      Assert.Expression.True(
          Build.VERSION.SDK_INT < AndroidVersion.iceCreamSandwich_,
          "Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_");
      throw new IllegalStateException(
          "Android >= " + new AndroidVersion(
          AndroidVersion.iceCreamSandwich_).getPlatform() + " (" +
          new AndroidVersion(AndroidVersion.iceCreamSandwich_).getName() +
          ") required for SetCameraDisabled");
    }
    // disabled is autoboxed to Boolean, and the array order must match the ComponentName, boolean
    // parameter list used in the lookup.
    final Object arguments[] = new Object[] {
        eppDeviceAdminReceiverComponentName, disabled };
    try {
      // The result is discarded; success shows only as the absence of an exception.
      Check.Pointer.NonNull(methodSetCameraDisabled_).invoke(
          devicePolicyManager, arguments);
    } catch(IllegalArgumentException exc) {
      throw new DeviceRuntimeException(
          "failed to SetCameraDisabled", exc);
    } catch(IllegalAccessException exc) {
      throw new DeviceRuntimeException(
          "failed to SetCameraDisabled", exc);
    } catch(InvocationTargetException exc) {
      throw new DeviceRuntimeException(
          "failed to SetCameraDisabled", exc);
    }
  }


  /**
   * Set once in the constructor and passed to every per-admin call; it identifies this app's
   * EppDeviceAdminReceiver to the platform.
   */
  private final ComponentName eppDeviceAdminReceiverComponentName;
  /**
   * Non-null after construction; every direct and reflective call targets this service instance.
   */
  private final DevicePolicyManager devicePolicyManager;

  /**
   * Lets callers name the complex quality without a platform constant. SetPasswordQuality compares
   * against it by value to apply its version gate.
   */
  public static final int PASSWORD_QUALITY_COMPLEX = 0x00060000;


  // build.version >= 11
  private static Method methodGetPasswordExpiration_ = null;
  /**
   * Paired with the Method field above. After the static block at most one of the two is non-null,
   * and both are null only when the SDK level skipped the lookup.
   */
  private static RuntimeException methodGetPasswordExpirationException_ = null;
  static {
    // Static initializers run in textual order, so the field declarations above have already set
    // both values to null by this point.
    methodGetPasswordExpiration_ = null;
    methodGetPasswordExpirationException_ = null;
    // The lookup runs only at or above honeycomb_. Below it both fields stay null and only a
    // warning is logged.
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // getMethod matches by exact public signature, so the parameter types must equal the
      // platform's, here a single ComponentName.
      final Class pars[] = new Class[] { ComponentName.class };
      try {
        methodGetPasswordExpiration_ =
            DevicePolicyManager.class.getMethod(
            "getPasswordExpiration", pars);
      } catch(NoSuchMethodException exc) {
        // A missing method on a level that should have it is treated as a device problem. The
        // DeviceRuntimeException is stored for later rethrow and logged now, without failing class
        // initialization.
        methodGetPasswordExpirationException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.getPasswordExpiration() missing in " +
            AndroidVersion.getPlatform(Build.VERSION.SDK_INT), exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodGetPasswordExpiration_",
            Check.Pointer.NonNull(methodGetPasswordExpirationException_,
            "methodGetPasswordExpirationException_"));
      } catch(SecurityException exc) {
        // A SecurityException from reflection is instead stored and logged as an
        // EppClientInternalRuntimeException, so GetPasswordExpiration later rethrows that type.
        methodGetPasswordExpirationException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodGetPasswordExpiration_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodGetPasswordExpiration_",
            Check.Pointer.NonNull(methodGetPasswordExpirationException_,
            "methodGetPasswordExpirationException_"));
      }
      // Once the lookup was attempted, exactly one of the pair must be set; these assertions check
      // that, and success is logged at info level.
      if(methodGetPasswordExpiration_ != null) {
        Assert.Pointer.Null(methodGetPasswordExpirationException_,
            "methodGetPasswordExpirationException_");
        Logger.logInfo("methodGetPasswordExpiration_: OK");
      } else {
        Assert.Pointer.NonNull(methodGetPasswordExpirationException_,
            "methodGetPasswordExpirationException_");
      }
    } else {
      // The AndroidVersion object only supplies the platform and name text for the warning.
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodGetPasswordExpiration_");
    }
  }


  // build.version >= 11
  private static Method methodGetPasswordExpirationTimeout_ = null;
  /**
   * Same pairing scheme as for getPasswordExpiration, filled in by the block below.
   */
  private static RuntimeException
      methodGetPasswordExpirationTimeoutException_ = null;
  static {
    methodGetPasswordExpirationTimeout_ = null;
    methodGetPasswordExpirationTimeoutException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // The parameter list matches the platform getter that takes the admin component.
      final Class pars[] = new Class[] { ComponentName.class };
      try {
        methodGetPasswordExpirationTimeout_ =
            DevicePolicyManager.class.getMethod(
            "getPasswordExpirationTimeout", pars);
      } catch(NoSuchMethodException exc) {
        methodGetPasswordExpirationTimeoutException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.getPasswordExpirationTimeout() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodGetPasswordExpirationTimeout_",
            Check.Pointer.NonNull(methodGetPasswordExpirationTimeoutException_,
            "methodGetPasswordExpirationTimeoutException_"));
      } catch(SecurityException exc) {
        methodGetPasswordExpirationTimeoutException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodGetPasswordExpirationTimeout_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodGetPasswordExpirationTimeout_",
             Check.Pointer.NonNull(methodGetPasswordExpirationTimeoutException_,
             "methodGetPasswordExpirationTimeoutException_"));
      }
      if(methodGetPasswordExpirationTimeout_ != null) {
        Assert.Pointer.Null(
            methodGetPasswordExpirationTimeoutException_,
            "methodGetPasswordExpirationTimeoutException_");
        Logger.logInfo("methodGetPasswordExpirationTimeout_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodGetPasswordExpirationTimeoutException_,
            "methodGetPasswordExpirationTimeoutException_");
      }
    } else {
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodGetPasswordExpirationTimeout_");
    }
  }


  // build.version >= 11
  private static Method methodSetPasswordExpirationTimeout_ = null;
  private static RuntimeException
    methodSetPasswordExpirationTimeoutException_ = null;
  static {
    methodSetPasswordExpirationTimeout_ = null;
    methodSetPasswordExpirationTimeoutException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // The primitive long.class, not Long.class, is needed here, because getMethod would not
      // match a boxed parameter type.
      final Class pars[] = new Class[] { ComponentName.class, long.class };
      try {
        methodSetPasswordExpirationTimeout_ =
            DevicePolicyManager.class.getMethod(
            "setPasswordExpirationTimeout", pars);
      } catch(NoSuchMethodException exc) {
        methodSetPasswordExpirationTimeoutException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.setPasswordExpirationTimeout() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodSetPasswordExpirationTimeout_",
            Check.Pointer.NonNull(methodSetPasswordExpirationTimeoutException_,
             "methodSetPasswordExpirationTimeoutException_"));
      } catch(SecurityException exc) {
        methodSetPasswordExpirationTimeoutException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodSetPasswordExpirationTimeout_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodSetPasswordExpirationTimeout_",
             Check.Pointer.NonNull(methodSetPasswordExpirationTimeoutException_,
             "methodSetPasswordExpirationTimeoutException_"));
      }
      if(methodSetPasswordExpirationTimeout_ != null) {
        Assert.Pointer.Null(
            methodSetPasswordExpirationTimeoutException_,
            "methodSetPasswordExpirationTimeoutException_");
        Logger.logInfo("methodSetPasswordExpirationTimeout_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodSetPasswordExpirationTimeoutException_,
            "methodSetPasswordExpirationTimeoutException_");
      }
    } else {
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodSetPasswordExpirationTimeout_");
    }
  }


  // build.version >= 11
  private static Method methodGetStorageEncryptionStatus_ = null;
  private static RuntimeException
      methodGetStorageEncryptionStatusException_ = null;
  static {
    methodGetStorageEncryptionStatus_ = null;
    methodGetStorageEncryptionStatusException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // The empty parameter list finds the no-argument getter, which GetStorageEncryptionStatus
      // calls with an empty argument array.
      final Class pars[] = new Class[] {};
      try {
        methodGetStorageEncryptionStatus_ =
            DevicePolicyManager.class.getMethod(
            "getStorageEncryptionStatus", pars);
      } catch(NoSuchMethodException exc) {
        methodGetStorageEncryptionStatusException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.getStorageEncryptionStatus() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodGetStorageEncryptionStatus_",
             Check.Pointer.NonNull(methodGetStorageEncryptionStatusException_,
             "methodGetStorageEncryptionStatusException_"));
      } catch(SecurityException exc) {
        methodGetStorageEncryptionStatusException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodGetStorageEncryptionStatus_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodGetStorageEncryptionStatus_",
             Check.Pointer.NonNull(methodGetStorageEncryptionStatusException_,
             "methodGetStorageEncryptionStatusException_"));
      }
      if(methodGetStorageEncryptionStatus_ != null) {
        Assert.Pointer.Null(
            methodGetStorageEncryptionStatusException_,
            "methodGetStorageEncryptionStatusException_");
        Logger.logInfo("methodGetStorageEncryptionStatus_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodGetStorageEncryptionStatusException_,
            "methodGetStorageEncryptionStatusException_");
      }
    } else {
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodGetStorageEncryptionStatus_");
    }
  }


  // build.version >= 11
  private static Method methodGetStorageEncryption_ = null;
  private static RuntimeException
      methodGetStorageEncryptionException_ = null;
  static {
    methodGetStorageEncryption_ = null;
    methodGetStorageEncryptionException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // Looks up the getter that takes only ComponentName. Missing-method and SecurityException
      // handling is the same as in the other blocks.
      final Class pars[] = new Class[] { ComponentName.class };
      try {
        methodGetStorageEncryption_ =
            DevicePolicyManager.class.getMethod(
            "getStorageEncryption", pars);
      } catch(NoSuchMethodException exc) {
        methodGetStorageEncryptionException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.getStorageEncryption() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodGetStorageEncryption_",
             Check.Pointer.NonNull(methodGetStorageEncryptionException_,
             "methodGetStorageEncryptionException_"));
      } catch(SecurityException exc) {
        methodGetStorageEncryptionException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodGetStorageEncryption_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodGetStorageEncryption_",
             Check.Pointer.NonNull(methodGetStorageEncryptionException_,
             "methodGetStorageEncryptionException_"));
      }
      if(methodGetStorageEncryption_ != null) {
        Assert.Pointer.Null(
            methodGetStorageEncryptionException_,
            "methodGetStorageEncryptionException_");
        Logger.logInfo("methodGetStorageEncryption_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodGetStorageEncryptionException_,
            "methodGetStorageEncryptionException_");
      }
    } else {
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodGetStorageEncryption_");
    }
  }


  // build.version >= 11
  private static Method methodSetStorageEncryption_ = null;
  private static RuntimeException
    methodSetStorageEncryptionException_ = null;
  static {
    methodSetStorageEncryption_ = null;
    methodSetStorageEncryptionException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.honeycomb_) {
      // The primitive boolean.class is required for the second parameter to match the platform
      // signature.
      final Class pars[] = new Class[] { ComponentName.class, boolean.class };
      try {
        methodSetStorageEncryption_ =
            DevicePolicyManager.class.getMethod(
            "setStorageEncryption", pars);
      } catch(NoSuchMethodException exc) {
        methodSetStorageEncryptionException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.setStorageEncryption() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodSetStorageEncryption_",
             Check.Pointer.NonNull(methodSetStorageEncryptionException_,
             "methodSetStorageEncryptionException_"));
      } catch(SecurityException exc) {
        methodSetStorageEncryptionException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodSetStorageEncryption_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodSetStorageEncryption_",
             Check.Pointer.NonNull(methodSetStorageEncryptionException_,
             "methodSetStorageEncryptionException_"));
      }
      if(methodSetStorageEncryption_ != null) {
        Assert.Pointer.Null(
            methodSetStorageEncryptionException_,
            "methodSetStorageEncryptionException_");
        Logger.logInfo("methodSetStorageEncryption_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodSetStorageEncryptionException_,
            "methodSetStorageEncryptionException_");
      }
    } else {
      final AndroidVersion v = new AndroidVersion(AndroidVersion.honeycomb_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodSetStorageEncryption_");
    }
  }


  // build.version >= 14
  private static Method methodGetCameraDisabled_ = null;
  private static RuntimeException
    methodGetCameraDisabledException_ = null;
  static {
    methodGetCameraDisabled_ = null;
    methodGetCameraDisabledException_ = null;
    // The threshold here is iceCreamSandwich_, matching the guard in GetCameraDisabled; below it
    // no lookup happens.
    if(Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_) {
      final Class pars[] = new Class[] { ComponentName.class };
      try {
        methodGetCameraDisabled_ =
            DevicePolicyManager.class.getMethod(
            "getCameraDisabled", pars);
      } catch(NoSuchMethodException exc) {
        methodGetCameraDisabledException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.getCameraDisabled() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodGetCameraDisabled_",
             Check.Pointer.NonNull(methodGetCameraDisabledException_,
             "methodGetCameraDisabledException_"));
      } catch(SecurityException exc) {
        methodGetCameraDisabledException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodGetCameraDisabled_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodGetCameraDisabled_",
             Check.Pointer.NonNull(methodGetCameraDisabledException_,
             "methodGetCameraDisabledException_"));
      }
      if(methodGetCameraDisabled_ != null) {
        Assert.Pointer.Null(
            methodGetCameraDisabledException_,
            "methodGetCameraDisabledException_");
        Logger.logInfo("methodGetCameraDisabled_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodGetCameraDisabledException_,
            "methodGetCameraDisabledException_");
      }
    } else {
      final AndroidVersion v =
          new AndroidVersion(AndroidVersion.iceCreamSandwich_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodGetCameraDisabled_");
    }
  }


  // build.version >= 14
  private static Method methodSetCameraDisabled_ = null;
  private static RuntimeException
    methodSetCameraDisabledException_ = null;
  static {
    methodSetCameraDisabled_ = null;
    methodSetCameraDisabledException_ = null;
    if(Build.VERSION.SDK_INT >= AndroidVersion.iceCreamSandwich_) {
      // ComponentName then primitive boolean, the same order in which SetCameraDisabled places its
      // arguments.
      final Class pars[] = new Class[] { ComponentName.class, boolean.class };
      try {
        methodSetCameraDisabled_ =
            DevicePolicyManager.class.getMethod(
            "setCameraDisabled", pars);
      } catch(NoSuchMethodException exc) {
        methodSetCameraDisabledException_ =
            new DeviceRuntimeException(
            "method DevicePolicyManager.setCameraDisabled() " +
            "missing in " + AndroidVersion.getPlatform(Build.VERSION.SDK_INT),
            exc);
        Logger.logDeviceRuntimeError(
            "failed to get methodSetCameraDisabled_",
             Check.Pointer.NonNull(methodSetCameraDisabledException_,
             "methodSetCameraDisabledException_"));
      } catch(SecurityException exc) {
        methodSetCameraDisabledException_ =
            new EppClientInternalRuntimeException(
            "failed to get methodSetCameraDisabled_", exc);
        Logger.logEppClientInternalRuntimeError(
            "failed to get methodSetCameraDisabled_",
             Check.Pointer.NonNull(methodSetCameraDisabledException_,
             "methodSetCameraDisabledException_"));
      }
      if(methodSetCameraDisabled_ != null) {
        Assert.Pointer.Null(
            methodSetCameraDisabledException_,
            "methodSetCameraDisabledException_");
        Logger.logInfo("methodSetCameraDisabled_: OK");
      } else {
        Assert.Pointer.NonNull(
            methodSetCameraDisabledException_,
            "methodSetCameraDisabledException_");
      }
    } else {
      // Below iceCreamSandwich_ only the warning is logged. Both fields stay null, so
      // SetCameraDisabled throws IllegalStateException.
      final AndroidVersion v =
          new AndroidVersion(AndroidVersion.iceCreamSandwich_);
      Logger.logWarn("Android >= " + v.getPlatform() + " (" + v.getName() +
          ") required for methodSetCameraDisabled_");
    }
  }
}
