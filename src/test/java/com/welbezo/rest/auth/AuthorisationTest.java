/*
 * Drives WelbeZoManager sign-in against a local test server and inspects the requests that server
 * records. A Device helper starts the app under Robolectric and runs its services. The tests cover
 * PIN sign-in and log-out, renewing a client-secret token after the server revokes it, and a
 * refused token request that is reported to the app and then retried. Each test queues calls, runs
 * services, and then waits on the recorded request list through await.
 */
package com.welbezo.rest.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.util.AuthenticationMode;
import com.welbezo.service.SyviBex;

import host.Device;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * How the SDK signs in to its server: with the manifest's client id and secret or with a pin, a new
 * token when the server no longer takes the old one, and the caller told when it gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorisationTest {
    private final Device device = new Device();
    /**
     * Obtained once per test instance from the application, before startServer runs.
     */
    private final WelbeZoManager sdk = WelbeZoApplication.getWelbeZoManager(device.app);
    private SdkServerStandIn sdkServer;

    @Before
    public void startServer() throws Exception {
        // Each test starts with a fresh server from the Device helper, and stopServer shuts it
        // down after the test.
        sdkServer = device.prepareBeaconScanning();
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    /** The requests for the path once there are count of them (waiting up to 5 s). */
    private List<SdkServerStandIn.Request> await(String path, int count) throws InterruptedException {
        // Polls every 250 ms until at least count requests to the path are recorded or 5 s pass.
        // It returns whatever it has even if that is fewer than count. A count of 0 returns at
        // once.
        for (int waited = 0; waited < 5000 && sdkServer.requests().stream().filter(r -> r.path().equals(path)).count() < count; waited += 250) {
            device.waitFor(250);
        }
        return sdkServer.requests().stream().filter(r -> r.path().equals(path)).collect(Collectors.toList());
    }

    private static JsonObject json(SdkServerStandIn.Request request) {
        // Parses a recorded request body as a JSON object; used on the oauth bodies.
        return JsonParser.parseString(request.body()).getAsJsonObject();
    }

    @Test
    public void pinSignsInAndAfterLogOutTheCallerIsToldItIsUnauthorized() throws Exception {
        List<Intent> content = device.receive(device.app.getPackageName() + ".content");
        sdk.initSDK(AuthenticationMode.PIN_BASED);
        // The PIN set here is sent as demo_token when the SDK signs in through oauth/demo.
        sdk.setAuthExtraData("2468");
        sdk.sendGenericUserProfile("first");
        device.runServices();
        // The profile string is posted as the raw metrics body.
        assertEquals("first", await("metrics", 1).get(0).body());
        assertEquals("2468", json(await("oauth/demo", 1).get(0)).get("demo_token").getAsString());

        sdk.logOut();
        sdk.sendGenericUserProfile("second");
        device.runServices();
        // After logOut the PIN is gone, so the second sign-in sends "no pin" instead of "2468".
        assertEquals("no pin", json(await("oauth/demo", 2).get(1)).get("demo_token").getAsString());
        device.waitFor(500);
        // The second profile is never posted, so there is still only one metrics request.
        assertEquals(1, await("metrics", 1).size());
        // The last broadcast on the ".content" action tells the app the request was unauthorized.
        Intent last = content.get(content.size() - 1);
        assertEquals("web_requests_type", last.getStringExtra("tags_type"));
        assertEquals("request_unauthorized", last.getStringExtra("extra_info"));
    }

    @Test
    public void clientSecretTokenIsRenewedWhenTheServerNoLongerTakesIt() throws Exception {
        device.runSdkStart();
        sdk.sendGenericUserProfile("first");
        device.runServices();
        String oldToken = await("metrics", 1).get(0).headers().get("Authorization");
        // From here the server refuses the token that was issued before.
        sdkServer.revokeTokens();
        sdk.sendGenericUserProfile("second");
        device.runServices();
        // Volley tries the old token twice (its own retry), then the SDK asks for a new one.
        List<SdkServerStandIn.Request> metrics = await("metrics", 4);
        // Trace of the four metrics requests: index 0 is "first", indexes 1 and 2 carry "second"
        // with the revoked token, and index 3 carries "second" with the new token.
        assertEquals(oldToken, metrics.get(2).headers().get("Authorization"));
        assertEquals("second", metrics.get(3).body());
        assertNotEquals(oldToken, metrics.get(3).headers().get("Authorization"));
        // The third client-credential request is the renewal, and it carries the manifest's id and
        // secret.
        JsonObject renewal = json(await("oauth/client", 3).get(2));
        assertEquals("eppclient-sdk", renewal.get("client_id").getAsString());
        assertEquals("eppclient-sdk-secret", renewal.get("client_secret").getAsString());
    }

    @Test
    public void failedTokenRequestTellsTheCallerAndLeavesTheNextSignInFree() throws Exception {
        List<Intent> content = device.receive(device.app.getPackageName() + ".content");
        // Every oauth/client request fails, so the first profile send cannot get a token.
        sdkServer.refuse("oauth/client");
        device.runSdkStart();
        sdk.sendGenericUserProfile("first");
        device.runServices();
        device.waitFor(1000);
        assertEquals("request_unauthorized", content.get(content.size() - 1).getStringExtra("extra_info"));
        // The account fetch signs in again when the network comes back.
        ((SyviBex) device.running(SyviBex.class).get()).onNetworkConnected();
        device.waitFor(1000);
        // Count 0 makes await return at once. Two sign-in requests without a "function" field have
        // been made: the refused one and the retry after the network callback.
        assertEquals(2, await("oauth/client", 0).stream().filter(r -> !r.body().contains("\"function\"")).count());
    }
}
