/*
 * Hosts the app under Robolectric and plays the platform for the tests. Services the app starts
 * are taken from the shadow application's queue and run by runNextService or runServices. Each
 * service that is not an IntentService shares one instance through running. waitFor moves time on
 * the main looper and the wall clock together, and the awaiting methods build on it. SDK start
 * commands queued while the application was created are held at construction and replayed by
 * runSdkStart, after prepareBeaconScanning has made the scanner bindable.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.receiver.EppDeviceAdminReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvibex.service.IBeaconService;
import com.welbezo.service.SyviBex;

import eppserver.EppServerStandIn;
import sdkserver.SdkServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the parts that Android and the device play for the app under Robolectric, and no more:
 * it runs the services the app starts, opens the activities it starts, hands results back, grants
 * device administration, answers for Google's C2DM and gives the device an id and a location fix.
 * The device is a Knox one: the platform's stand-in is its "enterprise_policy" service.
 */
public class Device {
    /**
     * The application Robolectric created for the current test; every shadow call below goes
     * through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** The commands the app's start sent to the beacon SDK's service; runSdkStart runs them. */
    private final List<Intent> sdkStart = new ArrayList<>();
    /**
     * One controller per service class, so later commands reach the instance already created, as
     * on a device. It lasts as long as this Device.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> runningServices = new HashMap<>();
    /**
     * Shared by every startCommand on a running service, so each command's id is one more than the
     * last.
     */
    private int startId;
    /**
     * Starts at construction time; moveTo adds 2000 ms to it for each fix.
     */
    private long lastFixTime = System.currentTimeMillis();

    public Device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).setSystemService("enterprise_policy",
                new EnterpriseDeviceManager(EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5));
        // Only the leading run of queued SyviBex starts is taken off the queue. The loop stops at
        // the first other service, which stays queued for runNextService.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null
                && SyviBex.class.getName().equals(intent.getComponent().getClassName()); ) {
            sdkStart.add(shadowOf(app).getNextStartedService());
        }
    }

    /** The EPP server stand-in at the address the app is built with. */
    public EppServerStandIn startEppServer() throws IOException {
        return new EppServerStandIn(app.getString(R.string.eppServerAddress));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next service the app started; runs it to its end when it is one of the app's own
     * (an IntentService's work included), and returns its intent either way (null when none). A
     * service that is not an IntentService keeps running and gets the later commands too.
     */
    public Intent runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // A start with no component, or one for another package's service, is still taken off the
        // queue and its intent returned, so runServices moves past it.
        if (intent == null || intent.getComponent() == null
                || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return intent;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // An IntentService gets a new instance per intent. Its onStartCommand only posts the
            // intent to its worker looper, so that looper is idled to run onHandleIntent to its
            // end.
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        } else {
            // Any other service gets the command on its one running instance, with the next
            // startId.
            running(serviceClass).withIntent(intent).startCommand(0, ++startId);
        }
        // The main looper is idled so work the service posted there runs before the next service
        // is taken.
        idle();
        return intent;
    }

    /** The running instance of a service, created as Android creates it on its first start or bind. */
    public ServiceController<? extends Service> running(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = runningServices.get(serviceClass);
        if (controller == null) {
            // create runs onCreate once; the controller is kept so the instance is not created
            // again.
            controller = Robolectric.buildService(serviceClass).create();
            runningServices.put(serviceClass, controller);
        }
        return controller;
    }

    /** The commands the app's start sent to the beacon SDK reach its service. */
    public void runSdkStart() throws Exception {
        for (Intent intent : sdkStart) {
            // Each command is followed by idle, so what one posts to the main looper runs before
            // the next arrives.
            running(SyviBex.class).withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    /**
     * The device's Bluetooth is on, the scanner service can be bound as the SDK binds it, and
     * the SDK's server stand-in is started.
     */
    public SdkServerStandIn prepareBeaconScanning() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent bind = new Intent(app, IBeaconService.class);
        // The binder comes from the running IBeaconService instance, so the SDK's bind and any
        // command sent through running reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                running(IBeaconService.class).get().onBind(bind));
        return new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), "stubs/sdkserver/sdk-data.json");
    }

    /** The SDK server stand-in in place of the running one, serving sdk-data.json as change alters it. */
    public SdkServerStandIn replaceSdkServer(SdkServerStandIn running, Consumer<JsonObject> change) throws IOException {
        running.stop();
        // The stub path is relative, so it resolves against the working directory the tests run
        // in.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/sdkserver/sdk-data.json"))).getAsJsonObject();
        change.accept(data);
        Path file = Files.createTempFile("sdk-data", ".json");
        Files.writeString(file, data.toString());
        return new SdkServerStandIn(System.getProperty("welbezo.baseUrl"), file.toString());
    }

    /**
     * The radio hears a BLE advertisement during the next scan window (waiting up to 10 s for it)
     * and hands it to every scan running.
     */
    public void hear(String address, int rssi, byte[] scanRecord) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Polls every 250 ms until a scan has registered a callback, for at most 10000 ms. If none
        // does, the loop below delivers to nobody.
        for (int waited = 0; shadowOf(adapter).getLeScanCallbacks().isEmpty() && waited < 10000; waited += 250) {
            waitFor(250);
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(address), rssi, scanRecord);
        }
    }

    /**
     * Time passes: the main looper runs what falls due, on the device's clock and the wall clock
     * alike (the scanner times its cycles by the wall clock).
     */
    public void waitFor(long millis) throws InterruptedException {
        // Time moves in 250 ms steps. A millis of 300 runs two steps, 500 ms in all, and 0 or less
        // runs none.
        for (long waited = 0; waited < millis; waited += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The sleep keeps the wall clock moving with the looper's clock and gives other
            // threads time to run.
            Thread.sleep(250);
        }
    }

    /** Runs every service the app has started, and those they start, until none is left. */
    public List<Intent> runServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        // Stops at the first null. A service run here that starts another adds to the same queue,
        // so that one runs too.
        for (Intent intent; (intent = runNextService()) != null; ) {
            ran.add(intent);
        }
        return ran;
    }

    /**
     * Android delivers a broadcast to the receivers registered for it. Robolectric does not match a
     * manifest filter's data scheme, so an intent with data goes to each manifest receiver that
     * the package manager resolves for it by name.
     */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        if (intent.getData() != null) {
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            }
        }
        // Receivers run when the main looper is idled, so the broadcast has been handled by the
        // time this returns.
        idle();
    }

    /** Opens the activity an intent names, as Android starts it. */
    public <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through creation, start, resume and visibility, as a launch
        // does.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Hands what a finished activity set as its result to the activity that started it. */
    public void returnResult(Activity caller, Intent request, Activity finished) {
        // The request must be the intent the caller started for a result, so the shadow can match
        // it to its request code.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The user accepts the system's device-admin screen: the admin becomes active and is told so. */
    public void grantDeviceAdmin(Activity caller, Intent request) {
        ComponentName admin = new ComponentName(app, EppDeviceAdminReceiver.class);
        // The admin is made active before the enabled broadcast, so the receiver finds it active.
        // The caller then gets RESULT_OK, as from the system screen.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
        idle();
    }

    /** Google's C2DM answers the app's REGISTER request with a registration id. */
    public void answerC2dmRegistration(String registrationId) {
        // Category and package are the app's own, so the app's registration receiver matches the
        // intent.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("registration_id", registrationId));
    }

    /** The device's GPS has a fix. */
    public void fixLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Only the last known location is set; unlike moveTo, no listener is called.
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Time passes, as in waitFor, until the SDK's server has had a request for the path (the SDK
     * hands its server's answers on through the main looper); returns the first, or null.
     */
    public SdkServerStandIn.Request awaitSdkRequest(SdkServerStandIn server, String path, long timeoutMs)
            throws InterruptedException {
        // Each look calls awaitRequest with a timeout of 0, and 250 ms pass between looks up to
        // timeoutMs. The final look returns the request or null.
        for (long waited = 0; server.awaitRequest(path, 0) == null && waited < timeoutMs; waited += 250) {
            waitFor(250);
        }
        return server.awaitRequest(path, 0);
    }

    /**
     * As prepareBeaconScanning, then the app's start reaches the SDK, and the SDK has fetched and
     * stored its account from the server stand-in this returns.
     */
    public SdkServerStandIn startSdkWithAccount() throws Exception {
        SdkServerStandIn server = prepareBeaconScanning();
        runSdkStart();
        // The account answer is handed on through the main looper, so another second passes for
        // the SDK to store it.
        awaitSdkRequest(server, "account", 5000);
        waitFor(1000);
        return server;
    }

    /** A caller's receiver for the broadcasts with this action: the list fills as they come. */
    public List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        // The receiver stays registered for the rest of the test. The returned list is the one it
        // adds to, so a test can read it after later steps.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * The device's GPS reports a fix to the location listeners, 2 s after the last one it reported
     * (on both of a fix's clocks; the platform keeps to a listener's minimum time by the elapsed one).
     */
    public void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Each fix is 2000 ms after the last, and the elapsed clock is set to the same
        // milliseconds in nanoseconds: a time of 5000 ms gives 5000000000 ns.
        fix.setTime(lastFixTime += 2000);
        fix.setElapsedRealtimeNanos(lastFixTime * 1000000L);
        // The shadow hands the fix to the registered listeners, and idle runs what they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** Lets time pass (as waitFor) until the SDK server has count requests for path, for up to 10 s; their bodies. */
    public List<String> awaitBodies(SdkServerStandIn server, String path, int count) throws InterruptedException {
        // Every pass rebuilds the list from all requests so far. It returns once there are count
        // or more, or after 10000 ms of waiting, so the caller can get fewer than count.
        for (int waited = 0; ; waited += 250) {
            List<String> bodies = new ArrayList<>();
            for (SdkServerStandIn.Request request : server.requests()) {
                if (path.equals(request.path())) {
                    bodies.add(request.body());
                }
            }
            if (bodies.size() >= count || waited >= 10000) {
                return bodies;
            }
            waitFor(250);
        }
    }

    /** The texts of the toasts shown so far, oldest first. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            // The toast's shadow keeps its text in a field named text, which is read by
            // reflection.
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
