/*
 * Checks the intent actions MainActivity handles on a device whose enrollment is already stored.
 * Each user action opens a system screen for a result. Once that screen returns OK, MainActivity
 * starts a service that reports the action id with confirmNotificationExecuted and finishes. A
 * Knox licence code change only shows a toast. A missing action id, or a missing c2dmProjectId,
 * ends in an internal error toast and opens no screen.
 */
package com.beldenix.eppclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;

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

/** MainActivity started with one of the actions handleSpecificActions takes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityActionsTest {
    private final Device device = new Device();
    private EppServerStandIn server;

    @Before
    public void enrolled() throws Exception {
        server = device.startEppServer();
        // These five preferences mark enrollment as complete; clearing c2dmProjectId alone is
        // enough to refuse an action.
        for (String[] pref : new String[][] {{"userName", "Jane"}, {"phoneNumber", "1"}, {"eppSrvRegistrationId", "EPP-1"},
                {"eppSrvOtc", "4711"}, {"c2dmProjectId", "sender-42"}}) {
            PreferencesUtils.storePreference(pref[0], pref[1]);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private MainActivity start(Intent intent) {
        // setClass keeps the action and extras each test sets but aims the intent at MainActivity.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(device.app, MainActivity.class)).setup().get();
    }

    /** The system activity returns; the service MainActivity starts reports the action id. */
    private Intent returnAndReport(MainActivity main) throws Exception {
        Intent systemRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with no data, as the system screen would.
        shadowOf(main).receiveResult(systemRequest, Activity.RESULT_OK, null);
        // Runs the service MainActivity starts from the result, which sends the report.
        device.runServices();
        JsonObject report = server.awaitRequest("confirmNotificationExecuted", 0);
        // Every test passes "a-7", and it must come back unchanged.
        assertEquals("a-7", report.get("actionId").getAsString());
        assertTrue(main.isFinishing());
        // The system request is returned so each test can check its action and data.
        return systemRequest;
    }

    @Test
    public void passwordChangeIsAskedForAndReported() throws Exception {
        MainActivity main = start(new Intent(MainActivity.INTENT_ACTION_ASK_USER_CHANGE_PASSWORD).putExtra("actionId", "a-7"));
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, returnAndReport(main).getAction());
    }

    @Test
    public void packageInstallIsShownAndReported() throws Exception {
        Uri apk = Uri.parse("file:///sdcard/app.apk");
        MainActivity main = start(new Intent(MainActivity.INTENT_ACTION_ASK_USER_INSTALL_PACKAGE)
                .setDataAndType(apk, "application/vnd.android.package-archive").putExtra("actionId", "a-7"));
        Intent view = returnAndReport(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getData());
    }

    @Test
    public void packageRemovalIsShownAndReported() throws Exception {
        MainActivity main = start(new Intent(MainActivity.INTENT_ACTION_REMOVE_PACKAGE).putExtra("actionId", "a-7")
                .putExtra(MainActivity.INTENT_EXTRA_PACKAGE_NAME, "com.example.game"));
        Intent delete = returnAndReport(main);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // The package name extra becomes a "package:" URI on the DELETE intent.
        assertEquals("package:com.example.game", delete.getDataString());
    }

    @Test
    public void knoxLicenseCodeIsShown() {
        // Both launches add to the same toast list in order: code 0 gives the valid message, 201
        // gives the invalid one with the code and its text.
        start(new Intent(MainActivity.INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED).putExtra(MainActivity.INTENT_EXTRA_KNOX_LICENSE_ERROR_CODE, 0));
        start(new Intent(MainActivity.INTENT_KNOX_LICENSE_ERROR_CODE_CHANGED).putExtra(MainActivity.INTENT_EXTRA_KNOX_LICENSE_ERROR_CODE, 201));
        assertEquals("EPP Client: Knox license is valid", device.toasts().get(0));
        assertEquals("EPP Client: Knox license is invalid; error 201: invalid license", device.toasts().get(1));
    }

    @Test
    public void actionWithoutActionIdIsRefused() {
        // Without an actionId there is nothing to report, so MainActivity shows an internal error,
        // finishes and starts no activity.
        MainActivity main = start(new Intent(MainActivity.INTENT_ACTION_ASK_USER_CHANGE_PASSWORD));
        assertEquals("EPP Client: Internal error", device.toasts().get(0));
        assertTrue(main.isFinishing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void passwordChangeBeforeEnrollmentIsRefused() {
        // Storing null removes the project id, so the stored enrollment counts as incomplete.
        PreferencesUtils.storePreference("c2dmProjectId", null);
        MainActivity main = start(new Intent(MainActivity.INTENT_ACTION_ASK_USER_CHANGE_PASSWORD).putExtra("actionId", "a-7"));
        assertEquals("EPP Client: Internal error", device.toasts().get(0));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
