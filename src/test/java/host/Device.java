package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.beldenix.eppclient.R;
import com.beldenix.eppclient.receiver.EppDeviceAdminReceiver;
import com.welbezo.service.SyviBex;

import eppserver.EppServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts that Android and the device play for the app under Robolectric, and no more:
 * it runs the services the app starts, opens the activities it starts, hands results back, grants
 * device administration, answers for Google's C2DM and gives the device an id and a location fix.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** The commands the app's start sent to the beacon SDK's service; runSdkStart runs them. */
    private final List<Intent> sdkStart = new ArrayList<>();

    public Device() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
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
     * (an IntentService's work included), and returns its intent either way (null when none).
     */
    public Intent runNextService() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null || intent.getComponent() == null
                || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return intent;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        idle();
        return intent;
    }

    /** Runs every service the app has started, and those they start, until none is left. */
    public List<Intent> runServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        for (Intent intent; (intent = runNextService()) != null; ) {
            ran.add(intent);
        }
        return ran;
    }

    /**
     * Android delivers a broadcast to the receivers the manifest registers for it (resolved here
     * and sent to each by name, as Robolectric does not match a filter's data scheme).
     */
    public void broadcast(Intent intent) {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
        idle();
    }

    /** Opens the activity an intent names, as Android starts it. */
    public <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Hands what a finished activity set as its result to the activity that started it. */
    public void returnResult(Activity caller, Intent request, Activity finished) {
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The user accepts the system's device-admin screen: the admin becomes active and is told so. */
    public void grantDeviceAdmin(Activity caller, Intent request) {
        ComponentName admin = new ComponentName(app, EppDeviceAdminReceiver.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, null);
        idle();
    }

    /** Google's C2DM answers the app's REGISTER request with a registration id. */
    public void answerC2dmRegistration(String registrationId) {
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("registration_id", registrationId));
    }

    /** The device's GPS has a fix. */
    public void fixLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The texts of the toasts shown so far, oldest first. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }
}
