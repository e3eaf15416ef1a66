/*
 * Checks the WelbeZoManager calls that only post data to the server: the device token, the user
 * profile and a log upload. A Device helper starts the SDK with its account loaded before each
 * test and returns a local test server that records requests. Two tests swap in a server whose
 * tokens are issued already expired, which shows how many times each request is retried. The
 * results are read from recorded requests, ".content" broadcasts and the toasts shown.
 */
package com.welbezo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.model.web.BluemixApp;

import host.Device;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The SDK's calls that only report to its server: the device token (and the push app the server
 * names), the user profile and the log file.
 */
@RunWith(RobolectricTestRunner.class)
public class PushProfileAndLogsTest {
    private final Device device = new Device();
    private SdkServerStandIn sdkServer;
    private WelbeZoManager sdk;

    @Before
    public void startTheSdk() throws Exception {
        // Each test starts with an SDK that has already signed in and loaded its account.
        sdkServer = device.startSdkWithAccount();
        sdk = WelbeZoApplication.getWelbeZoManager(device.app);
    }

    @After
    public void stopServer() {
        sdkServer.stop();
    }

    @Test
    public void deviceTokenProfileAndLogsReachTheServer() throws Exception {
        // Subscribe before the calls, so the push broadcast is captured.
        List<Intent> content = device.receive(device.app.getPackageName() + ".content");
        sdk.sendDeviceToken("gcm-token-1", "ibm-device-1");
        sdk.sendGenericUserProfile("{\"age\":30,\"gender\":\"f\"}");
        sdk.sendLogs("tester");
        device.runServices();

        SdkServerStandIn.Request token = device.awaitSdkRequest(sdkServer, "consumer/save-device-token", 5000);
        JsonObject body = JsonParser.parseString(token.body()).getAsJsonObject();
        assertEquals("gcm-token-1", body.get("device_token").getAsString());
        assertEquals("ibm-device-1", body.get("ibm_device_id").getAsString());
        // The token request carries a bearer token from the earlier sign-in.
        assertTrue(token.headers().get("Authorization").startsWith("Bearer "));
        assertEquals("{\"age\":30,\"gender\":\"f\"}", device.awaitSdkRequest(sdkServer, "metrics", 5000).body());
        SdkServerStandIn.Request logs = device.awaitSdkRequest(sdkServer, "logs", 5000);
        // The logs request is multipart; the reporter name and the log file are separate parts.
        assertEquals("tester", logs.parts().get("reporter"));
        // The log file already holds the SDK's own log line for this command.
        assertTrue(logs.parts().get("logFile").contains("Service command -> Send logs"));

        device.waitFor(1000);
        // The push broadcast carries the push app the server names.
        Intent push = content.stream().filter(i -> "push_type".equals(i.getStringExtra("tags_type"))).findFirst().get();
        assertEquals("eppclient-push", push.<BluemixApp>getParcelableExtra("extra_bluemix").name);
        assertEquals(List.of("Logs sent successfully!"), device.toasts());
    }

    @Test
    public void profileAndTokenAreSentOnceMoreWhenTheServerRefusesEveryToken() throws Exception {
        // Every token the new server issues has already expired, so each request gets a 401.
        sdkServer = device.replaceSdkServer(sdkServer, data -> data.addProperty("tokenExpiresIn", -1));
        sdk.sendGenericUserProfile("{\"age\":30}");
        sdk.sendDeviceToken("gcm-token-1", "ibm-device-1");
        device.runServices();
        device.waitFor(4000);
        // Volley sends each twice with the old token, then twice with the new one.
        assertEquals(4, device.awaitBodies(sdkServer, "metrics", 4).size());
        assertEquals(4, device.awaitBodies(sdkServer, "consumer/save-device-token", 4).size());
    }

    @Test
    public void refusedLogsUploadSaysSo() throws Exception {
        sdkServer.refuse("logs");
        sdk.sendLogs("tester");
        device.runServices();
        device.awaitSdkRequest(sdkServer, "logs", 5000);
        device.waitFor(1000);
        // A refused upload ends in the failure toast and nothing else.
        assertEquals(List.of("Logs not sent. Please try again later."), device.toasts());
    }

    @Test
    public void logsUploadTheServerKeepsRefusingAsUnauthorizedIsResentOnce() throws Exception {
        // The session has ended: the server issues only tokens already expired, so it answers 401 each time.
        sdkServer = device.replaceSdkServer(sdkServer, data -> data.addProperty("tokenExpiresIn", -1));
        sdk.sendLogs("tester");
        device.runServices();
        device.waitFor(3000);
        // Volley's own retry makes two requests of each attempt.
        assertEquals(4, sdkServer.requests().stream().filter(r -> r.path().equals("logs")).count());
        assertEquals(List.of("Logs not sent. Please try again later."), device.toasts());
    }
}
