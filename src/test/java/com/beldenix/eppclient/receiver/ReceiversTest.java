/*
 * Drives the receivers end to end. Each test broadcasts an intent through Device, runs the
 * services that were started, and checks what EppServerStandIn recorded, or the toasts, alarms and
 * platform state that followed. A new server is started before each test and stopped after it, so
 * requests() holds only the current test's calls, in arrival order. Reports are read only after
 * runServices, because in these tests they are sent from the services the receivers start.
 */
package com.beldenix.eppclient.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.beldenix.eppclient.MainActivity;
import com.beldenix.eppclient.service.GetKnoxLicenseIntentService;
import com.beldenix.eppclient.service.SoundIntentService;
import com.beldenix.eppclient.util.C2dmRegistration;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.beldenix.eppclient.util.Settings;
import com.google.gson.JsonObject;

import eppserver.EppServerStandIn;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The receivers the manifest registers, from the broadcast to what reaches the EPP server. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();
    private EppServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = device.startEppServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns only the parameters object of the request that awaitRequest finds for the given
     * function name.
     */
    private JsonObject parametersOf(String function) throws InterruptedException {
        return server.awaitRequest(function, 0).getAsJsonObject("parameters");
    }

    @Test
    public void deviceAdminEventsAreReported() throws Exception {
        // An explicit component sends both broadcasts to EppDeviceAdminReceiver alone.
        ComponentName admin = new ComponentName(device.app, EppDeviceAdminReceiver.class);
        device.broadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(admin));
        device.broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        device.runServices();
        // Both events are reported in broadcast order: the password failure at index 0 and the
        // disable at index 1.
        assertEquals("eppDeviceAdminPasswordFailed", server.requests().get(0).getAsJsonObject("parameters").get("eppDeviceAdminNotificationId").getAsString());
        assertEquals("eppDeviceAdminDisabled", server.requests().get(1).getAsJsonObject("parameters").get("eppDeviceAdminNotificationId").getAsString());
        // Only the disable shows a toast; a toast for the password failure would have taken index
        // 0.
        assertEquals("EPP Client: Device administration disabled", device.toasts().get(0));
    }

    @Test
    public void c2dmErrorsAreShown() {
        // Two known error codes get messages of their own, and an unknown code falls through to a
        // generic message with the code appended, as SOMETHING_NEW shows.
        for (String error : new String[] {"TOO_MANY_REGISTRATIONS", "INVALID_SENDER", "SOMETHING_NEW"}) {
            device.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.beldenix.eppclient").putExtra("error", error));
        }
        assertEquals("EPP Client: Too many applications registered for push messages", device.toasts().get(0));
        assertEquals("EPP Client: Invalid push sender", device.toasts().get(1));
        assertEquals("EPP Client: Push registration failed: SOMETHING_NEW", device.toasts().get(2));
    }

    @Test
    public void unavailableC2dmRetriesLaterWithADoubledBackOff() throws Exception {
        // Stored first, because the retried REGISTER request carries this value as its sender
        // extra.
        PreferencesUtils.storePreference("c2dmProjectId", "sender-42");
        Settings settings = new Settings(device.app);
        // Read before the failure. If it were 1000, the stored back-off would become 2000 while
        // the toast and the retry use 1000, so the doubled value waits for the next failure.
        long backOff = settings.getBackOffTimeMs();
        device.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.beldenix.eppclient").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals(2 * backOff, settings.getBackOffTimeMs());
        assertEquals("EPP Client: Push service not available; retrying in " + backOff + " ms", device.toasts().get(0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        // An ELAPSED_REALTIME alarm is the non-wakeup kind and counts time since boot.
        assertEquals(AlarmManager.ELAPSED_REALTIME, retry.getType());
        // Firing the alarm's PendingIntent and then idling delivers the retry, and the next
        // started service is the registration request.
        retry.operation.send();
        device.idle();
        Intent register = device.runNextService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender-42", register.getStringExtra("sender"));
    }

    @Test
    public void unregisteredC2dmClearsTheId() {
        PreferencesUtils.storePreference("c2dmRegistrationId", "reg-1");
        // Unregistering starts an UNREGISTER request addressed to the gsf package; the reply
        // broadcast carrying the unregistered extra is what clears the stored id.
        C2dmRegistration.unregister(device.app);
        Intent unregister = shadowOf(device.app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
        assertEquals("com.google.android.gsf", unregister.getPackage());
        device.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory("com.beldenix.eppclient").putExtra("unregistered", "com.beldenix.eppclient"));
        assertNull(new Settings(device.app).getC2dmRegistrationId());
        assertEquals("EPP Client: Unregistered from push messages", device.toasts().get(0));
    }

    @Test
    public void kioskModeLocksDownAndReleases() throws Exception {
        KioskMode kioskMode = KioskMode.getInstance(device.app);
        device.broadcast(new Intent("edm.intent.action.enable.kiosk.mode.result").putExtra("edm.intent.extra.kiosk.mode.result", 0));
        device.runServices();
        JsonObject parameters = parametersOf("kioskModeNotification");
        // The enable result produces exactly one report and no other request.
        assertEquals(1, server.requests().size());
        assertTrue(parameters.toString().contains("edm.intent.action.enable.kiosk.mode.result"));
        assertTrue(kioskMode.isStatusBarHidden());
        assertFalse(kioskMode.isHardwareKeyAllowed(3));
        assertTrue(kioskMode.isHardwareKeyAllowed(24));
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) device.app.getSystemService("enterprise_policy");
        // While locked down, settings changes are refused through the restriction policy.
        assertFalse(edm.getRestrictionPolicy().isSettingsChangesAllowed(false));
        // Disabling reverses all three: the status bar shows again, no keys stay blocked and
        // settings changes are allowed.
        device.broadcast(new Intent("edm.intent.action.disable.kiosk.mode.result").putExtra("edm.intent.extra.kiosk.mode.result", 0));
        device.runServices();
        assertFalse(kioskMode.isStatusBarHidden());
        assertTrue(kioskMode.getAllBlockedHardwareKeys().isEmpty());
        assertTrue(edm.getRestrictionPolicy().isSettingsChangesAllowed(false));
    }

    @Test
    public void failedKioskModeIsReportedButChangesNothing() throws Exception {
        // A result of -3, which the test name treats as a failure, is still reported, but the
        // status bar stays visible.
        device.broadcast(new Intent("edm.intent.action.enable.kiosk.mode.result").putExtra("edm.intent.extra.kiosk.mode.result", -3));
        device.runServices();
        assertNotNull(server.awaitRequest("kioskModeNotification", 0));
        assertFalse(KioskMode.getInstance(device.app).isStatusBarHidden());
    }

    @Test
    public void knoxLicenseStatusIsStoredReportedAndShown() throws Exception {
        device.broadcast(new Intent("edm.intent.action.license.status").putExtra("edm.intent.extra.license.status", "success")
                .putExtra("edm.intent.extra.license.errorcode", 0));
        // The licence status is stored while the broadcast is handled, before any service runs.
        assertTrue(new Settings(device.app).isKnoxLicenseActivated());
        device.runServices();
        assertEquals(0, server.awaitRequest("KnoxLicenseErrorCodeChanged", 0).get("knoxLicenseErrorCode").getAsInt());
        Intent main = shadowOf(device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // After the report, MainActivity is started with the action that marks a changed licence
        // error code.
        assertEquals(MainActivity.INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED, main.getAction());
    }

    @Test
    public void knoxLicenseIsRefusedAndStaysInactive() throws Exception {
        // The licence request is started directly, without a broadcast; when the server refuses
        // it, the licence stays inactive and no activity opens.
        device.app.startService(new Intent(device.app, GetKnoxLicenseIntentService.class));
        device.runServices();
        assertNotNull(server.awaitRequest("getKnoxLicense", 0));
        assertFalse(new Settings(device.app).isKnoxLicenseActivated());
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    @Test
    public void packageEventsAreReported() throws Exception {
        // The package name is taken from the package: URI and appears in the report next to the
        // event kind.
        device.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        device.runServices();
        JsonObject parameters = parametersOf("EppPackageManagerNotification");
        assertTrue(parameters.toString(), parameters.toString().contains("PackageAdded"));
        assertTrue(parameters.toString().contains("com.example.game"));
    }

    @Test
    public void proximityAlertIsReported() throws Exception {
        device.broadcast(new Intent(ProximityAlertBroadcastReceiver.intentAction_).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        // This second broadcast lacks the entering extra, and since only one request results, such
        // an intent is not reported.
        device.broadcast(new Intent(ProximityAlertBroadcastReceiver.intentAction_));
        device.runServices();
        assertEquals(1, server.requests().size());
        assertTrue(parametersOf("proximityAlert").toString().contains("true"));
    }

    @Test
    public void userPresentStopsTheSoundAndIsReported() throws Exception {
        // Registers media for the default alarm ringtone's data source, 60000 ms long with no
        // preparation delay, so the shadow player has something to prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        device.app.startService(new Intent(device.app, SoundIntentService.class).setAction(SoundIntentService.intentActionPlaySound_));
        device.runServices();
        // The service keeps the current player in the static field playing_, which the
        // user-present handling reads.
        MediaPlayer sound = ReflectionHelpers.getStaticField(SoundIntentService.class, "playing_");
        assertTrue(sound.isPlaying());
        device.broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        device.runServices();
        assertNull(ReflectionHelpers.getStaticField(SoundIntentService.class, "playing_"));
        // END is the state a MediaPlayer enters after release(), so the sound was stopped and its
        // player freed, not only paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertNotNull(server.awaitRequest("UserPresent", 0));
    }
}
