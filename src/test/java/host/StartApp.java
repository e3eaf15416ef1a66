/*
 * Runs one whole enrollment under Robolectric. It starts the EPP server and the SDK's server,
 * seeds the server with the credentials the user will type, and starts the SDK. It then builds
 * MainActivity and answers, in order, each screen the activity asks for a result from: the name
 * and phone form, the EPP id and OTC form, the device admin request and the C2DM registration.
 * Between steps it drains the started services, and show prints each step plus any toasts not yet
 * printed. Both servers are stopped in finally, whatever fails.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.beldenix.eppclient.MainActivity;
import com.beldenix.eppclient.R;

import eppserver.EppServerStandIn;
import sdkserver.SdkServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start (README: mvn -q test -Dtest=host.StartApp): the EPP server stand-in starts, the
 * launcher activity opens on a device with nothing stored, and a user enrolls the device; the
 * application's start also starts the beacon SDK, which signs in to its server stand-in and ranges
 * the account's beacons. It prints each screen the app opens, each toast it shows and each request
 * the stand-ins get; Device plays Android's and Google's parts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String USER = "Jane Doe", PHONE = "+15550100", EPP_ID = "EPP-1", OTC = "4711";
    private final Device device = new Device();
    private int toastsShown;

    @Test
    public void start() throws Exception {
        EppServerStandIn server = device.startEppServer();
        SdkServerStandIn sdkServer = device.prepareBeaconScanning();
        // Matches the EPP id and OTC pair that the second form types in.
        server.addCredentials(EPP_ID, OTC);
        server.setC2dmProjectId("eppclient-sender");
        device.fixLocation(46.77, 23.59);
        try {
            device.runSdkStart();
            show("beacon SDK started");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            show("MainActivity");
            fill(main, R.id.userNameEditText, USER, R.id.phoneNumberEditText, PHONE);
            fill(main, R.id.eppIdEditText, EPP_ID, R.id.otcEditText, OTC);
            runServices();
            // Each getNextStartedActivityForResult takes the next request MainActivity queued, so
            // these steps must follow the order in which the app asks. After the two forms, the
            // next request is the system screen that grantDeviceAdmin answers.
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            show("system screen " + request.getAction());
            device.grantDeviceAdmin(main, request);
            runServices();
            device.answerC2dmRegistration("c2dm-registration-id-1");
            runServices();
            // May be null, in which case no report screen is opened and no reportLocation request
            // is awaited.
            Intent report = shadowOf(device.app).getNextStartedActivity();
            if (report != null) {
                Activity reportActivity = device.open(report);
                show(reportActivity.getClass().getSimpleName());
                server.awaitRequest("reportLocation", 5000);
            }
            show("MainActivity finished: " + main.isFinishing());
        } finally {
            server.stop();
            sdkServer.stop();
        }
    }

    private void fill(MainActivity main, int firstField, String first, int secondField, String second) throws Exception {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity screen = device.open(request);
        show(screen.getClass().getSimpleName());
        ((EditText) screen.findViewById(firstField)).setText(first);
        ((EditText) screen.findViewById(secondField)).setText(second);
        screen.findViewById(R.id.okButton).performClick();
        device.returnResult(main, request, screen);
        // Prints no screen, only the toasts that the form's result raised.
        show(null);
    }

    private void runServices() throws Exception {
        // Keeps running queued services until runNextService answers null; an implicit intent has
        // no component, so its action names it.
        for (Intent intent; (intent = device.runNextService()) != null; ) {
            show("service " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction()));
        }
    }

    private void show(String screen) {
        if (screen != null) {
            System.out.println("app: " + screen);
        }
        List<String> toasts = device.toasts();
        // toastsShown keeps its place across calls, so each toast prints once: with 3 toasts and 1
        // already printed, indexes 1 and 2 print.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + toasts.get(toastsShown));
        }
    }
}
