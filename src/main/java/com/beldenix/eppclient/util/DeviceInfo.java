/*
 * Collects identifiers and properties of the Android device, each through its own getter. Sources
 * include telephony, Wi-Fi and location system services looked up from the stored context, build
 * constants, a system property, secure settings and app settings. Several string getters log a
 * problem and return unknown_ when a value is missing or empty, while getDeviceId, getModelNumber,
 * getOsVersion and getKernelVersion throw DeviceRuntimeException instead. getPhoneNumber both
 * reads and writes Settings, using the stored number as a fallback and refreshing it from the
 * device. toString calls most getters, so it inherits their logging, exceptions and that write.
 */
package com.beldenix.eppclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EmptyContainerException;

import java.util.List;

/**
 * Gets device information.
 */
public class DeviceInfo {

	/**
	 * Unknown parameter value.
	 */
	public static final String unknown_ = Settings.unknown_;

	/**
	 * Constructor.
	 * @param context context
	 * @throws NullPointerException if the specified Context is null.
	 */
	public DeviceInfo(final Context context) {
		// Stores the checked context, which the instance getters use for system service and
		// settings lookups; the static getters do not use it.
		context_ = Check.Argument.NonNull(context, "context");
	}

	@Override
	public String toString() {
		// Calls each listed getter in turn while building the text. It can therefore throw
		// DeviceRuntimeException from getDeviceId, getModelNumber, getOsVersion or
		// getKernelVersion, and it saves the device phone number into Settings just as
		// getPhoneNumber does.
		return (getClass().getName() + "\n[\n" + "deviceId: " + getDeviceId() + "\n"
				+ "userName: " + getUserName() + "\n" + "carrier: " + getCarrier() + "\n"
				+ "modelNumber: " + getModelNumber() + "\n" + "osVersion: " + getOsVersion()
				+ "\n" + "kernelVersion: " + getKernelVersion() + "\n" + "imeiNumber: "
				+ getImeiNumber() + "\n" + "phoneNumber: " + getPhoneNumber() + "\n"
				+ "networkOperator: " + getNetworkOperator() + "\n" + "wifiMacAddress: "
				+ getWifiMacAddress() + "\n" + "employeeId: " + getEmployeeId() + "\n]");
	}

	/**
	 * Gets the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA
	 * phones.
	 * @return device ID
	 */
	public String getImeiNumber() {
		// Starts null so that a caught exception, which skips the assignment, falls through to the
		// null check below and yields unknown_. The method therefore never returns null or an
		// empty string.
		String imeiNumber = null;
		final TelephonyManager tm = (TelephonyManager) context_
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service yields unknown_ without attempting the call.
		if (tm == null) {
			Logger.logDeviceRuntimeError("TelephonyManager system service not found for valid name: "
					+ Context.TELEPHONY_SERVICE);
			imeiNumber = unknown_;
		} else {
			try {
				imeiNumber = tm.getDeviceId();
			} catch (SecurityException e) {
				// A SecurityException is logged as an internal client error and any other runtime
				// exception as a device error; the same split recurs in the phone number and
				// location lookups.
				Logger.logEppClientInternalRuntimeError("failed to get imeiNumber (device ID)", e);
			} catch (RuntimeException e) {
				Logger.logDeviceRuntimeError("failed to get imeiNumber (device ID)", e);
			}

			if (imeiNumber == null) {
				Logger.logWarn("imeiNumber (device ID) not available");
				imeiNumber = unknown_;
			} else if (imeiNumber.length() == 0) {
				Logger.logDeviceRuntimeError("imeiNumber (device ID) is empty");
				imeiNumber = unknown_;
			}
		}

		return imeiNumber;
	}

	/**
	 * Gets the MSISDN of the device or, if not available, the one from settings.
	 * @return phone number
	 */
	public String getPhoneNumber() {
		// The device value is preferred. Null here means the service, the call or the line number
		// gave nothing, which sends the method to the stored number further down.
		String phoneNumber = null;
		final TelephonyManager tm = (TelephonyManager) context_
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			try {
				phoneNumber = tm.getLine1Number();
			} catch (SecurityException e) {
				Logger.logEppClientInternalRuntimeError("failed to get phoneNumber", e);
			} catch (RuntimeException e) {
				Logger.logDeviceRuntimeError("failed to get phoneNumber", e);
			}
			if (phoneNumber == null) {
				Logger.logWarn("phoneNumber not available from device");
			} else if (phoneNumber.length() == 0) {
				Logger.logDeviceRuntimeError("phoneNumber readed from device is empty");
				// An empty device number is reset to null so that it takes the same settings
				// fallback as a missing one and is never saved.
				phoneNumber = null;
			} else {
				Logger.logTrace("got phoneNumber from device: " + phoneNumber);
			}
		} else {
			Logger.logDeviceRuntimeError("TelephonyManager system service not found for valid name: "
					+ Context.TELEPHONY_SERVICE);
		}

		// Settings are touched only after the device attempt, so a usable device number always
		// replaces the stored one.
		final Settings settings = new Settings(context_);

		if (phoneNumber == null) {
			// The fallback is the number saved by an earlier call; it is asserted non-null and
			// non-empty, so this path relies on Settings already holding a number when the device
			// reports none.
			phoneNumber = settings.getPhoneNumber();
			Assert.Container.NonNullOrEmpty(phoneNumber, "phoneNumber");
			Logger.logTrace("got phoneNumber from settings: " + phoneNumber);
		} else if (!settings.setPhoneNumber(phoneNumber)) {
			Logger.logError("failed to save phoneNumber: " + phoneNumber);
		}

		return phoneNumber;
	}

	/**
	 * Gets the logical name of the network operator (carrier). This value is available for CDMA
	 * and GSM networks. For example: AT&T.
	 * @return network operator name.
	 */
	public String getNetworkOperator() {
		String networkOperator = null;
		TelephonyManager tm = (TelephonyManager) context_.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			Logger.logDeviceRuntimeError("TelephonyManager system service not found for valid name: "
					+ Context.TELEPHONY_SERVICE);
			networkOperator = unknown_;
		} else {
			// Exceptions from this call are not caught here and reach the caller; null and empty
			// results both map to unknown_.
			networkOperator = tm.getNetworkOperatorName();
			if (networkOperator == null) {
				Logger.logWarn("networkOperator not available");
				networkOperator = unknown_;
			} else if (networkOperator.length() == 0) {
				Logger.logDeviceRuntimeError("networkOperator is empty");
				networkOperator = unknown_;
			}
		}

		return networkOperator;
	}

	/**
	 * Gets employee ID.
	 * @return employee ID associated with device
	 */
	public String getEmployeeId() {
    	// Reads from the app's shared preferences rather than Settings. When the key was never
    	// stored, the supplied default comes back as is, with no logging and no unknown_
    	// substitution.
    	SharedPreferences preferences = PreferencesUtils.getPreferences();
    	String employeeId = preferences.getString("pref_employee_id", "");
		return employeeId;
	}

	/**
	 * Gets the media access control address (MAC address) of the device's wireless LAN interface in
	 * string form. It is not the ANDROID_ID. See getDeviceId().
	 * @return wifi mac address of the device
	 */
	public String getWifiMacAddress() {
		// Three lookups are checked in order: the service, its current connection info, then the
		// address. Each missing step, like an empty address, yields unknown_.
		String wifiMacAddress = null;
		final WifiManager wm = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			Logger.logDeviceRuntimeError("WifiManager system service not found for valid name: "
					+ Context.WIFI_SERVICE);
			wifiMacAddress = unknown_;
		} else {
			final WifiInfo wifiInfo = wm.getConnectionInfo();
			if (wifiInfo == null) {
				Logger.logWarn("wifiInfo not available");
				wifiMacAddress = unknown_;
			} else {
				wifiMacAddress = wifiInfo.getMacAddress();
				if (wifiMacAddress == null) {
					Logger.logWarn("wifiMacAddress not available");
					wifiMacAddress = unknown_;
				} else if (wifiMacAddress.length() == 0) {
					Logger.logDeviceRuntimeError("wifiMacAddress is empty");
					wifiMacAddress = unknown_;
				}
			}
		}

		return wifiMacAddress;
	}

	/**
	 * Gets a Location indicating the last-known location of the device.
	 * @param locationCostAllowed whether providers that may incur monetary cost are allowed
	 * @return last known location on success; null on failure.
	 */
	public Location getLastKnownLocation(final boolean locationCostAllowed) {
		// Tries four sources in a fixed order and stops at the first that yields a location: the
		// best enabled provider for the criteria, each enabled provider in list order, the best
		// provider regardless of enabled state, then each provider regardless of that flag.
		// Returns null only when the location service is missing or all four stages fail.
		Location lastKnownLocation = null;

		final LocationManager lm = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			Logger.logDeviceRuntimeError("LocationManager system service not found for valid name: "
					+ Context.LOCATION_SERVICE);
		} else {

			// The same criteria drive all four lookups: fine accuracy, with monetary cost allowed
			// as the caller requests. Only the enabledOnly flag changes between stages.
			final Criteria criteria = new Criteria();
			criteria.setCostAllowed(locationCostAllowed);
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			// Each stage asserts that it starts with no location. This holds because a later stage
			// is entered only from the branch where the previous one left the location null.
			Assert.Pointer.Null(lastKnownLocation);
			String bestEnabledLocationProvider = lm.getBestProvider(criteria, true);
			if (bestEnabledLocationProvider != null) {
				try {
					// Any exception caught below leaves the location null, so control moves on to
					// the second stage.
					lastKnownLocation = lm.getLastKnownLocation(bestEnabledLocationProvider);
				} catch (SecurityException e) {
					Logger
							.logEppClientInternalRuntimeError(
									"failed to getLastKnownLocation from bestEnabledLocationProvider: "
											+ bestEnabledLocationProvider, e);
				} catch (IllegalArgumentException e) {
					Logger.logDeviceRuntimeError(
							"failed to getLastKnownLocation from bestEnabledLocationProvider: "
									+ bestEnabledLocationProvider, e);
				} catch (RuntimeException e) {
					Logger.logDeviceRuntimeError(
							"failed to getLastKnownLocation from bestEnabledLocationProvider: "
									+ bestEnabledLocationProvider, e);
				}
			} else {
				Logger.logWarn("failed to get bestEnabledLocationProvider");
			}

			if (lastKnownLocation != null) {
				Assert.Pointer.NonNull(bestEnabledLocationProvider);
				Logger.logInfo("got lastKnownLocation from bestEnabledLocationProvider: "
						+ bestEnabledLocationProvider);
			} else {

				// The two warnings differ only in whether a best provider name exists to report.
				if (bestEnabledLocationProvider != null) {
					Logger.logWarn("failed to getLastKnownLocation from bestEnabledLocationProvider: "
							+ bestEnabledLocationProvider + "; trying enabledLocationProviders");
				} else {
					Logger
							.logWarn("failed to getLastKnownLocation from bestEnabledLocationProvider; trying enabledLocationProviders");
				}

				{
					Assert.Pointer.Null(lastKnownLocation);
					String enabledLocationProvider = null;
					// Second stage. For example, suppose the best enabled provider had no cached
					// fix and this list is gps then network. A null from gps is logged and the
					// loop moves on; a fix from network is kept, its name is recorded and the loop
					// breaks, so stages three and four never run.
					List<String> enabledLocationProviders = lm.getProviders(criteria, true);
					if (enabledLocationProviders != null) {
						Logger.logTrace("found " + enabledLocationProviders.size()
								+ " enabledLocationProviders");
						for (String currentEnabledLocationProvider : enabledLocationProviders) {
							// Each provider name must be non-null and non-empty before it is
							// queried.
							Check.Container.NonNullOrEmpty(currentEnabledLocationProvider,
									"currentEnabledLocationProvider");
							try {
								lastKnownLocation = lm
										.getLastKnownLocation(currentEnabledLocationProvider);
								if (lastKnownLocation != null) {
									// Recorded only for the log line after the loop, which asserts
									// that it is set whenever a location was found.
									enabledLocationProvider = currentEnabledLocationProvider;
									break;
								} else {
									Logger
											.logWarn("failed to getLastKnownLocation from currentEnabledLocationProvider: "
													+ currentEnabledLocationProvider);
								}
							} catch (SecurityException e) {
								// A failing provider is logged and skipped. The location still
								// holds the null from the previous attempt, so the loop simply
								// continues with the next name.
								Logger
										.logEppClientInternalRuntimeError(
												"failed to getLastKnownLocation from currentEnabledLocationProvider: "
														+ currentEnabledLocationProvider, e);
							} catch (IllegalArgumentException e) {
								Logger
										.logDeviceRuntimeError(
												"failed to getLastKnownLocation from currentEnabledLocationProvider: "
														+ currentEnabledLocationProvider, e);
							} catch (RuntimeException e) {
								Logger
										.logDeviceRuntimeError(
												"failed to getLastKnownLocation from currentEnabledLocationProvider: "
														+ currentEnabledLocationProvider, e);
							}
						}
					} else {
						Logger.logWarn("failed to get enabledLocationProviders");
					}

					if (lastKnownLocation != null) {
						Assert.Pointer.NonNull(enabledLocationProvider);
						Logger.logInfo("got lastKnownLocation from enabledLocationProvider: "
								+ enabledLocationProvider);
					} else {
						Logger
								.logWarn("failed to getLastKnownLocation from enabledLocationProviders; trying bestLocationProvider");

						// try to get from all location providers
						{
							Assert.Pointer.Null(lastKnownLocation);
							// Third stage: passing false drops the requirement that the provider
							// be enabled, widening the choice to every provider that matches the
							// criteria.
							String bestLocationProvider = lm.getBestProvider(criteria, false);
							if (bestLocationProvider != null) {
								try {
									lastKnownLocation = lm.getLastKnownLocation(bestLocationProvider);
								} catch (SecurityException e) {
									Logger
											.logEppClientInternalRuntimeError(
													"failed to getLastKnownLocation from bestLocationProvider: "
															+ bestLocationProvider, e);
								} catch (IllegalArgumentException e) {
									Logger
											.logDeviceRuntimeError(
													"failed to getLastKnownLocation from bestLocationProvider: "
															+ bestLocationProvider, e);
								} catch (RuntimeException e) {
									Logger
											.logDeviceRuntimeError(
													"failed to getLastKnownLocation from bestLocationProvider: "
															+ bestLocationProvider, e);
								}
							} else {
								Logger.logWarn("failed to get bestLocationProvider");
							}

							if (lastKnownLocation != null) {
								Assert.Pointer.NonNull(bestLocationProvider);
								Logger.logInfo("got lastKnownLocation from bestLocationProvider: "
										+ bestLocationProvider);
							} else {

								if (bestLocationProvider != null) {
									Logger
											.logWarn("failed to getLastKnownLocation from bestLocationProvider: "
													+ bestLocationProvider
													+ "; trying locationProviders");
								} else {
									Logger
											.logWarn("failed to getLastKnownLocation from bestLocationProvider; trying locationProviders");
								}

								{
									Assert.Pointer.Null(lastKnownLocation);
									String locationProvider = null;
									// Fourth and last stage walks every provider matching the
									// criteria, enabled or not, with the same skip-on-failure and
									// first-hit-wins rules as the second stage.
									final List<String> locationProviders = lm.getProviders(criteria,
											false);
									if (locationProviders != null) {
										Logger.logTrace("found " + locationProviders.size()
												+ " locationProviders");
										for (final String currentLocationProvider : locationProviders) {
											Check.Container.NonNullOrEmpty(currentLocationProvider,
													"currentLocationProvider");
											try {
												lastKnownLocation = lm
														.getLastKnownLocation(currentLocationProvider);
												if (lastKnownLocation != null) {
													locationProvider = currentLocationProvider;
													break;
												} else {
													Logger
															.logWarn("failed to getLastKnownLocation from currentLocationProvider: "
																	+ currentLocationProvider);
												}
											} catch (SecurityException e) {
												Logger
														.logEppClientInternalRuntimeError(
																"failed to getLastKnownLocation from currentLocationProvider: "
																		+ currentLocationProvider, e);
											} catch (IllegalArgumentException e) {
												Logger
														.logDeviceRuntimeError(
																"failed to getLastKnownLocation from currentLocationProvider: "
																		+ currentLocationProvider, e);
											} catch (RuntimeException e) {
												Logger
														.logDeviceRuntimeError(
																"failed to getLastKnownLocation from currentLocationProvider: "
																		+ currentLocationProvider, e);
											}
										}
									} else {
										Logger.logWarn("failed to get locationProviders");
									}

									if (lastKnownLocation != null) {
										Assert.Pointer.NonNull(locationProvider);
										Logger.logInfo("got lastKnownLocation from locationProvider: "
												+ locationProvider);
									} else {
										// Every stage came up empty; this is the only error-level
										// log in the method before null is returned.
										Logger
												.logError("failed to getLastKnownLocation from locationProviders; giveup...");
									}

								}
							}

						}
					}
				}
			}
		}

		// The first location any stage found, or null.
		return lastKnownLocation;
	}

	/**
	 * An alphanumeric set of characters that uniquely identifies the device and the user. This ID
	 * is a 64 - bit number (as a hex string) that is randomly generated on the device's first boot
	 * and should remain constant for the lifetime of the device (The value may change if a factory
	 * reset is performed on the device).
	 *
	 * This constant represents a best-effort "most popular" identifier, with a few worthwhile
	 * improvements.
	 * @return the ANDROID_ID constant
	 */
	public String getDeviceId() {
		try {
			// Reads ANDROID_ID from secure settings. A null or empty value fails the check, and
			// the resulting NullPointerException or EmptyContainerException is rethrown as
			// DeviceRuntimeException, so callers never receive null, empty or unknown_.
			return Check.Container.NonNullOrEmpty(android.provider.Settings.Secure.getString(
					context_.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
					"3rd party bug: android.provider.Settings.Secure.getString() failed for ANDROID_ID: "
							+ android.provider.Settings.Secure.ANDROID_ID);
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getDeviceId", e);
		} catch (EmptyContainerException e) {
			throw new DeviceRuntimeException("failed to getDeviceId", e);
		}
	}

	/**
	 * Gets the user name from settings.
	 * @return user name from settings
	 */
	public String getUserName() {
		// A new Settings is built from the stored context on each call; nothing is cached here.
		return new Settings(context_).getUserName();
	}

	/**
	 * A build ID string meant for displaying to the user.
	 * @return the carrier (brand) constant
	 */
	public static String getCarrier() {
		String carrier = null;
		// The value is the build brand constant, not the network operator, which
		// getNetworkOperator supplies. Null or empty maps to unknown_.
		carrier = android.os.Build.BRAND;
		if (carrier == null) {
			Logger.logWarn("carrier not available");
			carrier = unknown_;
		} else if (carrier.length() == 0) {
			Logger.logDeviceRuntimeError("carrier is empty");
			carrier = unknown_;
		}

		return carrier;
	}

	/**
	 * Gets modelNumber.
	 * @return modelNumber
	 */
	public static String getModelNumber() {
		// Throws DeviceRuntimeException instead of returning unknown_ when Build.MODEL is null or
		// empty; errorMessage becomes the check's message.
		try {
			String errorMessage = "3rd party bug: " + "Build" + ".MODEL";
			return Check.Container.NonNullOrEmpty(android.os.Build.MODEL, errorMessage);
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getModelNumber", e);
		} catch (EmptyContainerException e) {
			throw new DeviceRuntimeException("failed to getModelNumber", e);
		}
	}

	/**
	 * Gets OsVersion.
	 * @return the corresponding android.os.Build.VERSION.RELEASE.
	 */
	public static String getOsVersion() {
		try {
			final String errorMessage = "3rd party bug: Build.VERSION.RELEASE";
			// Like getModelNumber, a null or empty release string throws DeviceRuntimeException
			// rather than returning unknown_.
			return Check.Container.NonNullOrEmpty(android.os.Build.VERSION.RELEASE, errorMessage);
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getOsVersion", e);
		} catch (EmptyContainerException e) {
			throw new DeviceRuntimeException("failed to getOsVersion", e);
		}
	}

	/**
	 * Gets Endpoint Protector version
	 * @return Endpoint Protector client version
	 */
    public String getAppVersion() {
	    // Returns a fixed number rendered as decimal text. It is not read from the installed
	    // package, so it changes only when this line does.
	    return String.valueOf(1211);
    }

	/**
	 * Gets kernel version.
	 * @return Kernel Version.
	 */
	public static String getKernelVersion() {
		try {
			String errorMessage = "3rd party bug: " + "System" + ".getProperty(\"os.version\")";
			// The version comes from the os.version system property; null or empty fails the check
			// and is rethrown as DeviceRuntimeException.
			String kernelVersion = System.getProperty("os.version");
			return Check.Container.NonNullOrEmpty(kernelVersion, errorMessage);
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getKernelVersion", e);
		} catch (EmptyContainerException e) {
			throw new DeviceRuntimeException("failed to getKernelVersion", e);
		}
	}

	/**
	 * Used only by the instance getters; the static getters need no instance.
	 */
	private final Context context_;
}
