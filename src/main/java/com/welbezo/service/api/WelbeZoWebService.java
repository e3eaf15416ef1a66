/*
 * Wraps one Volley request queue to call the backend REST API, along with an image loader and an
 * OAuth token manager that share that queue. Each network operation comes as a pair: a public get
 * or post method wraps the real work in a Callable and hands it to OAuthManager with the caller's
 * tokenExpired flag, and the matching execute method fetches the access token, builds a Gson-based
 * request for a URL from composeUrl, attaches a Bearer Authorization header and adds the request
 * to the queue. Results reach the caller only through its Volley listeners. An exception thrown
 * inside these methods is logged to the exception logger and not rethrown. The single instance is
 * built on the first getInstance call, from that call's Context.
 */
package com.welbezo.service.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welbezo.logging.OnyxLogger;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.model.oauth.AccessToken;
import com.welbezo.model.server.BeaconsLocationResponse;
import com.welbezo.model.server.CouponMetricsResponse;
import com.welbezo.model.server.EventLogResponse;
import com.welbezo.model.server.LogsResponse;
import com.welbezo.model.server.SysInfoResponse;
import com.welbezo.model.server.TimingsResponse;
import com.welbezo.model.server.UserMetricsResponse;
import com.welbezo.model.web.DeviceTokenResponse;
import com.welbezo.model.web.GeofenceInfoResponse;
import com.welbezo.model.web.NearbyGeofencesResponse;
import com.welbezo.model.web.TagsResponse;
import com.welbezo.model.web.Uuids;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.api.oauth.OAuthManager;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Provides singleton class for performing web services layer operations
 */
public class WelbeZoWebService {

    /**
     * Passed to OAuthManager at construction; composeUrl does not read it, because each caller
     * passes its own production flag.
     */
    public static final boolean IS_PRODUCTION = true;

    // Server configuration constants
	public static final String BASE_URL = System.getProperty("welbezo.baseUrl", "https://connect.welbezo.com");
    /**
     * Chosen by composeUrl only when its isProduction argument is false; every call in this class
     * passes true.
     */
    public static final String BASE_STAGING_URL = "https://staging.welbezo.com";
	/**
	 * Becomes the version segment of every API path, as in /api/v2.1.4/tags, and is also handed to
	 * OAuthManager together with SDK_VERSION.
	 */
	public static final String API_VERSION = "2.1.4";
	public static final String SDK_VERSION = "2.2";
	
	// Server methods constants
	public static final String POST_COUPON_METRICS = "metrics";
    public static final String POST_REALTIME_DATA = "realtime";
	public static final String POST_SYS_INFO = "beacons";
	public static final String POST_USER_PROFILE = "metrics";
	public static final String POST_DEVICE_INFO_URL = "locations/regions/enter";
	public static final String POST_CHECK_FOR_GEOFENCES = "locations/regions/check";
	public static final String POST_BEACONS_LOCATION = "beacons/location-update";
	public static final String POST_DEVICE_TOKEN = "consumer/save-device-token";  // Path after version number "api/vX.X/consumer/save-device-token"
	
	public static final String POST_LOGS = "logs";
	
	public static final String UUIDS_RESOURCE = "uuids";
	public static final String TAGS_RESOURCE = "tags";	
	public static final String COUPONS_FOR_BEACONS_RESOURCE = "beacons/contents";
	public static final String POST_BEACON_METRICS = "metrics";
	/**
	 * Not a path: it is the key under which the UUID response's cache entry is written into the
	 * queue's disk cache.
	 */
	public static final String GET_UUIDS = "getUuids";

    /**
     * Number of network dispatcher threads the queue starts; each thread carries one request at a
     * time, so at most four are in flight together.
     */
    public static final int THREAD_POOL_SIZE = 4;

	/* Name of the subfolder under the app cache folder. Used by DiskBasedCache. */
	public static final String WELBEZO_CACHE = "onyx_cache";
	
	public static final String TAG = "WelbeZoWebService";

	/**
	 * Shared by every request built here, by the image loader and by OAuthManager; created and
	 * started in the constructor.
	 */
	private RequestQueue mRequestQueue;
	/**
	 * The app's package name, sent as the identifier parameter in each body object from
	 * newJsonObjectBody and also passed to OAuthManager.
	 */
	private String mIdentifier;
	
	/* Members for cache */
	private BitmapLruCache mCache;
	/**
	 * Loads images over the shared request queue and keeps the results in mCache.
	 */
	private ImageLoader mImageLoader;
	
	/**
	 * Receives each deferred request Callable and supplies the access token that every execute
	 * method reads.
	 */
	private OAuthManager mOAuthManager;
	
	/**
	 * One Gson instance reused by each getBody that serializes an object; those getBody calls run
	 * on Volley's network threads, not on the caller's thread.
	 */
	private Gson gson = new Gson();

	/**
	 * Three named loggers from OnyxLogger: one for SDK flow events, one for web service tracing,
	 * and one for the exceptions caught by the try blocks here.
	 */
	private Logger mLogSDKFlow;
	private Logger mLogWebServices;
	private Logger mLogException;
	
	/**
	 * Set once by getInstance and kept for the life of the process; nothing in this class clears
	 * or replaces it.
	 */
	private static WelbeZoWebService sInstance;
	
	/**
	 * Creates and provides the only instance of this singleton class
	 */
	static synchronized public WelbeZoWebService getInstance(Context context) {
		// Because the method is synchronized, the null check and the construction happen as one
		// step, so concurrent first calls still build a single instance. The Context passed to
		// later calls is ignored.
		if (sInstance == null) {
			sInstance = new WelbeZoWebService(context);
		}
		return sInstance;
	}
	
	public void setAuthenticationMode(AuthenticationMode authenticationMode) {
	    // Forwards straight to the shared OAuthManager; this class keeps no copy of the mode.
	    mOAuthManager.setAuthenticationMode(authenticationMode);
	}
	
	public void setAuthenticationExtraData(String extra) {
		// Forwarded to OAuthManager in the same way as the authentication mode; nothing is stored
		// here.
		mOAuthManager.setAuthenticationExtraData(extra);
	}
	
	private WelbeZoWebService(Context context) {
		// The application context is used instead of the caller's, so the singleton does not keep
		// an Activity alive. The queue must exist before the image loader and OAuthManager are
		// created, because both take it.
		mRequestQueue = newRequestQueue(context.getApplicationContext());
		mIdentifier = context.getPackageName();
		mCache = new BitmapLruCache();
		mImageLoader = new ImageLoader(mRequestQueue, mCache);
		mOAuthManager = new OAuthManager(SDK_VERSION, API_VERSION, mIdentifier, 
				context.getApplicationContext(), mRequestQueue, IS_PRODUCTION);
		// Loggers are assigned last. No catch block can run before this point, because getInstance
		// hands out the instance only after the constructor returns.
		mLogSDKFlow = OnyxLogger.getLogger("SDKFlow", context);
		mLogSDKFlow.info("Webservice initialized");
		mLogWebServices = OnyxLogger.getLogger("WebServices", context);
		mLogException = OnyxLogger.getLogger("Exception", context);
	}
	
	/**
	 * Logs out of the PIN authentication
	 */
	public void pinLogOut() {
		try {
            // Passes true to OAuthManager.pinLogOut. Any exception is logged and swallowed, so
            // this void method gives its caller no sign of failure.
            mOAuthManager.pinLogOut(true);
		} catch (Exception e) {
			mLogException.trace(e);
		}
	}
	
	static RequestQueue newRequestQueue(Context context) {
		// Builds the queue from parts: a DiskBasedCache in the onyx_cache subfolder of the app
		// cache directory, a BasicNetwork over HurlStack, and THREAD_POOL_SIZE dispatcher threads.
		File cacheDir = new File(context.getCacheDir(), WELBEZO_CACHE);
		HttpStack stack = new HurlStack();
		Network network = new BasicNetwork(stack);
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network, THREAD_POOL_SIZE);
		// The queue is started before it is returned, so requests added right after construction
		// are dispatched without any further call.
		queue.start();
		return queue;
	}
	
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	/**
	 * Returns base request body, containing "function" and "identifier" properties.
	 * 
	 * @param function - Value for function property.
	 * @return the request body
	 */
	private JsonObject newJsonObjectBody(String function) {
        // For function SYS_INFO and package app.pkg this yields
        // {"parameters":{"identifier":"app.pkg"},"function":"SYS_INFO"}. The parameters object is
        // attached before it is filled, which works because add stores the reference and does not
        // take a snapshot.
        JsonObject jsonObject = new JsonObject();
        JsonObject jsonParams = new JsonObject();
        jsonObject.add("parameters", jsonParams);
        jsonParams.addProperty("identifier", mIdentifier);
        jsonObject.addProperty("function", function);
        return jsonObject;
    }
	
	/**
	 * Gets beacon UUIDs
	 * 
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void getBeaconUuids(final Response.Listener<Uuids> listener, final ErrorListener errorListener, boolean tokenExpired) {
		try {
			mLogWebServices.trace("Get beacon uuids");
			
			// The request is not built here. It is wrapped so that OAuthManager runs it under
			// whatever token handling the tokenExpired flag leads to. The Integer result is always
			// 1 and carries no data; only the enqueuing matters.
			Callable<Integer> executeGetUuidsCallable = new Callable<Integer>() {
				@Override
				public Integer call() {
					executeBeaconUuidsRequest(listener, errorListener);
					return 1;
				}
			};
            // The third argument is true in each such call in this class. If OAuthManager throws,
            // the exception is logged here and errorListener is not called by this code.
            mOAuthManager.checkTokenAndExecuteRequest(executeGetUuidsCallable, tokenExpired, true);
		} catch (Exception e) {
			mLogException.trace(e);
		}
	}
	
	/**
	 * Public, so it can also be called directly, which skips OAuthManager's check; the request
	 * then carries whatever token getAccessToken(true) returns at that moment.
	 */
	public void executeBeaconUuidsRequest(Response.Listener<Uuids> listener, ErrorListener errorListener) {
		try {
            // The token is fetched once, while the request is built, and captured by getHeaders.
            // Headers are later read from this same AccessToken object, not from a fresh call to
            // OAuthManager.
            final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			GsonBaseRequestGet<Uuids> request = 
					new GsonBaseRequestGet<Uuids>(
							composeUrl(UUIDS_RESOURCE, true),
							Uuids.class, listener, errorListener) {
				@Override
				protected Response<Uuids> parseNetworkResponse(NetworkResponse networkResponse) {
					// Runs on a Volley network thread before delivery. It writes a cache entry,
					// built from the response headers with CACHE_MAX_AGE, under the fixed key
					// GET_UUIDS, so each response that reaches parsing replaces the previous
					// entry. The superclass then does the actual parsing into Uuids.
					Cache.Entry cache = parseCacheHeaders(networkResponse, CACHE_MAX_AGE);
					mRequestQueue.getCache().put(GET_UUIDS, cache);
					return super.parseNetworkResponse(networkResponse);
				}
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					// With a token value of abc the header becomes Authorization: Bearer abc. The
					// same pattern is repeated in every execute method below.
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					return headers;
				}

			};
			mRequestQueue.add(request);
			
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void getTags(final Response.Listener<TagsResponse> listener, final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> executeGetTagsCallable = new Callable<Integer>() {
				@Override
				public Integer call() {
					executeTagsRequest(listener, errorListener);
					return 1;
				}
			};

            // Same deferral as getBeaconUuids, but without the trace line.
            mOAuthManager.checkTokenAndExecuteRequest(executeGetTagsCallable, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executeTagsRequest(Response.Listener<TagsResponse> listener,
			ErrorListener errorListener) {
		try {
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Unlike the UUID request, this one keeps the default parseNetworkResponse, so nothing
			// is written under a fixed cache key.
			GsonBaseRequestGet<TagsResponse> request = 
					new GsonBaseRequestGet<TagsResponse>(
							composeUrl(TAGS_RESOURCE, true),
							TagsResponse.class, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					return headers;
				}

			};

			logRequest(request);
			mRequestQueue.add(request);
	
		}  catch (Exception e) {
			mLogException.trace(e);
		} 

	}
	
	/**
	 * Sends user profile to the backend.
	 * 
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postGenericUserProfile(final String data, final Response.Listener<UserMetricsResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					executePostUserProfileRequest(data, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostUserProfileRequest(final String data, 
			Response.Listener<UserMetricsResponse> listener,
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post user profile");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);

            // A body object with function POST_USER_PROFILE is passed to the constructor, but the
            // getBody override below returns the caller's data string, so the bytes sent come from
            // data.
            final JsonObject jsonObject = newJsonObjectBody("POST_USER_PROFILE");

			// The anonymous TypeToken subclass captures the exact type the Gson request
			// deserializes the response into.
			Type userMetricsType = new TypeToken<UserMetricsResponse>(){}.getType();
			GsonBaseRequest<UserMetricsResponse> request = 
					new GsonBaseRequest<UserMetricsResponse>(
							composeUrl(POST_USER_PROFILE, true),
							jsonObject, userMetricsType, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					// This map replaces the headers the superclass would return rather than adding
					// to them, so Authorization and the JSON:API media type are the only headers
					// set here.
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					// getBytes with no charset uses the platform default, which is UTF-8 on
					// Android. A null data fails only when Volley asks for the body, after this
					// method has returned, so the catch below never sees that failure.
					return data.getBytes();
				}
			};

			logRequest(request);
			mRequestQueue.add(request);
	
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	

	/**
	 * Queries backend server for geofences that are close or inside current device location.
	 * 
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postQueryNearbyGeofences(final String data, 
			final Response.Listener<NearbyGeofencesResponse> listener, 
			final ErrorListener errorListener,
			boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					executePostQueryNearbyGeofences(data, listener, errorListener);
					return 1;
				}
			};
            // Deferred through OAuthManager like the other posts; only data and the two listeners
            // are captured by the callable.
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostQueryNearbyGeofences(final String data, 
			Response.Listener<NearbyGeofencesResponse> listener,
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute query nearby geofences");
			// Retrieves the access token then executes the queryGeofence request
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
            // The function name here is GEOFENCE_DATA, but as with the profile post, the bytes
            // sent come from data.
            final JsonObject jsonObject = newJsonObjectBody("GEOFENCE_DATA");
			
			Type typeNearbyGeofences = new TypeToken<NearbyGeofencesResponse>(){}.getType();
			GsonBaseRequest<NearbyGeofencesResponse> request = 
					new GsonBaseRequest<NearbyGeofencesResponse>(
							composeUrl(POST_CHECK_FOR_GEOFENCES, true),
							jsonObject, typeNearbyGeofences, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					// The header is built each time Volley asks for headers, always from the token
					// captured above.
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					return data.getBytes();
				}
			};

			logRequest(request);
			mRequestQueue.add(request);
	
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	

	/**
	 * Sends information for device entering identified geofence region.
	 * 
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postDeviceInfo(final String data, final Response.Listener<GeofenceInfoResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {	
			Callable<Integer> completeRequestPostDeviceInfo = new Callable<Integer>() {
				@Override
				public Integer call() {
					// The geofence region payload is carried as an opaque string; this class
					// neither parses nor validates it.
					executePostDeviceInfo(data, listener, errorListener);
					return 1;
				}
			};
			mOAuthManager.checkTokenAndExecuteRequest(completeRequestPostDeviceInfo, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostDeviceInfo(final String data, 
			Response.Listener<GeofenceInfoResponse> listener,
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post device info");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
            JsonObject jsonObject = newJsonObjectBody("POST_DEVICE_INFO");

			Type typeGeofenceInfo = new TypeToken<GeofenceInfoResponse>(){}.getType();
			GsonBaseRequest<GeofenceInfoResponse> request = 
					new GsonBaseRequest<GeofenceInfoResponse>(
							composeUrl(POST_DEVICE_INFO_URL, true),
							jsonObject, typeGeofenceInfo, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					// Logs the full location payload at verbose level each time Volley asks for
					// the body, which is once for every send attempt, retries included.
					Log.v("GsonBaseRequest", "Location data " + data);
					return data.getBytes();
				}
			};
			logRequest(request);
			mRequestQueue.add(request);
			
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	/**
	 * Sends devices token for the user's IBM device ID. Used for push notifications
	 *
	 * @param token - The device token
	 * @param ibmDeviceId - The IBM device ID
	 * @param listener - Callback for when the response is received
	 * @param errorListener - Callback for when there is an error
	 * @param tokenExpired - true if the access token is known to be expired
     */
	public void postPushDeviceId(final String token, final String ibmDeviceId,
								 final Response.Listener<DeviceTokenResponse> listener,
								 final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// The token and the device ID are captured separately and combined into JSON
					// only when the body is requested.
					executePostPushDeviceId(token, ibmDeviceId, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		}
	}

	public void executePostPushDeviceId(final String token, final String ibmDeviceId,
										Response.Listener<DeviceTokenResponse> listener,
										ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post device id for push");

			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
			JsonObject jsonObject = newJsonObjectBody("POST_DEVICE_TOKEN");

			Type jsonTypeForClass = new TypeToken<DeviceTokenResponse>(){}.getType();
			GsonBaseRequest<DeviceTokenResponse> request =
					new GsonBaseRequest<DeviceTokenResponse>(
							composeUrl(POST_DEVICE_TOKEN, true),
							jsonObject, jsonTypeForClass, listener, errorListener) {
						@Override
						public Map<String, String> getHeaders() {
							Map<String, String> headers = new HashMap<String, String>();
							String at = "Bearer " + accessToken.getAccessToken();
							headers.put("Authorization", at);
							headers.put("Content-Type", "application/vnd.api+json");
							return headers;
						}
						@Override
						public byte[] getBody() throws AuthFailureError {
							// Serialized at send time: token t1 and ID d1 give
							// {"ibm_device_id":"d1","device_token":"t1"}, with key order left to
							// HashMap. By default Gson drops map entries whose value is null, so a
							// null argument leaves its key out of the body.
							HashMap<String, String> data = new HashMap<>();
							data.put("ibm_device_id", ibmDeviceId);
							data.put("device_token", token);
							String dataString = gson.toJson(data);
							return dataString.getBytes();
						}
					};
			logRequest(request);
			mRequestQueue.add(request);

		}  catch (Exception e) {
			mLogException.trace(e);
		}
	}
	
	/**
	 * Sends current location of beacons to the backend server.
	 * 
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postBeaconsLocation(final String data, final Response.Listener<BeaconsLocationResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// Same deferral pattern; the beacon location string is passed through
					// unchanged.
					executePostBeaconsLocationRequest(data, listener, errorListener);
					return 1;
				}
			};
			mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}

	public void executePostBeaconsLocationRequest(final String data, 
			Response.Listener<BeaconsLocationResponse> listener, 
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post beacons location");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
            JsonObject jsonObject = newJsonObjectBody("POST_BEACONS_LOCATION");
			
			Type beaconsLocationTypeForClass = new TypeToken<BeaconsLocationResponse>(){}.getType();
			GsonBaseRequest<BeaconsLocationResponse> request = 
					new GsonBaseRequest<BeaconsLocationResponse>(
							composeUrl(POST_BEACONS_LOCATION, true),
							jsonObject, beaconsLocationTypeForClass, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					// The posted bytes are the caller's string as given; the JsonObject built
					// above is passed only to the constructor.
					return data.getBytes();
				}
			};
			logRequest(request);
			mRequestQueue.add(request);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	/**
	 * Sends sys info of beacon identified by id.
	 * 
	 * @param id
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postSysInfo(final String id, final String data, final Response.Listener<SysInfoResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// Both the beacon id and the payload are captured, and the id is used only in
					// the URL.
					executeSysInfoRequest(id, data, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executeSysInfoRequest(final String id, final String data, 
			Response.Listener<SysInfoResponse> listener, 
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post sys info");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
			JsonObject jsonObject = newJsonObjectBody("SYS_INFO");
			
			Type sysInfoTypeForClass = new TypeToken<SysInfoResponse>(){}.getType();
			// The id goes into the path unencoded: id B1 gives BASE_URL followed by
			// /api/v2.1.4/beacons/B1/info. A null id becomes the text null, and characters such as
			// / or ? change the URL's meaning.
			String sysInfoUrl = composeUrl(POST_SYS_INFO, true) + "/" + id + "/info";
			GsonBaseRequest<SysInfoResponse> request = 
					new GsonBaseRequest<SysInfoResponse>(
							sysInfoUrl,
							jsonObject, sysInfoTypeForClass, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					return data.getBytes();
				}
			};
			logRequest(request);
			mRequestQueue.add(request);
					
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	/**
	 * Sends coupon metrics to the backend server
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postCouponMetrics(final String data, final Response.Listener<CouponMetricsResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// Deferred like the others; the coupon metrics payload is sent as the raw
					// string.
					executePostCouponMetricsRequest(data, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostCouponMetricsRequest(final String data, 
			Response.Listener<CouponMetricsResponse> listener,
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post coupon metrics");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
			JsonObject jsonObject = newJsonObjectBody("POST_COUPON_METRICS");

			
			Type jsonTypeForClass = new TypeToken<CouponMetricsResponse>(){}.getType();
			GsonBaseRequest<CouponMetricsResponse> request = 
					new GsonBaseRequest<CouponMetricsResponse>(
							composeUrl(POST_COUPON_METRICS, true),
							jsonObject, jsonTypeForClass, listener, errorListener) {
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				@Override
				public byte[] getBody() throws AuthFailureError {
					return data.getBytes();
				}
			};

			logRequest(request);
			mRequestQueue.add(request);
	
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}

	/**
	 * Sends the events log to the backend server
	 * 
	 * @param data
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postEventsLog(final String data, final Response.Listener<EventLogResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// The events log payload is handed over unchanged and posted when OAuthManager
					// runs the callable.
					executePostEventsLogRequest(data, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostEventsLogRequest(final String data, 
			Response.Listener<EventLogResponse> listener,
			ErrorListener errorListener) {
		try {
			mLogWebServices.trace("Execute post events logs");
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
			JsonObject jsonObject = newJsonObjectBody("POST_COUPON_METRICS_LOG");
			
			Type couponMetricsLog = new TypeToken<EventLogResponse>(){}.getType();
			GsonBaseRequest<EventLogResponse> request = 
					new GsonBaseRequest<EventLogResponse>(
							composeUrl(POST_COUPON_METRICS, true),
							jsonObject, couponMetricsLog, listener, errorListener) {
				
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				
				@Override
				public byte[] getBody() throws AuthFailureError {
					return data.getBytes();
				}
			};

			logRequest(request);
			mRequestQueue.add(request);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	private void logRequest(Request<?> request) {
	}
	
	public void postLogs(final String path, final String fileName, final String extraMetrics,
			final Response.Listener<LogsResponse> listener, final ErrorListener errorListener, 
			final boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// All three arguments are captured and handed to the multipart request
					// unchanged.
					executePostLogs(path, fileName, extraMetrics, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostLogs(final String path, final String fileName, final String extraMetrics,
			Response.Listener<LogsResponse> listener, ErrorListener errorListener) {
		try {
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			
			Type logsType = new TypeToken<LogsResponse>(){}.getType();
			// path, fileName and extraMetrics go straight to GsonBaseRequestMultipart, which
			// builds the parts. This getHeaders sets only Authorization, so the superclass's
			// headers are replaced and this class adds no Content-Type header.
			GsonBaseRequestMultipart<LogsResponse> request = 
					new GsonBaseRequestMultipart<LogsResponse>(
							path, fileName, extraMetrics,
							composeUrl(POST_LOGS, true),
							logsType, listener, errorListener) {
				
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					return headers;
				}
			};
		    
		    logRequest(request);
		    mRequestQueue.add(request);
		} catch (Exception e) {
			mLogException.trace(e);
		}
	}
	
	/**
	 * Sends timings metrics
	 * 
	 * @param timings
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postBeaconsTimings(final TimingsMetrics timings, final Response.Listener<TimingsResponse> listener, 
			final ErrorListener errorListener, boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// The TimingsMetrics object is captured by reference, not serialized when this
					// method is called.
					executePostBeaconsMetricsRequest(timings, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		} 
	}
	
	public void executePostBeaconsMetricsRequest(final TimingsMetrics timings, 
			Response.Listener<TimingsResponse> listener, 
			ErrorListener errorListener) {
		try {
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
            JsonObject jsonObject = newJsonObjectBody("POST_METRICS");
			
			Type timingsTypeForClass = new TypeToken<TimingsResponse>(){}.getType();
			GsonBaseRequest<TimingsResponse> request = 
					new GsonBaseRequest<TimingsResponse>(
							composeUrl(POST_BEACON_METRICS, true),
							jsonObject, timingsTypeForClass, listener, errorListener) {
				
				@Override
				public Map<String, String> getHeaders() {
					Map<String, String> headers = new HashMap<String, String>();
					String at = "Bearer " + accessToken.getAccessToken();
					headers.put("Authorization", at);
					headers.put("Content-Type", "application/vnd.api+json");
					return headers;
				}
				
				@Override
				public byte[] getBody() throws AuthFailureError {
                    // Serialized when Volley asks for the body, so changes made to timings after
                    // postBeaconsTimings returns but before sending are included. The object is
                    // serialized twice, once for the trace and once for the bytes.
                    mLogWebServices.trace("Timings as json " + gson.toJson(timings));
					return gson.toJson(timings).getBytes();
				}
			};
		    
		    logRequest(request);
		    mRequestQueue.add(request);
		} catch (Exception e) {
			mLogException.trace(e);
		}
	}

	/**
	 * Sends realtime metrics
	 *
	 * @param realtimeData
	 * @param listener
	 * @param errorListener
	 * @param tokenExpired
     */
	public void postBeaconRealtimeTimings(final RealtimeData realtimeData,
                                          final Response.Listener<TimingsResponse> listener,
                                          final ErrorListener errorListener,
                                          boolean tokenExpired) {
		try {
			Callable<Integer> completeRequest = new Callable<Integer>() {
				@Override
				public Integer call() {
					// realtimeData is captured by reference, like the timings object above.
					executePostBeaconsRealtimeTimingsRequest(realtimeData, listener, errorListener);
					return 1;
				}
			};
            mOAuthManager.checkTokenAndExecuteRequest(completeRequest, tokenExpired, true);
		}  catch (Exception e) {
			mLogException.trace(e);
		}
	}

	public void executePostBeaconsRealtimeTimingsRequest(final RealtimeData realtimeData,
                                                         Response.Listener<TimingsResponse> listener,
                                                         ErrorListener errorListener) {
		try {
			final AccessToken accessToken = mOAuthManager.getAccessToken(true);
			// Compose JsonObject body
            JsonObject jsonObject = newJsonObjectBody("POST_REALTIME_DATA");

			Type timingsTypeForClass = new TypeToken<TimingsResponse>(){}.getType();
			GsonBaseRequest<TimingsResponse> request =
					new GsonBaseRequest<TimingsResponse>(
							composeUrl(POST_REALTIME_DATA, true),
							jsonObject, timingsTypeForClass, listener, errorListener) {

						@Override
						public Map<String, String> getHeaders() {
							Map<String, String> headers = new HashMap<String, String>();
							String at = "Bearer " + accessToken.getAccessToken();
							headers.put("Authorization", at);
							headers.put("Content-Type", "application/vnd.api+json");
							return headers;
						}

						@Override
						public byte[] getBody() throws AuthFailureError {
                            // As with timings, realtimeData is read when Volley asks for the body,
                            // on a network thread, and is serialized once for the trace and once
                            // for the bytes.
                            mLogWebServices.trace("Realtime timings as json " + gson.toJson(realtimeData));
							return gson.toJson(realtimeData).getBytes();
						}
					};

			logRequest(request);
			mRequestQueue.add(request);
		} catch (Exception e) {
			mLogException.trace(e);
		}
	}

	private String composeUrl(String method, boolean isProduction) {
		// Joins the host, /api, /v with API_VERSION, and the method path: composeUrl("tags", true)
		// gives BASE_URL followed by /api/v2.1.4/tags. Nothing is trimmed, so a method path that
		// starts with a slash produces a double slash.
		String url =(isProduction ? BASE_URL : BASE_STAGING_URL) + 
				"/api" + "/v" + API_VERSION + "/" + method;
		return url;
	}
	
	public void loadImage(String resource, NetworkImageView targetImageView) {
		// NetworkImageView starts the load through the shared ImageLoader; Volley's ImageLoader
		// requires this call on the main thread.
		targetImageView.setImageUrl(resource, mImageLoader);
	}
	
	public void cancelAllRequests() {
		// Cancels queued and in-flight requests that are GsonBaseRequest instances, including the
		// anonymous subclasses built above. Other requests on the queue, such as image loads, keep
		// running. Volley does not deliver a cancelled request's response to its listeners.
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return request instanceof GsonBaseRequest;
			}
		});
	}
	
}
