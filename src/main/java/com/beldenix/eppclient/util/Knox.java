/*
 * Detects the enterprise SDK under android.app.enterprise, reads its version and tracks license
 * activation for it. isOnDevice probes for the SDK by constructing its Account class, and
 * isSupported adds a version check that compares EnterpriseSdkVersion enum ordinals. Each license
 * method first requires isSupported. Activation state and the last license error code are stored
 * through Settings, which isLicenseActivationNeeded, setLicenseErrorCode and getLicenseErrorCode
 * all read. activateLicense starts activation, setLicenseErrorCode records a result, and
 * getLicenseErrorCode reports it back.
 */
package com.beldenix.eppclient.util;

import android.app.enterprise.Account;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;

import com.beldenix.eppclient.exception.DeviceRuntimeException;

public class Knox {
	/**
	 * Name of the oldest accepted EnterpriseSdkVersion constant. isDeviceVersionSupported resolves
	 * it with valueOf, so it must match an enum constant name exactly, or support is reported as
	 * false.
	 */
	public static final String minSupportedEnterpriseSdkVersion_ 
			= "ENTERPRISE_SDK_VERSION_5";
	
	/**
	 * Probes for the SDK by constructing an Account. If the class cannot be loaded, a
	 * NoClassDefFoundError is caught; a RuntimeException from construction is also taken as
	 * absence. In both cases the method returns false.
	 */
	public static boolean isOnDevice(){
		boolean knoxIsAvailabe = false;
		try{
			Account account = new Account();
			Logger.logTrace("account: " + account);
			knoxIsAvailabe = true;
		}
		catch (NoClassDefFoundError exc){
			Logger.logDeviceRuntimeError(
					"no class def found for Account; assuming Knox not available on device", exc);
		}
		catch (RuntimeException exc){
			Logger.logDeviceRuntimeError(
					"no class def found for Account; assuming Knox not available on device", exc);
		}
		return knoxIsAvailabe;
	}
	
	/**
	 * Returns the toString() of the SDK version enum, read from the enterprise_policy system
	 * service. Throws IllegalStateException when the SDK is absent and DeviceRuntimeException when
	 * the service lookup returns null.
	 */
	public static String getDeviceVersion(Context context){
		if (!isOnDevice()){
			throw new IllegalStateException("Device does not have Knox");
		}
		
		EnterpriseDeviceManager enterpriseDeviceManager = 
				(EnterpriseDeviceManager) Check.Pointer.NonNull(
				context.getApplicationContext(),
				"failed to getApplicationContext()"
				).getSystemService("enterprise_policy");
		if (enterpriseDeviceManager == null){
			throw new DeviceRuntimeException(
					"EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
		}
		
		String deviceVersion = Check.Pointer.NonNull(
				enterpriseDeviceManager.getEnterpriseSdkVer().toString(),
				"enterpriseDeviceManager.getEnterpriseSdkVer().toString()"); 
		return deviceVersion;
	}
	
	/**
	 * The device passes when its version's position in EnterpriseSdkVersion is at or after the
	 * minimum's position. For example, if the minimum sat at ordinal 4, a device at ordinal 6
	 * passes and one at 3 fails. If the minimum name does not resolve, the method returns false
	 * instead of throwing.
	 */
	public static boolean isDeviceVersionSupported(Context context){
		if (!isOnDevice()){
			throw new IllegalStateException("Device does not have Knox");
		}
		
		EnterpriseDeviceManager enterpriseDeviceManager = 
				(EnterpriseDeviceManager) Check.Pointer.NonNull(
				context.getApplicationContext(),
				"failed to getApplicationContext()"
				).getSystemService("enterprise_policy");
		if (enterpriseDeviceManager == null){
			throw new DeviceRuntimeException(
					"EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
		}
		
		EnterpriseDeviceManager.EnterpriseSdkVersion enterpriseSdkVersion = 
				enterpriseDeviceManager.getEnterpriseSdkVer();
		Logger.logInfo("minSupportedEnterpriseSdkVersion_: " + minSupportedEnterpriseSdkVersion_
				+ "; enterpriseSdkVersion: " + enterpriseSdkVersion);
		int minSupportedEnterpriseSdkVersionOrdinal;
		try{
			minSupportedEnterpriseSdkVersionOrdinal 
				= EnterpriseDeviceManager.EnterpriseSdkVersion
					.valueOf(minSupportedEnterpriseSdkVersion_).ordinal();
		} catch (IllegalArgumentException exc) {
			Logger.logError("could not get minSupportedEnterpriseSdkVersionOrdinal", exc);
			return false;
		} catch (NullPointerException exc) {
			Logger.logError("could not get minSupportedEnterpriseSdkVersionOrdinal", exc);
			return false;
		}
		int enterpriseSdkVersionOrdinal = enterpriseSdkVersion.ordinal();
        Logger.logInfo(
        		"minSupportedEnterpriseSdkVersionOrdinal: "
        				+ minSupportedEnterpriseSdkVersionOrdinal 
        				+ "; enterpriseSdkVersionOrdinal: " 
        				+ enterpriseSdkVersionOrdinal
        		);
        
        // ordinals indicate version, so the higher the greater the version...
        boolean isSupported = enterpriseSdkVersionOrdinal >= minSupportedEnterpriseSdkVersionOrdinal;
        return isSupported;
	}
	
	
	/**
	 * The && short-circuits, so isDeviceVersionSupported, which throws without the SDK, runs only
	 * once isOnDevice is true.
	 */
	public static boolean isSupported(Context context){
		return isOnDevice() 
				&& isDeviceVersionSupported(context); 
		}
	
	/**
	 * Returns false once activation is recorded in Settings. Otherwise it returns true when the
	 * device SDK is at or after ENTERPRISE_SDK_VERSION_4 by ordinal, and false for older versions
	 * or if that name cannot be resolved. Throws IllegalStateException unless isSupported holds.
	 */
	public static boolean isLicenseActivationNeeded(Context context){
		Check.Argument.NonNull(context, "context");
		if (!isSupported(context)){
			throw new IllegalStateException("Knox not supported");
		}
		
		// This check runs before the version comparison, so a device already marked as activated
		// is never reported as needing activation.
		if (isLicenseActivated(context)){
			return false;
		}

		EnterpriseDeviceManager enterpriseDeviceManager = 
				(EnterpriseDeviceManager) Check.Pointer.NonNull(
				context.getApplicationContext(),
				"failed to getApplicationContext()"
				).getSystemService("enterprise_policy");
		if (enterpriseDeviceManager == null){
			throw new DeviceRuntimeException(
					"EnterpriseDeviceManager system service not found for valid name: enterprise_policy");
		}
		EnterpriseDeviceManager.EnterpriseSdkVersion enterpriseSdkVersion = 
				enterpriseDeviceManager.getEnterpriseSdkVer();
		Logger.logInfo("enterpriseSdkVersion: " + enterpriseSdkVersion);

		int minEnterpriseLicenseOrdinal;
		try{
			minEnterpriseLicenseOrdinal = EnterpriseDeviceManager.EnterpriseSdkVersion
					.valueOf("ENTERPRISE_SDK_VERSION_4").ordinal();
		} catch (IllegalArgumentException exc) {
			Logger.logError("could not get minEnterpriseLicenseOrdinal", exc);
			return false;
		} catch (NullPointerException exc) {
			Logger.logError("could not get minEnterpriseLicenseOrdinal", exc);
			return false;
		}

        int enterpriseSdkVersionOrdinal = enterpriseSdkVersion.ordinal();
        Logger.logInfo(
        		"minEnterpriseLicenseOrdinal: "
        				+ minEnterpriseLicenseOrdinal 
        				+ "; enterpriseSdkVersionOrdinal: " + enterpriseSdkVersionOrdinal
        		);
        
        // ordinals indicate version, so the higher the greater the version...
        boolean activationNeeded = enterpriseSdkVersionOrdinal >= minEnterpriseLicenseOrdinal;
        return activationNeeded;
	}
	
	/**
	 * Reads the stored activation flag. The asserts require a non-null context and a supported
	 * SDK.
	 */
	private static boolean isLicenseActivated(Context context){
		Assert.Argument.NonNull(context, "context");
		Assert.Expression.True(isSupported(context));

		Settings settings = new Settings(context);
		boolean licenseActivated = settings.isKnoxLicenseActivated();
		return licenseActivated;
	}
	
	/**
	 * Stores the activation flag and returns whether Settings saved it; setLicenseErrorCode uses
	 * this result to decide on rollback.
	 */
	private static boolean setLicenseActivated(Context context, boolean licenseActivated){
		Assert.Argument.NonNull(context, "context");
		Assert.Expression.True(isSupported(context));

		Settings settings = new Settings(context);
		boolean setOk = settings.setKnoxLicenseActivated(licenseActivated);
		return setOk;
	}
	
	/**
	 * Starts license activation through EnterpriseLicenseManager. It is allowed only when the SDK
	 * is supported and activation is still needed; otherwise it throws IllegalStateException.
	 * activateLicense returns nothing here, so this method reports no outcome.
	 */
	public static void activateLicense(Context context, String licenseKey){
		Check.Argument.NonNull(context, "context");
		Check.Argument.NonNullOrEmpty(licenseKey, "licenseKey");
		if (!isSupported(context)){
			throw new IllegalStateException("Knox not supported");
		}
		if (!isLicenseActivationNeeded(context)){
			throw new IllegalStateException("Knox license activation not needed");
		}

		EnterpriseLicenseManager enterpriseLicenseManager;
		Context appContext = Check.Pointer.NonNull(
				context.getApplicationContext(), "failed to getApplicationContext()");
		try{
			enterpriseLicenseManager = Check.Pointer.NonNull(
					EnterpriseLicenseManager.getInstance(appContext),
					"3rd party bug: EnterpriseLicenseManager.getInstance()"
					);
		} catch (NullPointerException exc) {
			// A NullPointerException while obtaining the manager is rethrown as
			// DeviceRuntimeException.
			throw new DeviceRuntimeException("failed to get enterpriseLicenseManager", exc);
		}

		enterpriseLicenseManager.activateLicense(licenseKey);
	}
	
	/**
	 * Records the result of an activation attempt. When activation is not yet marked, a non-zero
	 * code returns false without storing anything. A zero code first marks activation and then
	 * stores the code. Returns whether the code was stored.
	 */
	public static boolean setLicenseErrorCode(Context context, 
			Integer knoxLicenseErrorCode
			){
		Check.Argument.NonNull(context, "context");
		if (!isSupported(context)){
			throw new IllegalStateException("Knox not supported");
		}

		if (!isLicenseActivationNeeded(context)){
			throw new IllegalStateException("Knox license activation is not needed");
		}
		
		boolean setOk = false;
		boolean needToActivateLicense = false;
		if (!isLicenseActivated(context)){
			needToActivateLicense = true;
		}

		if (needToActivateLicense){
			if (knoxLicenseErrorCode != 0){
				Logger.logError("Knox license not activated and activation failed");
				return false;
			}
			boolean licenseActivated = setLicenseActivated(context, true);
			if (!licenseActivated){
				Logger.logError("failed to set Knox license activated");
				return false;
			}
		}
		
		Settings settings = new Settings(context);
		setOk = settings.setKnoxLicenseErrorCode(knoxLicenseErrorCode);
		// If storing the code failed, the activation flag written above is reset to false, so the
		// stored flag and code do not disagree.
		if (!setOk){
			if (needToActivateLicense){
				boolean licenseActivated = setLicenseActivated(context, false);
				if (!licenseActivated){
					Logger.logError(
							"failed to set Knox license error code"
							+ " and failed to rollback activation"
							);
				} else {
					Logger.logWarn("failed to set Knox license error code; activation rollback");
				}
			}
		}
		
		return setOk;
	}

	
	/**
	 * Returns 0 when isLicenseActivationNeeded is false and 102 when activation is not recorded.
	 * Otherwise it returns the stored code, with 102 as the fallback when no code is stored; 102
	 * maps to "unknown error" in getLicenseErrorMessage.
	 */
	public static int getLicenseErrorCode(Context context){
		Check.Argument.NonNull(context, "context");
		if (!isSupported(context)){
			throw new IllegalStateException("Knox not supported");
		}

		int error;
		if (!isLicenseActivationNeeded(context)){
			error = 0;
		} else if (!isLicenseActivated(context)){
			error = 102;
		} else {
			Settings settings = new Settings(context);
			Integer knoxLicenseErrorCode = settings.getKnoxLicenseErrorCode();
			error = (knoxLicenseErrorCode != null) ? knoxLicenseErrorCode : 102; 
		}
		return error;
	}
	
	/**
	 * Maps a license error code to a short text. Any code not listed, negatives included, gives
	 * "unknown error code". For example, 501 gives "network disconnected" and 0 gives "none".
	 */
	public static String getLicenseErrorMessage(int knoxLicenseErrorCode){
		String message = null;
		switch (knoxLicenseErrorCode){
			case  0: message = "none"; break;
			case 101: message = "null params"; break;
			case 102: message = "unknown error"; break;
			case 201: message = "invalid license"; break;
			case 202: message = "no more registration"; break;
			case 203: message = "license terminated"; break;
			case 204: message = "invalid package anem"; break;
			case 205: message = "not current date"; break;
			case 301: message = "internal error"; break;
			case 401: message = "internal server"; break;
			case 501: message = "network disconnected"; break;
			case 502: message = "network general"; break;
			case 601: message = "user disagrees license agreement"; break;
			default: message = "unknown error code";
		}
		return message;
	}
	
	
	private Knox(){
		// non-instantiable
	}
}
