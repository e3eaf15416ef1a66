/*
 * Walks MainActivity's enrollment on a device with empty preferences, one screen or service per
 * test. The steps run in order: phone credentials, EPP server credentials checked with ConfirmOTC,
 * the C2DM project id, device admin, the Knox licence, then C2DM registration and the location
 * report. Each helper first replays every earlier step, so a test starts at the step it names. The
 * number and order of runNextService calls matter, because each call runs only the next queued
 * service and the following step depends on what it did.
 */
package com.beldenix.eppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.widget.EditText;

import com.beldenix.eppclient.util.Knox;
import com.beldenix.eppclient.util.PreferencesUtils;
import com.google.gson.JsonObject;

import eppserver.EppServerStandIn;
import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The enrollment that MainActivity walks, one step a test, from a device with nothing stored. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private final Device device = new Device();
    private EppServerStandIn server;
    private MainActivity main;

    @Before
    public void startServer() throws Exception {
        server = device.startEppServer();
        // Only this id and code pair is accepted, so passing "0000" to confirmServerCredentials
        // takes the refusal path.
        server.addCredentials("EPP-1", "4711");
        // This id must come back stored as c2dmProjectId and as the sender of the C2DM register
        // intent.
        server.setC2dmProjectId("sender-42");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity openRequested() throws Exception {
        // Peeks rather than takes the pending request, so submit can later take the same intent
        // when it delivers the screen's result back to main.
        return device.open(shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    private void submit(Activity screen, int firstField, String first, int secondField, String second) {
        ((EditText) screen.findViewById(firstField)).setText(first);
        ((EditText) screen.findViewById(secondField)).setText(second);
        screen.findViewById(R.id.okButton).performClick();
        // returnResult takes the pending request off main and hands the screen's result code and
        // data back to main, which moves on to the next step.
        device.returnResult(main, shadowOf(main).getNextStartedActivityForResult().intent, screen);
    }

    private void enterPhoneCredentials() throws Exception {
        // A fresh MainActivity with nothing stored opens the phone credentials screen first.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        submit(openRequested(), R.id.userNameEditText, "Jane", R.id.phoneNumberEditText, "+15550100");
    }

    private void confirmServerCredentials(String otc) throws Exception {
        enterPhoneCredentials();
        submit(openRequested(), R.id.eppIdEditText, "EPP-1", R.id.otcEditText, otc);
        // Runs the service that sends ConfirmOTC; its answer decides the toast, the stored
        // preferences and the next step.
        device.runNextService();
    }

    private void grantDeviceAdmin() throws Exception {
        confirmServerCredentials("4711");
        // Runs the project id service, after which MainActivity requests device admin.
        device.runNextService();
        // Takes the ACTION_ADD_DEVICE_ADMIN request and answers it as granted.
        device.grantDeviceAdmin(main, shadowOf(main).getNextStartedActivityForResult().intent);
        // Runs the service that sends eppDeviceAdminNotification.
        device.runNextService();
        // The device is a Knox one: its licence is asked for.
        device.runNextService();
    }

    @Test
    public void phoneCredentialsScreenReturnsBothValuesOnceBothAreGiven() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = openRequested();
        assertEquals(PhoneCredentialsActivity.class, screen.getClass());
        // OK stays disabled until both the user name and the phone number are filled in.
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
        ((EditText) screen.findViewById(R.id.userNameEditText)).setText("Jane");
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
        ((EditText) screen.findViewById(R.id.phoneNumberEditText)).setText("+15550100");
        assertTrue(screen.findViewById(R.id.okButton).isEnabled());
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Jane", shadowOf(screen).getResultIntent().getStringExtra(PhoneCredentialsActivity.INTENT_EXTRA_USER_NAME_KEY));
        assertEquals("+15550100", shadowOf(screen).getResultIntent().getStringExtra(PhoneCredentialsActivity.INTENT_EXTRA_PHONE_NUMBER_KEY));
    }

    @Test
    public void serverCredentialsScreenNeedsEppIdAndOtc() throws Exception {
        enterPhoneCredentials();
        Activity screen = openRequested();
        assertEquals(EppServerCredentialsActivity.class, screen.getClass());
        ((EditText) screen.findViewById(R.id.otcEditText)).setText("4711");
        // With only the code filled in, OK stays disabled; clearing the code again after the id is
        // entered keeps it disabled too.
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
        ((EditText) screen.findViewById(R.id.eppIdEditText)).setText("EPP-1");
        ((EditText) screen.findViewById(R.id.otcEditText)).setText("");
        assertFalse(screen.findViewById(R.id.okButton).isEnabled());
        ((EditText) screen.findViewById(R.id.otcEditText)).setText("4711");
        ((EditText) screen.findViewById(R.id.employeeEditText)).setText("E-7");
        screen.findViewById(R.id.okButton).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The extra keys are checked as literal strings, so renaming them in the activity fails
        // here.
        assertEquals("EPP-1", result.getStringExtra("com.beldenix.eppclient.intent.extra.EppIdKey"));
        assertEquals("4711", result.getStringExtra("com.beldenix.eppclient.intent.extra.OtcKey"));
        assertEquals("E-7", result.getStringExtra("com.beldenix.eppclient.intent.extra.EmployeeKey"));
    }

    @Test
    public void acceptedCredentialsAreStoredAndTheProjectIdIsAskedForNext() throws Exception {
        confirmServerCredentials("4711");
        JsonObject confirm = server.awaitRequest("ConfirmOTC", 0);
        assertEquals("EPP-1", confirm.getAsJsonObject("parameters").get("serverId").getAsString());
        assertEquals("a1b2c3d4e5f60718", confirm.get("uniquePhoneId").getAsString());
        assertEquals("EPP-1", PreferencesUtils.getPreferences().getString("eppSrvRegistrationId", null));
        assertEquals("4711", PreferencesUtils.getPreferences().getString("eppSrvOtc", null));
        // Every toast carries the "EPP Client: " prefix; the first one confirms the accepted
        // credentials.
        assertEquals("EPP Client: " + main.getString(R.string.eppServerCredentialsOkMsg), device.toasts().get(0));
        // Peeked, not taken, so the service stays queued for the next step's runNextService.
        assertEquals("com.beldenix.eppclient.service.GetC2dmProjectIdIntentService",
                shadowOf(device.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedCredentialsEndEnrollmentWithTheValidationError() throws Exception {
        // The server refuses "0000", so nothing is stored and MainActivity shows the validation
        // error and finishes.
        confirmServerCredentials("0000");
        assertNull(PreferencesUtils.getPreferences().getString("eppSrvRegistrationId", null));
        assertEquals("EPP Client: " + main.getString(R.string.eppServerCredentialsValidationErrMsg), device.toasts().get(0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void projectIdIsStoredAndDeviceAdminIsRequested() throws Exception {
        confirmServerCredentials("4711");
        // Runs GetC2dmProjectIdIntentService, which stores the project id and leads MainActivity
        // to ask for device admin.
        device.runNextService();
        assertEquals("sender-42", PreferencesUtils.getPreferences().getString("c2dmProjectId", null));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertNotNull(request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void grantedDeviceAdminLeadsToC2dmRegistration() throws Exception {
        grantDeviceAdmin();
        assertNotNull(server.awaitRequest("eppDeviceAdminNotification", 0));
        // runNextService returns the intent it ran, here the C2DM REGISTER request aimed at the
        // Google services framework package with the project id as sender.
        Intent register = device.runNextService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("sender-42", register.getStringExtra("sender"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void knoxDeviceAsksForItsLicenceWhichTheServerRefuses() throws Exception {
        grantDeviceAdmin();
        assertTrue(device.toasts().contains("EPP Client: " + main.getString(R.string.licensingKnoxMsg)));
        assertNotNull(server.awaitRequest("getKnoxLicense", 0));
        // After the server refuses the licence, activation is still reported as needed.
        assertTrue(Knox.isLicenseActivationNeeded(device.app));
    }

    @Test
    public void c2dmRegistrationIsReportedAndTheLocationFollows() throws Exception {
        grantDeviceAdmin();
        // Runs the registration intent; the location is set before the answer so the later report
        // has a position to send.
        device.runNextService();
        device.fixLocation(46.77, 23.59);
        device.answerC2dmRegistration("reg-1");
        // Runs the service that sends updateAndroidDeviceKey with the registration id the answer
        // delivered.
        device.runNextService();
        assertEquals("reg-1", server.awaitRequest("updateAndroidDeviceKey", 0).getAsJsonObject("parameters").get("phoneKey").getAsString());
        assertEquals("reg-1", PreferencesUtils.getPreferences().getString("c2dmRegistrationId", null));
        assertTrue(PreferencesUtils.getPreferences().getBoolean("user_started_ok", false));
        // Opens the activity started once registration completes, which sends reportLocation; the
        // server is given up to 5000 ms.
        device.open(shadowOf(device.app).getNextStartedActivity());
        JsonObject report = server.awaitRequest("reportLocation", 5000);
        assertEquals("46.77", report.getAsJsonObject("parameters").get("latitude").getAsString());
    }

    @Test
    public void secondLaunchGoesStraightToTheEnd() throws Exception {
        grantDeviceAdmin();
        device.runNextService();
        device.answerC2dmRegistration("reg-1");
        device.runNextService();
        // Clears the starts left from the first run, so only the second launch's starts are seen.
        shadowOf(device.app).clearNextStartedActivities();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With every preference stored, the new MainActivity finishes at once and starts
        // ReportLocationActivity and nothing else.
        assertTrue(main.isFinishing());
        assertEquals(ReportLocationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancelledScreenEndsWithItsError() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity screen = openRequested();
        // Cancel returns an error result, so MainActivity shows phoneCredentialsErrMsg and
        // finishes without opening the next screen.
        screen.findViewById(R.id.cancelButton).performClick();
        device.returnResult(main, shadowOf(main).getNextStartedActivityForResult().intent, screen);
        assertEquals("EPP Client: " + main.getString(R.string.phoneCredentialsErrMsg), device.toasts().get(0));
        assertTrue(main.isFinishing());
    }
}
