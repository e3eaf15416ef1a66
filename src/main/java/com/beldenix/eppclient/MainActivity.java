/*
 * Runs a device's enrollment with the EPP Server and carries out user-facing actions that arrive
 * as intents. On launch, an intent with one of four custom actions is handled at once. Any other
 * launch runs setup(), which starts the first missing enrollment step as a sub-activity or as an
 * intent service given a pending result. Each result comes back to onActivityResult under its
 * request code and re-runs setup() until every step is done. For password change, install and
 * remove requests, an action id is kept in a field from launching the system screen until an
 * intent service reports the outcome.
 */
package com.beldenix.eppclient;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.receiver.EppDeviceAdminReceiver;
import com.beldenix.eppclient.service.ConfirmEppServerCredentialsIntentService;
import com.beldenix.eppclient.service.GetC2dmProjectIdIntentService;
import com.beldenix.eppclient.service.GetKnoxLicenseIntentService;
import com.beldenix.eppclient.service.PackageInstalledIntentService;
import com.beldenix.eppclient.service.PackageRemovedIntentService;
import com.beldenix.eppclient.service.PasswordChangedIntentService;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.C2dmRegistration;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.EppToast;
import com.beldenix.eppclient.util.Knox;
import com.beldenix.eppclient.util.Logger;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.Settings;

/**
 * One activity serves both as the enrollment driver and as the target for server-requested
 * actions; its per-request state lives only in the three action id fields.
 */
public class MainActivity extends Activity {
	// constants
	public static final String INTENT_ACTION_ASK_USER_CHANGE_PASSWORD = "com.beldenix.eppclient.intent.action.askUserChangePassword";
	/**
	 * handleSpecificActions compares the incoming action against these strings with equals. Any
	 * other action, or none, is not handled there, so onCreate falls back to setup() and
	 * onNewIntent passes the intent to super.
	 */
	public static final String INTENT_ACTION_ASK_USER_INSTALL_PACKAGE = "com.beldenix.eppclient.intent.action.askUserInstallPackage";
	public static final String INTENT_ACTION_REMOVE_PACKAGE = "com.beldenix.eppclient.intent.action.removePackage";
	public static final String INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED = "com.beldenix.eppclient.intent.action.KnoxLicenseErrorCodeChanged";
	/**
	 * The package name extra is required by removePackage, and the license error code extra is
	 * required by processKnoxLicenseErrorCode; both throw IllegalArgumentException when it is
	 * absent.
	 */
	public static final String INTENT_EXTRA_PACKAGE_NAME = "com.beldenix.eppclient.intent.extra.PackageName";
	public static final String INTENT_EXTRA_KNOX_LICENSE_ERROR_CODE = "com.beldenix.eppclient.intent.extra.KnoxLicenseErrorCode";
	// requestCodes
	private static final int REQUEST_CODE_GET_PHONE_CREDENTIALS = 1;
	/**
	 * Each code tags one startActivityForResult call or createPendingResult call, and
	 * onActivityResult switches on it. The values must stay distinct, and codes not listed here
	 * reach the default branch.
	 */
	private static final int REQUEST_CODE_GET_EPP_SERVER_CREDENTIALS = 2;
	private static final int REQUEST_CODE_CONFIRM_EPP_SERVER_CREDENTIALS = 3;
	private static final int REQUEST_CODE_GET_C2DM_PROJECT_ID = 4;
	private static final int REQUEST_CODE_ENABLE_DEVICE_ADMINISTRATION = 5;
	private static final int REQUEST_CODE_SET_NEW_PASSWORD = 6;
	private static final int REQUEST_CODE_INSTALL_PACKAGE = 7;
	private static final int REQUEST_CODE_REMOVE_PACKAGE = 8;
	// actionIds
	private String passwordChangedActionId;
	/**
	 * Each id is set when its request starts and cleared by the matching report method after its
	 * service starts. A report method throws IllegalStateException when its id is null or empty.
	 */
	private String installPackageActionId;
	private String removePackageActionId;

	public MainActivity() {
		// Only logs; all real setup waits for onCreate, where the framework has attached the
		// context.
		Logger.logDebug("MainActivity ctor");
	}

	/**
	 * The action ids are reset before anything reads them. setup() returns false when it has
	 * started a step that answers later, so the activity stays open for that answer. It finishes
	 * only when enrollment is complete, after the start notice, or when an error is caught.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logDebug("creating MainActivity");
		try {
			// initialize
			passwordChangedActionId = null;
			installPackageActionId = null;
			removePackageActionId = null;
			final Intent intent = getIntent(); // can be null
			// A handled action has already started its own screen or finished the activity, so
			// setup() runs only for a plain launch or an unknown action.
			if (null == intent || !handleSpecificActions(intent)) {
				if (setup()) {
					// successful startup
					informUserStartedOk();
					finish();
				}
			}
		} catch (RuntimeException e) {
			// Any RuntimeException from handling or setup ends up here: it is logged, the generic
			// internal-error text is shown as a toast, and the activity closes. Failures in the
			// helper methods are thrown as DeviceRuntimeException,
			// EppClientInternalRuntimeException or IllegalArgumentException precisely so they land
			// in this catch.
			Logger.logRuntimeError("onCreate() failed", e);
			final String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.internalErrorErrMsg), "3rd party bug: getString() failed for R.string.internalErrorErrMsg");
			EppToast.show(this, msg);
			finish();
		}
	}
	
	/**
	 * These lifecycle overrides only log the transition and delegate to the superclass; they add
	 * no behaviour.
	 */
	protected void onStart() {
		Logger.logDebug("starting MainActivity");
		super.onStart();
	}
	
	protected void onRestart() {
		Logger.logDebug("restarting MainActivity");
		super.onRestart();
	}
	
	protected void onResume() {
		Logger.logDebug("resuming MainActivity");
		super.onResume();
	}
	
	protected void onPause() {
		Logger.logDebug("pausing MainActivity");
		super.onPause();
	}
	
	protected void onStop() {
		Logger.logDebug("stopping MainActivity");
		super.onStop();
	}
	
	protected void onDestroy() {
		Logger.logDebug("destroying MainActivity");
		super.onDestroy();
	}

	/**
	 * A new intent with a known action is handled here just as in onCreate, but an unknown action
	 * goes to super rather than re-running setup(). Unlike onCreate, a failure is only logged: no
	 * toast is shown and the activity is not finished.
	 */
	protected void onNewIntent(Intent intent) {
		try {
			Logger.logDebug("got new intent");
			final Intent checkedIntent = Check.Argument.NonNull(intent, "intent");
			if (!handleSpecificActions(checkedIntent)) {
				super.onNewIntent(checkedIntent);
			}
		} catch (RuntimeException e) {
			Logger.logRuntimeError("onNewIntent() failed", e);
		}
	}
	
	/**
	 * Results arrive both from sub-activities and from pending results handed to services. For the
	 * enrollment codes, anything but RESULT_OK shows a step-specific error and finishes. Success
	 * continues by calling setup() again. For the three action codes, resultCode is only logged,
	 * and the outcome is always reported.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Logger.logDebug("got ActivityResult");
			// The generic error text is fetched once up front because several validation branches
			// below reuse it.
			final String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.internalErrorErrMsg), "3rd party bug: getString() failed for R.string.internalErrorErrMsg");
			switch (requestCode) {
				case REQUEST_CODE_GET_PHONE_CREDENTIALS: {
					if (resultCode != Activity.RESULT_OK) {
						final String errMsg = Check.Container.NonNullOrEmpty(this.getString(R.string.phoneCredentialsErrMsg), "3rd party bug: getString() failed for R.string.phoneCredentialsErrMsg");
						Logger.logError(errMsg);
						EppToast.show(this, errMsg);
						finish();
					} else {
						Logger.logDebug("Got phone credentials!");
						// A RESULT_OK with no data intent cannot carry the credentials, so it is
						// treated as a device fault and the activity closes.
						if (null == data) {
							Logger.logDeviceRuntimeError("illegal argument: null intent");
							EppToast.show(this, msg);
							finish();
						} else if (!data.hasExtra("com.beldenix.eppclient.intent.extra.UserNameKey") || !data.hasExtra("com.beldenix.eppclient.intent.extra.PhoneNumberKey")) {
							Logger.logEppClientInternalRuntimeError("missing intent extras");
							EppToast.show(this, msg);
							finish();
						} else {
							final String userName = data.getStringExtra("com.beldenix.eppclient.intent.extra.UserNameKey");
							if (null == userName || userName.length() == 0) {
								Logger.logEppClientInternalRuntimeError("null/empty userName");
								EppToast.show(this, msg);
								finish();
							} else {
								Logger.logDebug("userName: " + userName);
								final String phoneNumber = data.getStringExtra("com.beldenix.eppclient.intent.extra.PhoneNumberKey");
								if (null == phoneNumber || phoneNumber.length() == 0) {
									Logger.logEppClientInternalRuntimeError("null/empty phoneNumber");
									EppToast.show(this, msg);
									finish();
								} else {									
									Logger.logDebug("phoneNumber: " + phoneNumber);
									Assert.Container.NonNullOrEmpty(userName, "userName");
									Assert.Container.NonNullOrEmpty(phoneNumber, "phoneNumber");
									// With both values saved, setup() is called again to move on
									// to the next missing step. It stops at the first one that is
									// still missing.
									final Settings settings = new Settings(this);
									settings.setUserName(userName);
									settings.setPhoneNumber(phoneNumber);
									
									if (setup()) {
										informUserStartedOk();
										finish();
									}
								} // success
							} // phoneNumber ok
						} // userName ok
					} // valid intent
					break;
				}
	
				case REQUEST_CODE_GET_EPP_SERVER_CREDENTIALS: {
					if (resultCode != Activity.RESULT_OK) {
						final String errMsg = Check.Container.NonNullOrEmpty(this.getString(R.string.eppCredentialsErrMsg), "3rd party bug: getString() failed for R.string.eppCredentialsErrMsg");
						Logger.logError(errMsg);
						EppToast.show(this, errMsg);
						finish();
					} else {
						Logger.logDebug("Got EPP Server credentials!");
						if (null == data) {
							Logger.logDeviceRuntimeError("illegal argument: null intent");
							EppToast.show(this, msg);
							finish();
						} else if (!data.hasExtra("com.beldenix.eppclient.intent.extra.EppIdKey") || !data.hasExtra("com.beldenix.eppclient.intent.extra.OtcKey")) {
							Logger.logEppClientInternalRuntimeError("missing intent extras");
							EppToast.show(this, msg);
							finish();
						} else {
							final String eppId = data.getStringExtra("com.beldenix.eppclient.intent.extra.EppIdKey");
							if (null == eppId || eppId.length() == 0) {
								Logger.logEppClientInternalRuntimeError("null/empty eppId");
								EppToast.show(this, msg);
								finish();
							} else {
								Logger.logDebug("eppId: " + eppId);
								final String otc = data.getStringExtra("com.beldenix.eppclient.intent.extra.OtcKey");
								if (null == otc || otc.length() == 0) {
									Logger.logEppClientInternalRuntimeError("null/empty otc");
									EppToast.show(this, msg);
									finish();
								} else {
									Logger.logDebug("got otc");
									final String employeeId = data.getStringExtra("com.beldenix.eppclient.intent.extra.EmployeeKey");
									Logger.logDebug("employee: " + employeeId);
									// Registration runs in an intent service, so nothing finishes
									// here. The outcome returns later through the pending result
									// as REQUEST_CODE_CONFIRM_EPP_SERVER_CREDENTIALS.
									registerToEppServer(eppId, otc, employeeId, Knox.isOnDevice());
								} // success
							} // otc ok
						} // eppId ok
					} // valid intent
					break;
				}
	
				// Reached through the one-shot PendingIntent built in registerToEppServer, not
				// through a sub-activity. RESULT_OK from the service means the credentials were
				// accepted.
				case REQUEST_CODE_CONFIRM_EPP_SERVER_CREDENTIALS: {
					if (resultCode != Activity.RESULT_OK) {
						final String errMsg = Check.Container.NonNullOrEmpty(this.getString(R.string.eppServerCredentialsValidationErrMsg), "3rd party bug: getString() failed for R.string.eppServerCredentialsValidationErrMsg");
						Logger.logError(errMsg);
						EppToast.show(this, errMsg);
						finish();
					} else {
						final String msgOk = Check.Container.NonNullOrEmpty(this.getString(R.string.eppServerCredentialsOkMsg), "3rd party bug: getString() failed for R.string.eppServerCredentialsOkMsg");
						Logger.logInfo(msgOk);
						EppToast.show(this, msgOk);
						
						if (setup()) {
							informUserStartedOk();
							finish();
						}
					}
					break;
				}

				// Delivered through the pending result built in getC2dmProjectId. On success,
				// setup() re-checks the stored project id and moves on to the device admin step.
				case REQUEST_CODE_GET_C2DM_PROJECT_ID: {
					if (resultCode != Activity.RESULT_OK) {
						final String errMsg = Check.Container.NonNullOrEmpty(this.getString(R.string.c2dmProjectIdErrMsg), "3rd party bug: getString() failed for R.string.c2dmProjectIdErrMsg");
						Logger.logError(errMsg);
						EppToast.show(this, errMsg);
						finish();
					} else {
						final String msgOk = Check.Container.NonNullOrEmpty(this.getString(R.string.c2dmProjectIdOkMsg), "3rd party bug: getString() failed for R.string.c2dmProjectIdOkMsg");
						Logger.logInfo(msgOk);
						EppToast.show(this, msgOk);
						
						if (setup()) {
							informUserStartedOk();
							finish();
						}
					}
					break;
				}
	
				// Result of the system device-admin consent screen opened by
				// enableDeviceAdministration. A refusal ends the activity, so enrollment resumes
				// only on a later launch.
				case REQUEST_CODE_ENABLE_DEVICE_ADMINISTRATION: {
					if (resultCode != Activity.RESULT_OK) {
						final String errMsg = Check.Container.NonNullOrEmpty(this.getString(R.string.failedToEnableDeviceAdminErrMsg), "3rd party bug: getString() failed for R.string.failedToEnableDeviceAdminErrMsg");
						Logger.logError(errMsg);
						EppToast.show(this, errMsg);
						finish();
					} else {
						Logger.logInfo("Device Admin enabled");
						if (setup()) {
							informUserStartedOk();
							finish();
						}
					}
					break;
				}
				
				case REQUEST_CODE_SET_NEW_PASSWORD: { // force password change
					// The report goes out whatever the user did on the password screen, and it
					// needs passwordChangedActionId set by askUserChangePassword. If the id is
					// missing, the IllegalStateException reaches the catch below.
					Logger.logDebug("returned from REQUEST_CODE_SET_NEW_PASSWORD droid activity; resultCode: " + resultCode);
					reportPasswordChangedToEppServer();
					finish();
					break;
				}
				case REQUEST_CODE_INSTALL_PACKAGE: {
					// As with the password case, the install outcome is reported without looking
					// at resultCode, using the id stored by askUserInstallPackage.
					Logger.logDebug("returned from REQUEST_CODE_INSTALL_PACKAGE droid activity; resultCode: " + resultCode);
					reportPackageInstalledToEppServer();
					finish();
					break;
				}
				
				case REQUEST_CODE_REMOVE_PACKAGE: {
					// Reports with the id stored by removePackage, whether or not the user
					// confirmed the removal.
					Logger.logDebug("returned from REQUEST_CODE_REMOVE_PACKAGE droid activity; resultCode: " + resultCode);
					reportPackageRemovedToEppServer();
					finish();
					break;
				}
				
				default: {
					// Codes this activity did not issue are left to the framework's default
					// handling.
					Logger.logWarn("got unknown requestCode: " + requestCode + "; passing to super()");
					super.onActivityResult(requestCode, resultCode, data);
					break;
				}
			}
		} catch (RuntimeException e) {
			// Failures in any branch, including a missing action id in the report methods, end
			// with the generic toast and finish.
			Logger.logRuntimeError("onActivityResult() failed", e);
			final String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.internalErrorErrMsg), "3rd party bug: getString() failed for R.string.internalErrorErrMsg");
			EppToast.show(this, msg);
			finish();
		}
	}

	// private functions
	
	private boolean setup() {		
		// Checks the enrollment steps in a fixed order: phone credentials, EPP Server
		// registration, C2DM project ID, device admin, C2DM registration. The first missing step
		// is started and false is returned, so the activity stays open until that step's result
		// reaches onActivityResult, which calls setup() again. Example: on a first launch with
		// nothing stored, only the phone credentials screen opens; after it returns OK, the next
		// call stops at EPP Server registration, and so on. True is returned only when every step
		// is already done. Once the device admin is active, a Knox device whose license is not
		// activated also gets its license asked for, without waiting, before the C2DM check.
		boolean ok = false;

		if (!hasPhoneCredentials()) {
			Logger.logInfo("Epp Client does not have phone credentials");
			getPhoneCredentials();
			// handle result
		} else {
			Logger.logInfo("Epp Client has phone credentials");
			if (!isRegisteredToEppServer()) {
				Logger.logInfo("Epp Client is not registered to EPP Server");
				getEppServerCredentials();
				// handle result
			} else {
				Logger.logInfo("Epp Client is registered to EPP Server");
				if (!hasC2dmProjectId()) {
					Logger.logInfo("Epp Client does not have C2DM project ID");
					getC2dmProjectId();
					// handle result
				} else {
					Logger.logInfo("Epp Client have C2DM project ID");
					if (!this.isEppDeviceAdminActive()) {
						Logger.logInfo("EppDeviceAdmin is not active");
						enableDeviceAdministration();
						// handle result
					} else {
						Logger.logInfo("EppDeviceAdmin is active");
						// activateKnoxLicense asserts both of these conditions itself, so they
						// must hold here before it is called. Its service is only started, and the
						// C2DM check below runs straight after.
						if (Knox.isSupported(this) && Knox.isLicenseActivationNeeded(this)) {
							activateKnoxLicense();
						}
						if (!isRegisteredToC2dm()) {
							Logger.logInfo("Epp Client is not registered to C2DM");
							// The activity finishes right after asking for registration, and ok
							// stays false, so the caller does not show the start notice on this
							// pass. The notice is given on a later launch, once isRegisteredToC2dm
							// finds a stored id.
							registerToC2dm();
							finish();
						} else {
							Logger.logInfo("Epp Client is registered to C2DM");
							ok = true;
						}
					}
				}
			}
		}
		
		return ok;
	}
	
	/**
	 * Only presence is tested: stored empty strings would count as credentials, and a single
	 * missing value sends the user back to the credentials screen.
	 */
	private boolean hasPhoneCredentials() {
		final String userName = PreferencesUtils.getPreferences().getString("userName", null);
		final String phoneNumber = PreferencesUtils.getPreferences().getString("phoneNumber", null);
		return (userName != null && phoneNumber != null);
	}

	private void getPhoneCredentials() {
		// An explicit intent to the app's own activity; a missing manifest entry surfaces as
		// ActivityNotFoundException and is rethrown as a device fault.
		Intent i = new Intent(this.getApplicationContext(), PhoneCredentialsActivity.class);
		try {
			startActivityForResult(i, REQUEST_CODE_GET_PHONE_CREDENTIALS);
		} catch (ActivityNotFoundException e) {
			throw new DeviceRuntimeException("failed to start PhoneCredentialsActivity", e);
		}
		Logger.logDebug("started activity PhoneCredentialsActivity");
	}
	
	private boolean isRegisteredToEppServer() {
		// Registration counts as done only when both the registration id and the OTC are stored;
		// either one missing restarts the credentials step.
		final String eppServerRegistrationId = PreferencesUtils.getPreferences().getString("eppSrvRegistrationId", null);
		final String eppServerOtc = PreferencesUtils.getPreferences().getString("eppSrvOtc", null);
		return (eppServerRegistrationId != null  &&  eppServerOtc != null);
	}

	private boolean hasC2dmProjectId() {
		// Any stored value, even an empty one, lets setup() skip the project-id service.
		final String c2dmProjectId = PreferencesUtils.getPreferences().getString("c2dmProjectId", null);
		return (c2dmProjectId != null);
	}

	/**
	 * Built-in literal values are compared with the package's resource values. If all three match,
	 * the user is asked for credentials. If any differs, the three resource values are used
	 * directly, with no screen shown. Example: when only the employee resource differs from its
	 * literal, the unchanged EPP id and OTC resources are still sent together with it.
	 */
	private void getEppServerCredentials() {
		final String hardcodedEppId = "EPPID678";
		final String resHardcodedEppId = Check.Container.NonNullOrEmpty(this.getString(R.string.resHardcodedEppId), "3rd party bug: getString() failed for R.string.resHardcodedEppId");
		Logger.logDebug("hardcodedEppId: " + hardcodedEppId + "; resHardcodedEppId: " + resHardcodedEppId);
		final String hardcodedOtc = "OTC45";
		final String resHardcodedOtc = Check.Container.NonNullOrEmpty(this.getString(R.string.resHardcodedOtc), "3rd party bug: getString() failed for R.string.resHardcodedOtc");
		// Only whether the OTC resource matches is logged, so the resource OTC itself never
		// reaches the log.
		Logger.logDebug("hardcodedOtc: " + hardcodedOtc + "; resHardcodedOtc matches: " + hardcodedOtc.equals(resHardcodedOtc));
		final String hardcodedEmployee = "EMID";
		final String resHardcodedEmployee = Check.Container.NonNullOrEmpty(this.getString(R.string.resHardcodedEmployee), "3rd party bug: getString() failed for R.string.resHardcodedEmployee");
		Logger.logDebug("hardcodedEmployee: " + hardcodedEmployee + "; resHardcodedEmployee: " + resHardcodedEmployee);
		if (!hardcodedEppId.equals(resHardcodedEppId) || !hardcodedOtc.equals(resHardcodedOtc) || !hardcodedEmployee.equals(resHardcodedEmployee)) {
			Logger.logInfo("this package was modified by EPP Server");
			// read EPP Server credentials from package resource values
			registerToEppServer(resHardcodedEppId, resHardcodedOtc, resHardcodedEmployee, Knox.isOnDevice());
		} else {
			Logger.logInfo("this package was not modified by EPP Server");
			// get EPP Server credentials from user
			final Intent i = new Intent(this.getApplicationContext(), EppServerCredentialsActivity.class);
			try {
				startActivityForResult(i, REQUEST_CODE_GET_EPP_SERVER_CREDENTIALS);
			} catch (ActivityNotFoundException e) {
				throw new DeviceRuntimeException("failed to start EppServerCredentialsActivity", e);
			}
			Logger.logDebug("started activity EppServerCredentialsActivity");
		}
	}

	private void registerToEppServer(String eppId, String otc, String employeeId, boolean isKnoxOnDevice) {
		Assert.Argument.NonNullOrEmpty(eppId, "eppId");
		Assert.Argument.NonNullOrEmpty(otc, "otc");
		
		Logger.logInfo("Registering to EPP Server with credentials: eppId: " + eppId);

		Context context = null;
		try {
			context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getApplicationContext", e);
		}
		
		// setup intent that will receive result when EPP Server credentials will be confirmed
		final Intent resultIntentData = new Intent(context, MainActivity.class);
		// When the service sends this PendingIntent, onActivityResult receives
		// REQUEST_CODE_CONFIRM_EPP_SERVER_CREDENTIALS. FLAG_ONE_SHOT lets it be sent only once.
		final PendingIntent resultPendingIntent = Check.Pointer.NonNull(this.createPendingResult(REQUEST_CODE_CONFIRM_EPP_SERVER_CREDENTIALS, resultIntentData, PendingIntent.FLAG_ONE_SHOT), "3rd party bug: createPendingResult()");
		
		// call ConfirmEppServerCredentialsIntentService to register to EPP Server
		final Intent intent = new Intent(context, ConfirmEppServerCredentialsIntentService.class);
		intent.putExtra("serverId", eppId);
		intent.putExtra("OTC", otc);
		intent.putExtra("employeeId", employeeId);
		intent.putExtra("isKnoxSupported", isKnoxOnDevice);
		intent.putExtra("com.beldenix.eppclient.intent.extra.PendingIntent.confirmEppServerCredentials", resultPendingIntent);

		// A SecurityException is classed as an internal error, and any other runtime failure as a
		// device error. A null ComponentName means no matching service exists, which is also
		// treated as a device error.
		ComponentName name;
        try {
        	name = startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService ConfirmEppServerCredentialsIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService ConfirmEppServerCredentialsIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("ConfirmEppServerCredentialsIntentService service not found");
        }
        
		Logger.logDebug("started service ConfirmEppServerCredentialsIntentService");
	}

	/**
	 * Follows the same pattern as registerToEppServer. The service gets a one-shot pending result,
	 * and its answer comes back as REQUEST_CODE_GET_C2DM_PROJECT_ID.
	 */
	private void getC2dmProjectId() {
		Context context = null;
		try {
			context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getApplicationContext", e);
		}
		
		// setup intent that will receive result when C2DM Project ID will be set
		final Intent resultIntentData = new Intent(context, MainActivity.class);
		final PendingIntent resultPendingIntent = Check.Pointer.NonNull(this.createPendingResult(REQUEST_CODE_GET_C2DM_PROJECT_ID, resultIntentData, PendingIntent.FLAG_ONE_SHOT), "3rd party bug: createPendingResult()");
		
		// call GetC2dmProjectIdIntentService
		final Intent intent = new Intent(context, GetC2dmProjectIdIntentService.class);
		// The service needs this extra key to find the PendingIntent it must send back.
		intent.putExtra("com.beldenix.eppclient.intent.extra.PendingIntent.getC2dmProjectId", resultPendingIntent);

		ComponentName name;
        try {
        	name = context.startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService GetC2dmProjectIdIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService GetC2dmProjectIdIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("GetC2dmProjectIdIntentService service not found");
        }
        
		Logger.logDebug("started service GetC2dmProjectIdIntentService");
	}
	
	/**
	 * The check is against this app's own EppDeviceAdminReceiver component, so another active
	 * admin on the device does not count.
	 */
	private boolean isEppDeviceAdminActive() {
		final ComponentName adminReceiver = new ComponentName(this.getApplicationContext(), EppDeviceAdminReceiver.class);
		final DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (null == dpm) {
			// A null manager is treated as a device fault rather than as an inactive admin, so
			// setup() stops instead of prompting.
			throw new DeviceRuntimeException("DevicePolicyManager system service not found for valid name: " + Context.DEVICE_POLICY_SERVICE);
		}
		
		return dpm.isAdminActive(adminReceiver);
	}
	
	/**
	 * Opens the system consent screen for EppDeviceAdminReceiver, with the app's explanation text.
	 * The user's answer returns as REQUEST_CODE_ENABLE_DEVICE_ADMINISTRATION.
	 */
	private void enableDeviceAdministration() {
		final ComponentName adminReceiver = new ComponentName(this.getApplicationContext(), EppDeviceAdminReceiver.class);
		
		final Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminReceiver);
		i.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.eppDeviceAdminExplanation));
        try {
            startActivityForResult(i, REQUEST_CODE_ENABLE_DEVICE_ADMINISTRATION);
        } catch (ActivityNotFoundException e) {
            throw new DeviceRuntimeException("failed to start activity for action ACTION_ADD_DEVICE_ADMIN", e);
        }
        Logger.logDebug("started activity for action ACTION_ADD_DEVICE_ADMIN");
	}
	
	private boolean isRegisteredToC2dm()
	{
		// Only a stored registration id matters here. Its value is not checked, and it is written
		// to the info log when present.
		String deviceRegistrationID = PreferencesUtils.getPreferences().getString("c2dmRegistrationId", null);
		if (null != deviceRegistrationID) {
			Logger.logInfo("using c2dmRegistrationId: " + deviceRegistrationID);
			return true;
		} else {
			return false;
		}
	}

	private void registerToC2dm() {
		C2dmRegistration.register(this);
	}
	
	/**
	 * The two assertions restate setup()'s guard. The service is started without a pending result,
	 * so nothing here waits for the license outcome.
	 */
	private void activateKnoxLicense() {
		Assert.Expression.True(Knox.isSupported(this));
		Assert.Expression.True(Knox.isLicenseActivationNeeded(this));
		
		Context context = null;
		try {
			context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
		} catch (NullPointerException e) {
			throw new DeviceRuntimeException("failed to getApplicationContext", e);
		}
		
		// activate Knox license
		String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.licensingKnoxMsg), "3rd party bug: getString() failed for R.string.licensingKnoxMsg");
		Logger.logInfo(msg);
		// The user sees the licensing toast before the service starts, even if starting it then
		// fails.
		EppToast.show(this, msg);

		final Intent intent = new Intent(context, GetKnoxLicenseIntentService.class);

		ComponentName name;
        try {
        	name = context.startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService GetKnoxLicenseIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService GetKnoxLicenseIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("GetKnoxLicenseIntentService service not found");
        }
        
		Logger.logDebug("started service GetKnoxLicenseIntentService");
	}
	
	/**
	 * The non-empty "actionId" extra is saved in passwordChangedActionId before the system screen
	 * opens. That saved id is what reportPasswordChangedToEppServer sends once the user returns.
	 */
	private void askUserChangePassword(Intent intent)
	{
		Assert.Argument.NonNull(intent, "intent");
		
		// get intent params : passwordChangedActionId
        if (!intent.hasExtra("actionId")) {
        	throw new IllegalArgumentException("missing intent extra");
        }
        passwordChangedActionId = intent.getStringExtra("actionId");
        if (null == passwordChangedActionId || Check.Pointer.NonNull(passwordChangedActionId).length() == 0) {
        	throw new IllegalArgumentException("null/empty passwordChangedActionId");
        }
        Logger.logDebug("passwordChangedActionId: " + passwordChangedActionId);
        
		// ACTION_SET_NEW_PASSWORD opens the system screen for choosing a new lock password. Its
		// return is handled under REQUEST_CODE_SET_NEW_PASSWORD whatever the result.
		final Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        try {
            startActivityForResult(i, REQUEST_CODE_SET_NEW_PASSWORD);
        } catch (ActivityNotFoundException e) {
            throw new DeviceRuntimeException("failed to start activity for action ACTION_SET_NEW_PASSWORD", e);
        }
        Logger.logDebug("started activity for action ACTION_SET_NEW_PASSWORD");
	}
	
	/**
	 * Needs the "actionId" extra, a data Uri and a MIME type, and throws IllegalArgumentException
	 * for any missing one. The Uri and type are forwarded unchanged to an ACTION_VIEW intent, so
	 * whichever app handles that pair opens.
	 */
	private void askUserInstallPackage(Intent intent)
	{
		Assert.Argument.NonNull(intent, "intent");

		// get intent params : actionId
        if (!intent.hasExtra("actionId")) {
        	throw new IllegalArgumentException("missing intent extra");
        }
        installPackageActionId = intent.getStringExtra("actionId");
        if (null == installPackageActionId || Check.Pointer.NonNull(installPackageActionId).length() == 0) {
        	throw new IllegalArgumentException("null/empty installPackageActionId");
        }
        Logger.logDebug("installPackageActionId: " + installPackageActionId);
        
        // get intent params : data
        final Uri uri = intent.getData();
        if (null == uri) {
        	throw new IllegalArgumentException("uri is null");
        }
        Logger.logDebug("uri: " + uri);
        
        // get intent params : type
        final String type = intent.getType();
        if (null == type) {
        	throw new IllegalArgumentException("type is null");
        }
        Logger.logDebug("type: " + type);
        
		final Intent i = new Intent(Intent.ACTION_VIEW);
		// setDataAndType is used because calling setData and setType separately would make each
		// clear the other.
		i.setDataAndType(uri, type);
        try {
            startActivityForResult(i, REQUEST_CODE_INSTALL_PACKAGE);
        } catch (ActivityNotFoundException e) {
            throw new DeviceRuntimeException("failed to start activity for action askUserInstallPackage", e);
        }
        Logger.logDebug("started activity for action askUserInstallPackage");
	}

	/**
	 * Needs both the "actionId" and package name extras, both non-empty. The name is wrapped as a
	 * package Uri for ACTION_DELETE. Example: "com.example.app" becomes "package:com.example.app",
	 * and the system uninstall prompt opens for that package.
	 */
	private void removePackage(Intent intent)
	{
		Assert.Argument.NonNull(intent, "intent");
		
		// get intent params : actionId, packageName
        if (!intent.hasExtra("actionId") || !intent.hasExtra(INTENT_EXTRA_PACKAGE_NAME)) {
        	throw new IllegalArgumentException("missing intent extras");
        }
        this.removePackageActionId = intent.getStringExtra("actionId");
        if (null == this.removePackageActionId || Check.Pointer.NonNull(this.removePackageActionId).length() == 0) {
        	throw new IllegalArgumentException("null/empty removePackageActionId");
        }
        Logger.logDebug("removePackageActionId: " + this.removePackageActionId);
        String packageName = intent.getStringExtra(INTENT_EXTRA_PACKAGE_NAME);
        if (null == packageName || packageName.length() == 0) {
        	throw new IllegalArgumentException("null/empty packageName");
        }
        Logger.logDebug("packageName: " + packageName);
        
        final Intent i = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        try {
        	startActivityForResult(i, REQUEST_CODE_REMOVE_PACKAGE);
        } catch (ActivityNotFoundException e) {
            throw new DeviceRuntimeException("failed to start activity for action removePackage", e);
        }
        Logger.logDebug("started activity for action removePackage");
	}
	
	/**
	 * The code must be present, but any int value is accepted. Zero shows the valid-license text.
	 * Any other value is formatted into the invalid-license text, with the number first and
	 * Knox.getLicenseErrorMessage's text second, and then logged and shown as a toast.
	 */
	private void processKnoxLicenseErrorCode(Intent intent)
	{
		Assert.Argument.NonNull(intent, "intent");
		
		// get intent params : licenseErrorCode
        if (!intent.hasExtra(INTENT_EXTRA_KNOX_LICENSE_ERROR_CODE)) {
        	throw new IllegalArgumentException("missing intent extra");
        }
        // 102 is the fallback code, 0 means a valid license
        int errorCode = intent.getIntExtra(INTENT_EXTRA_KNOX_LICENSE_ERROR_CODE, 102);
        if (errorCode == 0) {
			String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.validKnoxLicenseMsg), "3rd party bug: getString() failed for R.string.validKnoxLicenseMsg");
			Logger.logInfo(msg);
			EppToast.show(this, msg);
        } else {
        	// process errorCode
        	String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.invalidKnoxLicenseMsg), "3rd party bug: getString() failed for R.string.invalidKnoxLicenseMsg");
			msg = String.format(msg, errorCode, Knox.getLicenseErrorMessage(errorCode));
			msg = Check.Container.NonNullOrEmpty(msg, "String.format()");
			Logger.logInfo(msg);
			EppToast.show(this, msg);
        }
	}
	
	/**
	 * The saved id goes to PasswordChangedIntentService under the "actionId" extra. It is cleared
	 * only after the service has started, so a start failure leaves the id in place. A second
	 * report without a new request throws IllegalStateException.
	 */
	private void reportPasswordChangedToEppServer()
	{
		if (null == this.passwordChangedActionId || Check.Pointer.NonNull(this.passwordChangedActionId).length() == 0) {
        	throw new IllegalStateException("null/empty passwordChangedActionId");
        }
        Logger.logDebug("passwordChangedActionId: " + this.passwordChangedActionId);
        
        final Context context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
        
        // call PasswordChangedIntentService
        final Intent intent = new Intent(context, PasswordChangedIntentService.class);
        intent.putExtra("actionId", this.passwordChangedActionId);

        ComponentName name;
        try {
        	name = context.startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService PasswordChangedIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService PasswordChangedIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("PasswordChangedIntentService service not found");
        }
        
		Logger.logDebug("started service PasswordChangedIntentService");
		this.passwordChangedActionId = null;
	}
	
	/**
	 * Works like reportPasswordChangedToEppServer, but uses installPackageActionId and
	 * PackageInstalledIntentService.
	 */
	private void reportPackageInstalledToEppServer()
	{
		if (null == this.installPackageActionId || Check.Pointer.NonNull(this.installPackageActionId).length() == 0) {
        	throw new IllegalStateException("null/empty installPackageActionId");
        }
        Logger.logDebug("installPackageActionId: " + this.installPackageActionId);
        
        final Context context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
        
        // call PackageInstalledIntentService
        final Intent intent = new Intent(context, PackageInstalledIntentService.class);
        intent.putExtra("actionId", this.installPackageActionId);

        ComponentName name;
        try {
        	name = context.startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService PackageInstalledIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService PackageInstalledIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("PackageInstalledIntentService service not found");
        }
        
		Logger.logDebug("started service PackageInstalledIntentService");
		this.installPackageActionId = null;
	}
	
	/**
	 * Works like the other report methods, with removePackageActionId and
	 * PackageRemovedIntentService, and clears the id only after a successful start.
	 */
	private void reportPackageRemovedToEppServer()
	{
		if (null == this.removePackageActionId || Check.Pointer.NonNull(this.removePackageActionId).length() == 0) {
        	throw new IllegalStateException("null/empty removePackageActionId");
        }
        Logger.logDebug("removePackageActionId: " + this.removePackageActionId);
        
        final Context context = Check.Pointer.NonNull(this.getApplicationContext(), "3rd party bug: getApplicationContext()");
        
        // call PackageRemovedIntentService
        final Intent intent = new Intent(context, PackageRemovedIntentService.class);
        intent.putExtra("actionId", this.removePackageActionId);

        ComponentName name;
        try {
        	name = context.startService(intent);
        } catch (SecurityException e) {
			throw new EppClientInternalRuntimeException("failed to startService PackageRemovedIntentService", e);
        } catch (RuntimeException e) {
        	throw new DeviceRuntimeException("failed to startService PackageRemovedIntentService", e);
        }
        if (name == null) {
        	throw new DeviceRuntimeException("PackageRemovedIntentService service not found");
        }
        
		Logger.logDebug("started service PackageRemovedIntentService");
		this.removePackageActionId = null;
	}
	
	/**
	 * Returns true only for the four known actions, and false for a null or unknown action. The
	 * Knox error-code action is finished here. The other three leave the activity open until their
	 * system screen returns.
	 */
	private boolean handleSpecificActions(Intent intent) {
    	Assert.Argument.NonNull(intent, "intent");
    	
        boolean handled = false;
        final String action = intent.getAction();
        if (null == action) {
        	Logger.logWarn("illegal argument: null action");
        } else {
            if (action.equals(INTENT_ACTION_ASK_USER_CHANGE_PASSWORD)) {
            	Logger.logDebug("got INTENT_ACTION_ASK_USER_CHANGE_PASSWORD");
                // A password change is accepted only after the first three enrollment steps;
                // device admin and C2DM state are not checked. Install and remove requests are not
                // gated at all.
                if (!hasPhoneCredentials() || !isRegisteredToEppServer() || !hasC2dmProjectId()) {
                	throw new IllegalStateException("INTENT_ACTION_ASK_USER_CHANGE_PASSWORD without proper registration");
                }
                askUserChangePassword(intent);
                handled = true;
            } else if (action.equals(INTENT_ACTION_REMOVE_PACKAGE)) {
            	Logger.logDebug("got INTENT_ACTION_REMOVE_PACKAGE");
                removePackage(intent);
                handled = true;
            } else if (action.equals(INTENT_ACTION_ASK_USER_INSTALL_PACKAGE)) {
            	Logger.logDebug("got INTENT_ACTION_ASK_USER_INSTALL_PACKAGE");
                askUserInstallPackage(intent);
                handled = true;
            } else if (action.equals(INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED)) {
            	Logger.logDebug("got INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED");
                processKnoxLicenseErrorCode(intent);
                // Only a toast is shown and no screen waits for a result, so the activity closes
                // at once.
                finish();
                handled = true;
            } else {
            	Logger.logWarn("handleSpecificActions(): got unknown action: " + action);
            }
        }
        
        return handled;
	}
	
	/**
	 * The start text is logged, not shown. The "user_started_ok" preference is set to true and
	 * ReportLocationActivity is opened, and each caller then finishes this activity.
	 */
	private void informUserStartedOk() {
		String msg = Check.Container.NonNullOrEmpty(this.getString(R.string.startedOkMsg), "3rd party bug: getString() failed for R.string.startedOkMsg");
		Logger.logInfo(msg);
	    PreferencesUtils.storePreference("user_started_ok", true);

	    final Intent i = new Intent(this.getApplicationContext(), ReportLocationActivity.class);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			throw new DeviceRuntimeException("failed to start ReportLocationActivity", e);
		}
		Logger.logDebug("started ReportLocationActivity");
	}
}
