/*
 * Sends device events and queries to a server as JSON bodies over HTTP POST, and reports each
 * outcome as an ErrorCodes value or, for the two getters, as a string or null. Each public method
 * follows the same path. It checks its arguments, builds a body through a matching create method
 * (a "function" name, the device id under "uniquePhoneId", and usually a "parameters" object), and
 * hands it to sendRequestAndParseResponse. It then turns any escaping exception type into its own
 * code. sendRequestAndParseResponse holds a partial wake lock while it posts, accepts only HTTP
 * 200, parses the reply into responseContentJsonObject_, and treats a "statusCode" of 1 as
 * success. getC2dmProjectId and getKnoxLicense then read one string from the "results" object of
 * that stored reply, so the send and the read must not be split by another request on the same
 * instance.
 */
package com.beldenix.eppclient.http;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.exception.DeviceRuntimeException;
import com.beldenix.eppclient.exception.EppClientInternalRuntimeException;
import com.beldenix.eppclient.exception.EppServerRuntimeException;
import com.beldenix.eppclient.util.Assert;
import com.beldenix.eppclient.util.Check;
import com.beldenix.eppclient.util.DeviceInfo;
import com.beldenix.eppclient.util.Logger;
import com.syvibex.IBeacon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one device id and the parsed reply of the latest request. Every request runs synchronously
 * on the calling thread, so each public method blocks until the network round trip and parsing
 * finish.
 */
public class EppHttpClient {
	private static final boolean bypassProxy_ = false;
	private static final String resultsJsonObjectKey_ = "results";
	/**
	 * Used for two things only: reaching the power service for the wake lock, and reading the
	 * server address string resource on each request.
	 */
	private final Context context_;
	/**
	 * Read once in the constructor and copied into every request body under "uniquePhoneId", so a
	 * change to the device id after construction is not seen by this instance.
	 */
	private final String deviceId_;
	/**
	 * The JSON object parsed from the most recent reply. It is reset to null at the start of each
	 * parse and stays null if reading or parsing fails. isJsonResponseOk, doGetC2dmProjectId and
	 * doGetKnoxLicense all read it, so it is only meaningful right after a successful
	 * sendRequestAndParseResponse on this instance.
	 */
	private JSONObject responseContentJsonObject_;

	/**
	 * One value per failure stage. ecCommunicationError covers a failed post and any HTTP status
	 * other than 200. ecEppServerRuntimeError covers a reply that is missing parts or has badly
	 * typed parts. ecEppServerJsonStatusCodeFailedError covers a well-formed reply whose
	 * statusCode is not 1. The three runtime codes mirror the exception types caught by the public
	 * methods, and ecRuntimeError covers any other RuntimeException.
	 */
	public static enum ErrorCodes {
		ecNoError, ecError, ecRuntimeError, ecDeviceRuntimeError, ecEppClientInternalRuntimeError,
		ecEppServerRuntimeError, ecCommunicationError, ecEppServerJsonStatusCodeFailedError,
	}

	/**
	 * The context must be non-null; the Check call rejects null before any field is set. The
	 * device id is fetched here once through DeviceInfo rather than per request.
	 */
	public EppHttpClient(final Context context) {
		Check.Argument.NonNull(context, "context");
		context_ = context;

		final DeviceInfo deviceInfo = new DeviceInfo(context);
		deviceId_ = deviceInfo.getDeviceId();
		// No reply exists yet, so a doGet method called before any request logs an illegal state
		// and returns null instead of reading stale data.
		responseContentJsonObject_ = null;
	}

	/**
	 * Two steps on the shared reply: send the query, then extract "results"."c2dmProjectId" from
	 * the stored response. Returns null on every failure: a bad request code, a missing or empty
	 * field, or any RuntimeException. Callers can only tell these cases apart through the log.
	 */
	public String getC2dmProjectId() {
		String c2dmProjectId = null;
		try {
			final JSONObject postEntityJsonObject = createGetC2dmProjectIdPostEntityJsonObject();
			final ErrorCodes errorCode = sendRequestAndParseResponse(postEntityJsonObject);
			// A request-level failure is logged with both the enum name and its text from
			// getErrorMessage. The extraction step is then skipped, because
			// responseContentJsonObject_ may be null or may hold a reply whose status was not 1.
			if (errorCode != ErrorCodes.ecNoError) {
				Logger.logError("failed to sendRequestAndParseResponse(); errorCode: " + errorCode + "; errorMsg: " + getErrorMessage(errorCode));
			}
			else {
				// Reads the reply that the call just above stored; this order is required because
				// doGetC2dmProjectId has no argument and depends only on the field.
				c2dmProjectId = doGetC2dmProjectId();
			}
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("getC2dmProjectId() failed", exc);
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("getC2dmProjectId() failed", exc);
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("getC2dmProjectId() failed", exc);
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("getC2dmProjectId() failed", exc);
		}
		return c2dmProjectId;
	}

	/**
	 * Same two-step flow as getC2dmProjectId, with a different request function and extraction of
	 * "results"."knoxLicense". Returns null whenever the request fails or the field is missing,
	 * non-string-convertible, or empty.
	 */
	public String getKnoxLicense() {
		String knoxLicense = null;
		try {
			final JSONObject postEntityJsonObject = createGetKnoxLicensePostEntityJsonObject();
			final ErrorCodes errorCode = sendRequestAndParseResponse(postEntityJsonObject);
			if (errorCode != ErrorCodes.ecNoError) {
				Logger.logError("failed to sendRequestAndParseResponse(); errorCode: " + errorCode + "; errorMsg: " + getErrorMessage(errorCode));
			}
			else {
				// Reads the reply stored by the request two lines up; nothing may run a request on
				// this instance in between.
				knoxLicense = doGetKnoxLicense();
			}
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("getKnoxLicense() failed", exc);
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("getKnoxLicense() failed", exc);
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("getKnoxLicense() failed", exc);
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("getKnoxLicense() failed", exc);
		}
		return knoxLicense;
	}

	/**
	 * serverId and otc must be non-empty; employeeId may be null or empty and is then left out of
	 * the body by the builder. An argument failure returns ecEppClientInternalRuntimeError before
	 * any network work, so no wake lock is taken and no request is sent.
	 */
	public ErrorCodes confirmEppServerCredentials(final String serverId, final String otc, final String employeeId, final boolean isKnoxSupported) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(serverId, "serverId");
			Check.Argument.NonNullOrEmpty(otc, "otc");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		// From here on, the result is either the code from sendRequestAndParseResponse or the code
		// that matches the exception type caught below.
		try {
			final JSONObject postEntityJsonObject = createConfirmEppServerCredentialsPostEntityJsonObject(serverId, otc, employeeId, isKnoxSupported);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmEppServerCredentials() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmEppServerCredentials() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmEppServerCredentials() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("confirmEppServerCredentials() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Registers the given id with the server under "parameters"."phoneKey". A null or empty id is
	 * rejected before any request is built.
	 */
	public ErrorCodes updateAndroidDeviceKey(final String c2dmRegistrationId) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(c2dmRegistrationId, "c2dmRegistrationId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createUpdateAndroidDeviceKeyPostEntityJsonObject(c2dmRegistrationId);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("updateAndroidDeviceKey() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("updateAndroidDeviceKey() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("updateAndroidDeviceKey() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("updateAndroidDeviceKey() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * All three values must be non-empty strings. They are sent exactly as given, with no numeric
	 * parsing of the coordinates, together with a fixed altitude added by the builder.
	 */
	public ErrorCodes noGoogleAccount(final String phoneNumber, final String latitude, final String longitude) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(phoneNumber, "phoneNumber");
			Check.Argument.NonNullOrEmpty(latitude, "latitude");
			Check.Argument.NonNullOrEmpty(longitude, "longitude");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createNoGoogleAccountPostEntityJsonObject(phoneNumber, latitude, longitude);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("noGoogleAccount() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("noGoogleAccount() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("noGoogleAccount() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("noGoogleAccount() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Same as reportLocationUpdate but takes already-formatted strings. All four are required to
	 * be non-empty and are forwarded unchanged, so the caller decides the text format of
	 * coordinates and time.
	 */
	public ErrorCodes reportLocation(final String latitude, final String longitude, final String time, final String provider) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(latitude, "latitude");
			Check.Argument.NonNullOrEmpty(longitude, "longitude");
			Check.Argument.NonNullOrEmpty(time, "time");
			Check.Argument.NonNullOrEmpty(provider, "provider");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createReportLocationPostEntityJsonObject(latitude, longitude, time, provider);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocation() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocation() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocation() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("reportLocation() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * No argument check happens here. Only provider is checked, by the assertion inside the
	 * builder, and whatever that assertion throws lands in one of the handlers below instead of
	 * returning ecEppClientInternalRuntimeError. The numbers are turned into strings by the
	 * builder.
	 */
	public ErrorCodes reportLocationUpdate(final double latitude, final double longitude, final long time, final String provider) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			final JSONObject postEntityJsonObject = createReportLocationUpdatePostEntityJsonObject(latitude, longitude, time, provider);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocationUpdate() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocationUpdate() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportLocationUpdate() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("reportLocationUpdate() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * The beacons list is sorted in place by the builder, so the caller's list order changes after
	 * this call. A null list fails inside the builder and is reported through the RuntimeException
	 * handler as ecRuntimeError.
	 */
	public ErrorCodes reportBeaconsUpdate(final List<IBeacon> beacons) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			final JSONObject postEntityJsonObject = createReportBeaconsJsonObject(beacons);
			// Writes the complete request body to the Android log at warning level under a fixed
			// tag before sending it.
			Log.w("asd", postEntityJsonObject.toString());
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportBeaconsUpdate() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportBeaconsUpdate() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportBeaconsUpdate() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("reportBeaconsUpdate() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * The integer is sent as a JSON number with no range check. Any value, including zero or a
	 * negative number, is forwarded as is.
	 */
	public ErrorCodes reportKnoxLicenseErrorCode(final int knoxLicenseErrorCode) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			final JSONObject postEntityJsonObject = createReportKnoxLicenseErrorCodePostEntityJsonObject(knoxLicenseErrorCode);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportKnoxLicenseErrorCode() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportKnoxLicenseErrorCode() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("reportKnoxLicenseErrorCode() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("reportKnoxLicenseErrorCode() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * The flag is sent as the string "true" or "false" rather than a JSON boolean; see the
	 * builder.
	 */
	public ErrorCodes proximityAlert(final boolean proximityEntering) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			final JSONObject postEntityJsonObject = createProximityAlertPostEntityJsonObject(proximityEntering);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("proximityAlert() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("proximityAlert() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("proximityAlert() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("proximityAlert() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * The id must be non-empty. It is the only parameter and is nested under "parameters".
	 */
	public ErrorCodes eppDeviceAdminNotification(final String eppDeviceAdminNotificationId) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(eppDeviceAdminNotificationId, "eppDeviceAdminNotificationId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createEppDeviceAdminNotificationPostEntityJsonObject(eppDeviceAdminNotificationId);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("eppDeviceAdminNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("eppDeviceAdminNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("eppDeviceAdminNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("eppDeviceAdminNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Both the id and the package name must be non-empty; either one missing returns
	 * ecEppClientInternalRuntimeError without contacting the server.
	 */
	public ErrorCodes packageManagerNotification(final String packageManagerNotificationId, final String packageManagerPackageName) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(packageManagerNotificationId, "packageManagerNotificationId");
			Check.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createPackageManagerNotificationPostEntityJsonObject(packageManagerNotificationId, packageManagerPackageName);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("packageManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("packageManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("packageManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("packageManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Only the id is checked. The integer value is sent unchanged as a JSON number under
	 * "wifiManagerState".
	 */
	public ErrorCodes wifiManagerNotification(final String wifiManagerNotificationId, final int wifiManagerNotificationValue) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(wifiManagerNotificationId, "wifiManagerNotificationId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createWifiManagerNotificationPostEntityJsonObject(wifiManagerNotificationId, wifiManagerNotificationValue);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("wifiManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("wifiManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("wifiManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("wifiManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Only the id is checked. The integer value is sent unchanged as a JSON number under
	 * "bluetoothManagerState".
	 */
	public ErrorCodes bluetoothManagerNotification(final String bluetoothManagerNotificationId, final int bluetoothManagerNotificationValue) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(bluetoothManagerNotificationId, "bluetoothManagerNotificationId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createBluetoothManagerNotificationPostEntityJsonObject(bluetoothManagerNotificationId, bluetoothManagerNotificationValue);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("bluetoothManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("bluetoothManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("bluetoothManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("bluetoothManagerNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Only the id is checked. The integer result is forwarded unchanged as a JSON number.
	 */
	public ErrorCodes kioskModeNotification(final String kioskModeNotificationId, final int kioskModeNotificationResult) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(kioskModeNotificationId, "kioskModeNotificationId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createKioskModeNotificationPostEntityJsonObject(kioskModeNotificationId, kioskModeNotificationResult);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("kioskModeNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("kioskModeNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("kioskModeNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("kioskModeNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Takes no input; the body carries only the function name and the device id, so it cannot fail
	 * argument checks.
	 */
	public ErrorCodes userPresentNotification() {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			final JSONObject postEntityJsonObject = createUserPresentNotificationPostEntityJsonObject();
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("userPresentNotification() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("userPresentNotification() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("userPresentNotification() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("userPresentNotification() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * The action id must be non-empty. Unlike most requests, it is placed at the top level of the
	 * body, not inside "parameters".
	 */
	public ErrorCodes confirmNotificationReceived(final String actionId) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(actionId, "actionId");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createConfirmNotificationReceivedPostEntityJsonObject(actionId);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationReceived() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationReceived() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationReceived() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("confirmNotificationReceived() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * actionId and eppClientErrMsg must be non-empty; an empty message is rejected even when both
	 * error codes are zero. param1 and param2 are optional, and the builder omits each one when it
	 * is null.
	 */
	public ErrorCodes confirmNotificationExecuted(final String actionId, final int eppServerErrCode, final int eppClientErrCode, final String eppClientErrMsg, final String param1,
			final JSONObject param2) {
		ErrorCodes errorCode = ErrorCodes.ecNoError;
		try {
			Check.Argument.NonNullOrEmpty(actionId, "actionId");
			Check.Argument.NonNullOrEmpty(eppClientErrMsg, "eppClientErrMsg");
		}
		catch (final RuntimeException exc) {
			Logger.logEppClientInternalRuntimeError("illegal argument", exc);
			return ErrorCodes.ecEppClientInternalRuntimeError;
		}
		try {
			final JSONObject postEntityJsonObject = createConfirmNotificationExecutedPostEntityJsonObject(actionId, eppServerErrCode, eppClientErrCode, eppClientErrMsg, param1, param2);
			errorCode = sendRequestAndParseResponse(postEntityJsonObject);
		}
		catch (final DeviceRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationExecuted() failed", exc);
			errorCode = ErrorCodes.ecDeviceRuntimeError;
		}
		catch (final EppClientInternalRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationExecuted() failed", exc);
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		catch (final EppServerRuntimeException exc) {
			Logger.logDeviceRuntimeError("confirmNotificationExecuted() failed", exc);
			errorCode = ErrorCodes.ecEppServerRuntimeError;
		}
		catch (final RuntimeException exc) {
			Logger.logRuntimeError("confirmNotificationExecuted() failed", exc);
			errorCode = ErrorCodes.ecRuntimeError;
		}
		return errorCode;
	}

	/**
	 * Static and free of side effects, used for log text. A null argument throws
	 * NullPointerException from the enum switch before any case is chosen.
	 */
	public static String getErrorMessage(final ErrorCodes errorCode) {
		String errorMessage;
		switch (errorCode) {
		case ecNoError:
			errorMessage = "No Error";
			break;
		case ecError:
			errorMessage = "Generic Error";
			break;
		case ecRuntimeError:
			errorMessage = "Runtime Error";
			break;
		case ecDeviceRuntimeError:
			errorMessage = "Device Runtime Error";
			break;
		case ecEppClientInternalRuntimeError:
			errorMessage = "Epp Client Internal Runtime Error";
			break;
		case ecEppServerRuntimeError:
			errorMessage = "Epp Server Runtime Error";
			break;
		case ecCommunicationError:
			errorMessage = "Communication Error";
			break;
		case ecEppServerJsonStatusCodeFailedError:
			errorMessage = "Request Denied";
			break;
		// Unreachable while every constant has a case. A constant added to ErrorCodes without a
		// matching case here throws IllegalArgumentException at run time instead of failing to
		// compile.
		default:
			throw new IllegalArgumentException("errorCode");
		}
		return errorMessage;
	}

	private static void logNetworkTraffic(final String msg) {
	}

	/**
	 * Performs one full round trip and reduces it to a single code. It returns early on a failed
	 * post, a null status line, a non-200 status or a null entity. Otherwise it parses the body
	 * into responseContentJsonObject_ and returns isJsonResponseOk(). Failures while parsing are
	 * not turned into codes here; they are thrown as DeviceRuntimeException to the public caller.
	 */
	private ErrorCodes sendRequestAndParseResponse(final JSONObject postEntityJsonObject) {
		Assert.Argument.NonNull(postEntityJsonObject, "postEntityJsonObject");

		logNetworkTraffic("postEntityJsonObject: " + postEntityJsonObject);

		PowerManager.WakeLock wakeLock = null;
		// A missing power service is only logged, and the request still goes ahead without a wake
		// lock.
		final PowerManager pm = (PowerManager) context_.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			Logger.logDeviceRuntimeError("PowerManager system service not found for valid name: " + Context.POWER_SERVICE);
		}
		else {
			final String powerLockTag = "EppHttpClientWakeLock";
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, powerLockTag);
			if (wakeLock == null) {
				Logger.logDeviceRuntimeError("failed to get wakeLock; name: " + powerLockTag);
			}
			else {
				// With reference counting on, each acquire must be matched by one release. That
				// pairing is kept by the single acquire here and the single release in the finally
				// block.
				wakeLock.setReferenceCounted(true);
				wakeLock.acquire();
			}
		}

		// The finally block releases the lock on every early return, on the normal return, and
		// when parsing throws. Without it, a failed request would leave the device held awake.
		try {
			final HttpPost httpPost = createHttpPost(postEntityJsonObject);
			logNetworkTraffic("httpPost: " + httpPost);

			// The strict verifier requires the certificate host to match the server host, with
			// wildcards limited to one name level.
			X509HostnameVerifier x509HostNameVerifier = Check.Pointer.NonNull(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER,
					"3rd party bug: SSLSocketFactory.STRICT_HOSTNAME_VERIFIER");

			// This sets the process-wide default verifier for every HttpsURLConnection, not only
			// for this client's Apache connections.
			HttpsURLConnection.setDefaultHostnameVerifier(x509HostNameVerifier);

			SSLSocketFactory sslSocketFactory = Check.Pointer.NonNull(SSLSocketFactory.getSocketFactory(),
					"3rd party bug: SSLSocketFactory.getSocketFactory()");

			// The same strict verifier is applied to the Apache socket factory that the https
			// scheme below uses.
			sslSocketFactory.setHostnameVerifier(x509HostNameVerifier);

			// A fresh registry is built on every call, so each register call returns null and the
			// debug branch is taken. The "already registered" branch would run only if the same
			// scheme name were registered twice in one registry.
			final SchemeRegistry schemeRegistry = new SchemeRegistry();

			if (schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)) == null) {
				Logger.logDebug("http scheme registered");
			}
			else {
				Logger.logTrace("http scheme already registered");
			}
			if (schemeRegistry.register(new Scheme("https", sslSocketFactory, 443)) == null) {
				Logger.logDebug("https scheme registered");
			}
			else {
				Logger.logTrace("https scheme already registered");
			}

			// A new client and connection manager are built for every request, so no connection or
			// cookie state carries over between requests.
			HttpClient httpClient;
			{
				HttpResponse httpResponse = null;
				try {
					// The temporary client exists only to supply default HTTP parameters to the
					// connection manager and the real client; it never sends anything.
					final DefaultHttpClient tmpHttpClient = new DefaultHttpClient();
					// SingleClientConnManager allows one connection at a time, which fits the
					// single execute call below.
					final SingleClientConnManager connectionManager = new SingleClientConnManager(tmpHttpClient.getParams(), schemeRegistry);
					httpClient = new DefaultHttpClient(connectionManager, tmpHttpClient.getParams());
					httpResponse = httpClient.execute(httpPost);
				}
				catch (final IOException exc) {
					Logger.logError("failed to execute http post", exc);
					return ErrorCodes.ecCommunicationError;
				}
				// Guards the dereference below; execute either returns a response or throws.
				Check.Pointer.NonNull(httpResponse, "3rd party bug: httpClient.execute()");

				logNetworkTraffic("httpResponse: " + httpResponse);
				StatusLine responseStatusLine = null;
				responseStatusLine = httpResponse.getStatusLine();
				if (responseStatusLine == null) {
					Logger.logEppServerRuntimeError("got null responseStatusLine");
					return ErrorCodes.ecEppServerRuntimeError;
				}
				final int responseStatusCode = responseStatusLine.getStatusCode();
				// Only exactly 200 counts. For example, 201 or 204 returns ecCommunicationError
				// even when the body would be valid.
				if (responseStatusCode != HttpStatus.SC_OK) {
					Logger.logError("got responseStatusCode: " + responseStatusCode + " responseStatusLine: " + responseStatusLine);
					return ErrorCodes.ecCommunicationError;
				}
				// A 200 reply with no body is treated as a server fault, not a communication
				// fault.
				final HttpEntity responseHttpEntity = httpResponse.getEntity();
				if (responseHttpEntity == null) {
					Logger.logEppServerRuntimeError("got null responseHttpEntity");
					return ErrorCodes.ecEppServerRuntimeError;
				}

				// Fills responseContentJsonObject_ or throws DeviceRuntimeException. The next line
				// depends on that field having been set by this call.
				getJsonFromResponseHttpEntity(responseHttpEntity);
				return isJsonResponseOk();
			}
		}
		finally {
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Builds the POST from the server address resource and the JSON body. The address must pass
	 * both the non-empty check and the fixed-length assertion, or a RuntimeException from those
	 * helpers reaches the public caller's handlers.
	 */
	private HttpPost createHttpPost(final JSONObject postEntityJsonObject) {
		Assert.Argument.NonNull(postEntityJsonObject, "postEntityJsonObject");

		final String eppServerAddress = Check.Container.NonNullOrEmpty(context_.getString(R.string.eppServerAddress),
				"3rd party bug: getString() failed for R.string.eppServerAddress");
		// the address resource has a fixed, padded length
		Assert.Expression.True(eppServerAddress.length() == 125, "corrupted string resource eppServerAddress");
		// trim strips the padding, and the remaining text is used as the request URI as is. A
		// value that is not a valid URI makes the HttpPost constructor throw
		// IllegalArgumentException.
		final String trimmedEppServerAddress = Check.Pointer.NonNull(eppServerAddress.trim(), "eppServerAddress.trim()");
		Logger.logTrace("eppServerAddress: " + trimmedEppServerAddress);

		final HttpPost httpPost = new HttpPost(trimmedEppServerAddress);
		// Both headers declare JSON, so the server receives the body as JSON and is told a JSON
		// reply is accepted.
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-type", "application/json");
		StringEntity stringEntity;
		try {
			// The body is the compact toString form of the JSON object, encoded as UTF-8.
			stringEntity = new StringEntity(postEntityJsonObject.toString(), HTTP.UTF_8);
		}
		catch (final UnsupportedCharsetException exc) {
			// An unknown charset is wrapped in the DeviceRuntimeException used throughout this
			// class.
			throw new DeviceRuntimeException("failed to createHttpPost", exc);
		}
		httpPost.setEntity(stringEntity);

		return httpPost;
	}

	/**
	 * Reads the whole reply body as text and parses it as one JSON object into
	 * responseContentJsonObject_. Every failure is thrown as DeviceRuntimeException, and the field
	 * is then left null.
	 */
	private void getJsonFromResponseHttpEntity(final HttpEntity responseHttpEntity) {
		Assert.Argument.NonNull(responseHttpEntity, "responseHttpEntity");
		// Cleared before reading so that a failure below can never leave the previous request's
		// reply in place for isJsonResponseOk or the doGet methods.
		responseContentJsonObject_ = null;

		InputStream responseContentInputStream;
		try {
			responseContentInputStream = responseHttpEntity.getContent();
		}
		catch (final IllegalStateException exc) {
			throw new DeviceRuntimeException("failed to getContent of responseHttpEntity", exc);
		}
		catch (final IOException exc) {
			throw new DeviceRuntimeException("failed to getContent of responseHttpEntity", exc);
		}

		final String responseContent;
		{
			// No charset is given, so the platform default is used, which on Android is UTF-8 and
			// matches the UTF-8 request body.
			final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseContentInputStream));
			final StringBuilder stringBuilder = new StringBuilder();
			String readedLine;
			try {
				// readLine drops line terminators, so lines are joined without separators. For
				// example, a body "{\"statusCode\":\n1}" becomes "{\"statusCode\":1}", which still
				// parses because JSON ignores whitespace between tokens.
				while ((readedLine = bufferedReader.readLine()) != null) {
					stringBuilder.append(readedLine);
				}
			}
			catch (final IOException exc) {
				throw new DeviceRuntimeException("failed to readLine from bufferedReader", exc);
			}
			finally {
				// Closing also closes the entity stream. A close failure is only logged, so text
				// that was read in full is still parsed.
				try {
					bufferedReader.close();
				}
				catch (final IOException exc) {
					Logger.logDeviceRuntimeError("failed to close bufferedReader", exc);
				}
			}
			responseContent = Check.Pointer.NonNull(stringBuilder.toString(), "3rd party bug: stringBuilder.toString()");
		}

		try {
			// The body must be a single JSON object. An array, an empty body or plain text throws
			// JSONException, which is rethrown with the raw body in the message.
			responseContentJsonObject_ = new JSONObject(responseContent);
		}
		catch (JSONException exc) {
			throw new DeviceRuntimeException("failed to create JSONObject from responseContent: " + responseContent, exc);
		}
		logNetworkTraffic("responseContentJsonObject_: " + responseContentJsonObject_);
	}

	/**
	 * Checks the envelope of the stored reply. Both "statusCode" and "statusMessage" must be
	 * present and non-null, and only a statusCode of 1 gives ecNoError. Missing or unconvertible
	 * fields give ecEppServerRuntimeError; a readable but different code gives
	 * ecEppServerJsonStatusCodeFailedError.
	 */
	private ErrorCodes isJsonResponseOk() {
		ErrorCodes errorCode;

		if (responseContentJsonObject_ == null) {
			Logger.logEppClientInternalRuntimeError("illegal state: responseContentJsonObject_ is null");
			errorCode = ErrorCodes.ecEppClientInternalRuntimeError;
		}
		else {
			final String responseJsonStatusCodeKey = "statusCode";

			// isNull is true both when the key is absent and when it holds JSON null, so both
			// cases are treated as a missing status code.
			if (Check.Pointer.NonNull(responseContentJsonObject_).isNull(responseJsonStatusCodeKey)) {
				Logger.logEppServerRuntimeError("missing/null json response " + responseJsonStatusCodeKey);
				errorCode = ErrorCodes.ecEppServerRuntimeError;
			}
			else {
				int responseContentJsonStatusCode;
				try {
					// getInt also accepts a numeric string such as "1". Text such as "ok" throws
					// and is reported as a server error.
					responseContentJsonStatusCode = Check.Pointer.NonNull(responseContentJsonObject_).getInt(responseJsonStatusCodeKey);
				}
				catch (final JSONException exc) {
					Logger.logEppServerRuntimeError("failed to convert responseContentJsonStatusCode to int", exc);
					return ErrorCodes.ecEppServerRuntimeError;
				}

				final String responseJsonStatusMessageKey = "statusMessage";

				// The message is required even when the code would mean success, so
				// {"statusCode":1} without a message returns ecEppServerRuntimeError.
				if (Check.Pointer.NonNull(responseContentJsonObject_).isNull(responseJsonStatusMessageKey)) {
					Logger.logEppServerRuntimeError("missing/null json response " + responseJsonStatusMessageKey);
					errorCode = ErrorCodes.ecEppServerRuntimeError;
				}
				else {

					String responseContentJsonStatusMessage;
					try {
						// getString converts non-string values to text, so a numeric message still
						// passes; only the absent or null cases fail above.
						responseContentJsonStatusMessage = Check.Pointer.NonNull(responseContentJsonObject_).getString(responseJsonStatusMessageKey);
					}
					catch (final JSONException exc) {
						Logger.logEppServerRuntimeError("failed to convert responseContentJsonStatusMessage to string", exc);
						return ErrorCodes.ecEppServerRuntimeError;
					}

					// Only 1 is success. For example, {"statusCode":0,"statusMessage":"denied"}
					// logs both values and returns ecEppServerJsonStatusCodeFailedError, which
					// getErrorMessage renders as "Request Denied".
					if (responseContentJsonStatusCode != 1) {
						Logger.logError("json response error" + "; responseContentJsonStatusCode: " + responseContentJsonStatusCode
								+ "; responseContentJsonStatusMessage: " + responseContentJsonStatusMessage);
						errorCode = ErrorCodes.ecEppServerJsonStatusCodeFailedError;
					}
					else {
						errorCode = ErrorCodes.ecNoError;
					}
				}
			}
		}
		return errorCode;
	}

	/**
	 * Walks the stored reply down to "results"."c2dmProjectId" and returns it as a string. It
	 * returns null if the reply is absent, "results" is missing, null or not an object, or the id
	 * is missing, null or empty. Each case is logged, and nothing is thrown for these JSON shape
	 * problems.
	 */
	private String doGetC2dmProjectId() {
		String c2dmProjectId;

		if (responseContentJsonObject_ == null) {
			Logger.logEppClientInternalRuntimeError("illegal state: responseContentJsonObject_ is null");
			c2dmProjectId = null;
		}
		else {
			final String responseDataJsonObjectKey = "results";
			if (Check.Pointer.NonNull(responseContentJsonObject_).isNull(responseDataJsonObjectKey)) {
				Logger.logEppServerRuntimeError("missing/null json " + responseDataJsonObjectKey + " key");
				c2dmProjectId = null;
			}
			else {
				JSONObject resultsJsonObject;
				try {
					// getJSONObject throws when "results" holds a non-object, such as an array or
					// a string. That throw turns into a logged null here.
					resultsJsonObject = Check.Pointer.NonNull(responseContentJsonObject_).getJSONObject(responseDataJsonObjectKey);
				}
				catch (final JSONException exc) {
					Logger.logEppServerRuntimeError("failed to convert responseDataJsonObjectKey to JSONObject", exc);
					return null;
				}
				Check.Pointer.NonNull(resultsJsonObject, "3rd party bug: JSONObject.getJSONObject()");

				final String resultsJsonObjectC2dmProjectIdKey = "c2dmProjectId";
				if (resultsJsonObject.isNull(resultsJsonObjectC2dmProjectIdKey)) {
					Logger.logEppServerRuntimeError("missing/null json " + resultsJsonObjectC2dmProjectIdKey + " result");
					c2dmProjectId = null;
				}
				else {
					try {
						// getString converts other JSON types to text, so a numeric id such as
						// 12345 is returned as "12345".
						c2dmProjectId = resultsJsonObject.getString(resultsJsonObjectC2dmProjectIdKey);
					}
					catch (final JSONException exc) {
						Logger.logEppServerRuntimeError("failed to convert resultsJsonObjectC2dmProjectIdKey to string", exc);
						return null;
					}
					Check.Pointer.NonNull(c2dmProjectId, "3rd party bug: JSONObject.getString()");
					// An empty string is treated like a missing id, so callers never receive ""
					// from this method.
					if (c2dmProjectId.length() == 0) {
						Logger.logEppServerRuntimeError("empty " + resultsJsonObjectC2dmProjectIdKey);
						c2dmProjectId = null;
					}
				}
			}
		}
		return c2dmProjectId;
	}

	/**
	 * Same walk as doGetC2dmProjectId, ending at "results"."knoxLicense". Every absent, null,
	 * non-object, unconvertible or empty case is logged and gives null.
	 */
	private String doGetKnoxLicense() {
		String knoxLicense;

		if (responseContentJsonObject_ == null) {
			Logger.logEppClientInternalRuntimeError("illegal state: responseContentJsonObject_ is null");
			knoxLicense = null;
		}
		else {
			final String responseDataJsonObjectKey = "results";
			if (Check.Pointer.NonNull(responseContentJsonObject_).isNull(responseDataJsonObjectKey)) {
				Logger.logEppServerRuntimeError("missing/null json " + responseDataJsonObjectKey + " key");
				knoxLicense = null;
			}
			else {
				JSONObject resultsJsonObject;
				try {
					resultsJsonObject = Check.Pointer.NonNull(responseContentJsonObject_).getJSONObject(responseDataJsonObjectKey);
				}
				catch (final JSONException exc) {
					Logger.logEppServerRuntimeError("failed to convert responseDataJsonObjectKey to JSONObject", exc);
					return null;
				}
				Check.Pointer.NonNull(resultsJsonObject, "3rd party bug: JSONObject.getJSONObject()");

				final String resultsJsonObjectKnoxLicenseKey = "knoxLicense";
				if (resultsJsonObject.isNull(resultsJsonObjectKnoxLicenseKey)) {
					Logger.logEppServerRuntimeError("missing/null json " + resultsJsonObjectKnoxLicenseKey + " result");
					knoxLicense = null;
				}
				else {
					try {
						knoxLicense = resultsJsonObject.getString(resultsJsonObjectKnoxLicenseKey);
					}
					catch (final JSONException exc) {
						Logger.logEppServerRuntimeError("failed to convert resultsJsonObjectKnoxLicenseKey to string", exc);
						return null;
					}
					Check.Pointer.NonNull(knoxLicense, "3rd party bug: JSONObject.getString()");
					// Empty values are mapped to null so that callers only need to test for null.
					if (knoxLicense.isEmpty()) {
						Logger.logEppServerRuntimeError("empty " + resultsJsonObjectKnoxLicenseKey);
						knoxLicense = null;
					}
				}
			}
		}
		return knoxLicense;
	}

	/**
	 * Request body with no parameters: only the function name and the device id.
	 */
	private JSONObject createGetC2dmProjectIdPostEntityJsonObject() {
		JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "getC2dmProjectId");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createGetC2dmProjectIdPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	private JSONObject createGetKnoxLicensePostEntityJsonObject() {
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "getKnoxLicense");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			// A fixed false is sent as the license type and logged at info level, so every request
			// of this kind asks for the same type.
			final boolean requestKnoxProductionLicenseKey = false;
			Logger.logInfo("requestKnoxProductionLicenseKey: " + requestKnoxProductionLicenseKey);
			postEntityJsonObject.put("knoxLicenseType", requestKnoxProductionLicenseKey);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createGetKnoxLicensePostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * The error code goes at the top level of the body as a JSON number, not inside "parameters".
	 */
	private JSONObject createReportKnoxLicenseErrorCodePostEntityJsonObject(final int knoxLicenseErrorCode) {
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "KnoxLicenseErrorCodeChanged");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			postEntityJsonObject.put("knoxLicenseErrorCode", knoxLicenseErrorCode);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createReportKnoxLicenseErrorCodePostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * The assertions repeat the public method's checks. Nested layout:
	 * {"function":"ConfirmOTC","uniquePhoneId":…,"parameters":{"serverId":…,"OTC":…,["employeeId":…],"isKnoxSupported":true|false}}.
	 */
	private JSONObject createConfirmEppServerCredentialsPostEntityJsonObject(final String serverId, final String otc, final String employeeId, final boolean isKnoxSupported) {
		Assert.Argument.NonNullOrEmpty(serverId, "serverId");
		Assert.Argument.NonNullOrEmpty(otc, "otc");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "ConfirmOTC");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("serverId", serverId);
			parametersJsonObject.put("OTC", otc);
			// Both a null and an empty employeeId leave the key out entirely, rather than sending
			// an empty or null value.
			if (employeeId != null && !employeeId.isEmpty()) {
				parametersJsonObject.put("employeeId", employeeId);
			}
			parametersJsonObject.put("isKnoxSupported", isKnoxSupported);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createConfirmEppServerCredentialsPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Nests the registration id as "parameters"."phoneKey"; the assertion repeats the public
	 * method's check.
	 */
	private JSONObject createUpdateAndroidDeviceKeyPostEntityJsonObject(final String c2dmRegistrationId) {
		Assert.Argument.NonNullOrEmpty(c2dmRegistrationId, "c2dmRegistrationId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "updateAndroidDeviceKey");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("phoneKey", c2dmRegistrationId);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createUpdateAndroidDeviceKeyPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Coordinates are stored as the given strings, and a constant string altitude "0.0" is always
	 * added, so the server receives four string fields in "parameters".
	 */
	private JSONObject createNoGoogleAccountPostEntityJsonObject(final String phoneNumber, final String latitude, final String longitude) {
		Assert.Argument.NonNullOrEmpty(phoneNumber, "phoneNumber");
		Assert.Argument.NonNullOrEmpty(latitude, "latitude");
		Assert.Argument.NonNullOrEmpty(longitude, "longitude");
		JSONObject postEntityJsonObject = new JSONObject();

		try {
			postEntityJsonObject.put("function", "noGoogleAccount");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);

			final JSONObject parametersJsonObject = new JSONObject();
			{
				parametersJsonObject.put("phoneNumber", phoneNumber);
				parametersJsonObject.put("latitude", latitude);
				parametersJsonObject.put("longitude", longitude);
				parametersJsonObject.put("altitude", "0.0");
			}
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createNoGoogleAccountPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Stores all four values as strings next to the same constant altitude "0.0". The assertions
	 * repeat the public method's checks.
	 */
	private JSONObject createReportLocationPostEntityJsonObject(final String latitude, final String longitude, final String time, final String provider) {
		Assert.Argument.NonNullOrEmpty(latitude, "latitude");
		Assert.Argument.NonNullOrEmpty(longitude, "longitude");
		Assert.Argument.NonNullOrEmpty(time, "time");
		Assert.Argument.NonNullOrEmpty(provider, "provider");

		JSONObject postEntityJsonObject = new JSONObject();

		try {
			postEntityJsonObject.put("function", "reportLocation");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);

			final JSONObject parametersJsonObject = new JSONObject();
			{
				parametersJsonObject.put("latitude", latitude);
				parametersJsonObject.put("longitude", longitude);
				parametersJsonObject.put("altitude", "0.0");
				parametersJsonObject.put("time", time);
				parametersJsonObject.put("provider", provider);
			}
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createReportLocationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * The numbers are turned into strings before being stored. For example, latitude 48.5 becomes
	 * "48.5" and time 1000 becomes "1000". Because they are stored as strings, a NaN or infinite
	 * coordinate becomes "NaN" or "Infinity" instead of making JSONObject.put throw.
	 */
	private JSONObject createReportLocationUpdatePostEntityJsonObject(final double latitude, final double longitude, final long time, final String provider) {
		Assert.Argument.NonNullOrEmpty(provider, "provider");

		JSONObject postEntityJsonObject = new JSONObject();

		try {
			postEntityJsonObject.put("function", "LocationUpdate");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);

			final JSONObject parametersJsonObject = new JSONObject();
			{
				parametersJsonObject.put("latitude", String.valueOf(latitude));
				parametersJsonObject.put("longitude", String.valueOf(longitude));
				parametersJsonObject.put("altitude", "0.0");
				parametersJsonObject.put("time", String.valueOf(time));
				parametersJsonObject.put("provider", provider);
			}
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createReportLocationUpdatePostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Groups beacons under their proximity UUID. The result looks like
	 * {"function":"BeaconsUpdate","uniquePhoneId":…,"parameters":{"beacons":{uuid:{"beacon1":{…},…},…}}}.
	 * Grouping depends on the sort, because a group is closed and stored as soon as the UUID
	 * changes.
	 */
	private JSONObject createReportBeaconsJsonObject(final List<IBeacon> beacons) {
		// sort so that beacons with the same proximity UUID are adjacent
		Collections.sort(beacons, new Comparator<IBeacon>() {
			@Override
			public int compare(final IBeacon lhs, final IBeacon rhs) {
				// Compares the UUID strings in lexicographic order; a beacon with a null UUID
				// makes compare throw NullPointerException.
				return lhs.getProximityUuid().compareTo(rhs.getProximityUuid());
			}
		});

		JSONObject uuidJson = null;
		final JSONObject parametersJsonObject;

		String lastId = "";
		int i = 1;
		JSONObject sendObject = new JSONObject();
		try {
			sendObject.put("function", "BeaconsUpdate");
			sendObject.put("uniquePhoneId", deviceId_);

			parametersJsonObject = new JSONObject();
			uuidJson = new JSONObject();
			JSONObject beaconsJsonObject = new JSONObject();
			{
				for (IBeacon beacon : beacons) {
					// A group is stored when the UUID changes and the current group holds at least
					// one beacon, and that emptiness test keeps the first beacon from storing
					// anything. Example with UUIDs A, A, B: beacons 1 and 2 go into A's group. At
					// B the group is stored as "A", a new group starts, and beacon 3 joins it.
					if (!lastId.equals(beacon.getProximityUuid()) && uuidJson.length() != 0) {
						beaconsJsonObject.put(lastId, uuidJson);
						uuidJson = new JSONObject();
					}
					lastId = beacon.getProximityUuid();
					JSONObject insideUuid = new JSONObject();
					insideUuid.put("major", beacon.getMajor());
					insideUuid.put("minor", beacon.getMinor());
					insideUuid.put("proximity", beacon.getProximity());
					insideUuid.put("accuracy", beacon.getAccuracy());
					insideUuid.put("rssi", beacon.getRssi());
					insideUuid.put("txPower", beacon.getTxPower());
					// The counter is not reset per UUID, so names run across groups. In the A, A,
					// B example they are beacon1 and beacon2 under A and beacon3 under B, not
					// beacon1 again.
					uuidJson.put("beacon" + i++, insideUuid);

				}
				// Stores the last open group, which the loop never reaches because no later UUID
				// follows it. An empty list skips this step, so "beacons" is sent as an empty
				// object.
				if (uuidJson.length() != 0) {
					beaconsJsonObject.put(lastId, uuidJson);
				}
				parametersJsonObject.put("beacons", beaconsJsonObject);

			}
			sendObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createReportBeaconsJsonObject", exc);
		}
		return sendObject;
	}

	/**
	 * The flag is stored as the string "true" or "false" through String.valueOf, not as a JSON
	 * boolean.
	 */
	private JSONObject createProximityAlertPostEntityJsonObject(final boolean proximityEntering) {
		JSONObject postEntityJsonObject = new JSONObject();

		try {
			postEntityJsonObject.put("function", "proximityAlert");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);

			final JSONObject parametersJsonObject = new JSONObject();
			{
				parametersJsonObject.put("proximityEntering", String.valueOf(proximityEntering));
			}
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createProximityAlertPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Nests the single id under "parameters"; the assertion repeats the public method's check.
	 */
	private JSONObject createEppDeviceAdminNotificationPostEntityJsonObject(final String eppDeviceAdminNotificationId) {
		Assert.Argument.NonNullOrEmpty(eppDeviceAdminNotificationId, "eppDeviceAdminNotificationId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "eppDeviceAdminNotification");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("eppDeviceAdminNotificationId", eppDeviceAdminNotificationId);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createEppDeviceAdminNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Sends both values under keys prefixed with "epp" inside "parameters", under the function
	 * name "EppPackageManagerNotification".
	 */
	private JSONObject createPackageManagerNotificationPostEntityJsonObject(final String packageManagerNotificationId, final String packageManagerPackageName) {
		Assert.Argument.NonNullOrEmpty(packageManagerNotificationId, "packageManagerNotificationId");
		Assert.Argument.NonNullOrEmpty(packageManagerPackageName, "packageManagerPackageName");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "EppPackageManagerNotification");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("eppPackageManagerNotificationId", packageManagerNotificationId);
			parametersJsonObject.put("eppPackageManagerPackageName", packageManagerPackageName);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createPackageManagerNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * The state integer is stored as a JSON number under "wifiManagerState", next to the
	 * notification id.
	 */
	private JSONObject createWifiManagerNotificationPostEntityJsonObject(final String wifiManagerNotificationId, final int wifiManagerNotificationValue) {
		Assert.Argument.NonNullOrEmpty(wifiManagerNotificationId, "wifiManagerNotificationId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "wifiManagerNotification");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("wifiManagerNotificationId", wifiManagerNotificationId);
			parametersJsonObject.put("wifiManagerState", wifiManagerNotificationValue);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createWifiManagerNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * The state integer is stored as a JSON number under "bluetoothManagerState", next to the
	 * notification id.
	 */
	private JSONObject createBluetoothManagerNotificationPostEntityJsonObject(final String bluetoothManagerNotificationId, final int bluetoothManagerNotificationValue) {
		Assert.Argument.NonNullOrEmpty(bluetoothManagerNotificationId, "bluetoothManagerNotificationId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "bluetoothManagerNotification");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("bluetoothManagerNotificationId", bluetoothManagerNotificationId);
			parametersJsonObject.put("bluetoothManagerState", bluetoothManagerNotificationValue);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createBluetoothManagerNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Both values are nested in "parameters", with the result stored as a JSON number.
	 */
	private JSONObject createKioskModeNotificationPostEntityJsonObject(final String kioskModeNotificationId, final int kioskModeNotificationResult) {
		Assert.Argument.NonNullOrEmpty(kioskModeNotificationId, "kioskModeNotificationId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "kioskModeNotification");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			final JSONObject parametersJsonObject = new JSONObject();
			parametersJsonObject.put("kioskModeNotificationId", kioskModeNotificationId);
			parametersJsonObject.put("kioskModeNotificationResult", kioskModeNotificationResult);
			postEntityJsonObject.put("parameters", parametersJsonObject);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createKioskModeNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Minimal body with only the function name and the device id, so building it can fail only if
	 * JSONObject.put fails.
	 */
	private JSONObject createUserPresentNotificationPostEntityJsonObject() {
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "UserPresent");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createUserPresentNotificationPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * actionId sits at the top level of the body next to the function name, with no "parameters"
	 * object.
	 */
	private JSONObject createConfirmNotificationReceivedPostEntityJsonObject(final String actionId) {
		Assert.Argument.NonNullOrEmpty(actionId, "actionId");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "confirmNotificationReceived");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			postEntityJsonObject.put("actionId", actionId);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createConfirmNotificationReceivedPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}

	/**
	 * Builds a positional "results" array instead of named fields, and optionally adds a
	 * "response" object. The assertions repeat the public method's checks on actionId and
	 * eppClientErrMsg.
	 */
	private JSONObject createConfirmNotificationExecutedPostEntityJsonObject(final String actionId, final int eppServerErrCode, final int eppClientErrCode, final String eppClientErrMsg,
			final String param1, final JSONObject param2) {
		Assert.Argument.NonNullOrEmpty(actionId, "actionId");
		Assert.Argument.NonNullOrEmpty(eppClientErrMsg, "eppClientErrMsg");
		final JSONObject postEntityJsonObject = new JSONObject();
		try {
			postEntityJsonObject.put("function", "confirmNotificationExecuted");
			postEntityJsonObject.put("uniquePhoneId", deviceId_);
			postEntityJsonObject.put("actionId", actionId);
			// The server reads these by position. For example, (7, 0, "ok", "x", null) gives
			// "results":[7,0,"ok","x"], while a null param1 shortens the array to three entries.
			JSONArray resultsJsonArray = new JSONArray();
			resultsJsonArray.put(eppServerErrCode);
			resultsJsonArray.put(eppClientErrCode);
			resultsJsonArray.put(eppClientErrMsg);
			if (param1 != null) {
				resultsJsonArray.put(param1);
			}
			// param2 goes at the top level under "response", not inside the results array, and is
			// left out entirely when null.
			if (param2 != null) {
				postEntityJsonObject.put("response", param2);
			}
			postEntityJsonObject.put("results", resultsJsonArray);
		}
		catch (final JSONException exc) {
			throw new DeviceRuntimeException("failed to createConfirmNotificationExecutedPostEntityJsonObject", exc);
		}
		return postEntityJsonObject;
	}
}
