/*
 * Checks CouponDetailsActivity, opened through WelbeZoApplication.startCouponDetailActivity, and
 * the coupon metrics the SDK sends to its server. Before each test, the SDK is started with an
 * account, and a loopback HTTP server serves the same PNG for every path while recording each path
 * in imageRequests. Each test builds a Coupon, starts the screen from a plain host activity, and
 * opens the started intent through Device. An image coupon shows its picture in a NetworkImageView
 * and switches to a WebView of the coupon link when tapped. A web coupon shows the link at once.
 */
package com.welbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.welbezo.rest.model.Coupon;

import host.Device;
import sdkserver.SdkServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The SDK's coupon screen, opened by the app with a coupon it was given, and the coupon events the
 * app reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponDetailsActivityTest {
    /** A 2 x 2 PNG, served on loopback as the coupon's picture. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==");
    private final Device device = new Device();
    private final List<String> imageRequests = new ArrayList<>();
    private SdkServerStandIn sdkServer;
    private HttpServer images;
    private Activity app;

    @Before
    public void sdkStartedAndPicturesServed() throws Exception {
        sdkServer = device.startSdkWithAccount();
        // Port 0 lets the system pick a free port, and coupon() reads the chosen port back.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            imageRequests.add(exchange.getRequestURI().getPath());
            // Every path gets the same PNG with status 200 and its exact length.
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        images.start();
        // The plain activity serves only as the caller whose next started activity is captured.
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServers() {
        sdkServer.stop();
        // A delay of 0 stops the image server at once.
        images.stop(0);
    }

    /** The coupon as the server's data file has it (the picture on loopback). */
    private Coupon coupon(long id, int type) {
        Coupon coupon = new Coupon();
        coupon.couponId = id;
        // Id 501 gets "Welcome 10%" and any other id gets "Coffee break". The picture path is
        // /img/<id>.png on the loopback port.
        coupon.name = id == 501 ? "Welcome 10%" : "Coffee break";
        coupon.type = type;
        coupon.image = "http://127.0.0.1:" + images.getAddress().getPort() + "/img/" + id + ".png";
        coupon.couponURL = "http://coupons.stand-in.test/c/" + id;
        return coupon;
    }

    private CouponDetailsActivity open(Coupon coupon) throws Exception {
        WelbeZoApplication.startCouponDetailActivity(app, coupon);
        // The intent is captured from the host activity's shadow and then opened by Device.
        return device.open(shadowOf(app).getNextStartedActivity());
    }

    private View shown(Activity activity) {
        // The screen's single content child is the view under test: the image view at first, and a
        // WebView after a tap or for a web coupon.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void imageCouponShowsItsPictureOpensItsLinkAndReportsOpenedAndTapped() throws Exception {
        CouponDetailsActivity activity = open(coupon(501, CouponDetailsActivity.TYPE_IMAGE));
        // One second gives the picture time to download before it is inspected.
        device.waitFor(1000);
        assertEquals("Welcome 10%", activity.getActionBar().getTitle());
        Bitmap picture = ((BitmapDrawable) ((NetworkImageView) shown(activity)).getDrawable()).getBitmap();
        // Exactly one request, for /img/501.png, was made, and it decoded to a 2x2 bitmap.
        assertEquals("[/img/501.png] 2x2", imageRequests + " " + picture.getWidth() + "x" + picture.getHeight());
        WelbeZoManager manager = WelbeZoApplication.getWelbeZoManager(activity);
        // The test reports opened and tapped itself, and the click in between turns the screen
        // into a WebView of the link.
        manager.markAsOpened(501);
        shown(activity).performClick();
        manager.markAsTapped(501);
        assertEquals("http://coupons.stand-in.test/c/501", shadowOf((WebView) shown(activity)).getLastLoadedUrl());
        // Running the services and then waiting sends the queued metrics. Only "metrics" requests
        // are parsed, and each becomes "<couponid> <couponaction>".
        device.runServices();
        device.waitFor(1000);
        List<String> events = new ArrayList<>();
        for (SdkServerStandIn.Request request : sdkServer.requests()) {
            if (request.path().equals("metrics")) {
                JsonObject metric = JsonParser.parseString(request.body()).getAsJsonObject().getAsJsonObject("couponMetrics");
                events.add(metric.get("couponid") + " " + metric.get("couponaction").getAsString());
            }
        }
        // The event list is the failure message, so a miss shows what was actually sent.
        assertTrue(events.toString(), events.contains("501 opened") && events.contains("501 tapped"));
    }

    @Test
    public void webCouponShowsItsPageAndNoCouponClosesTheScreen() throws Exception {
        CouponDetailsActivity activity = open(coupon(503, CouponDetailsActivity.TYPE_WEB));
        assertEquals("http://coupons.stand-in.test/c/503", shadowOf((WebView) shown(activity)).getLastLoadedUrl());
        assertEquals("Coffee break", activity.getActionBar().getTitle());
        // Opening with a null coupon makes the screen finish at once.
        assertTrue(open(null).isFinishing());
    }
}
