/*
 * Stand-in for the beacon SDK's own server (account, contents and coupons, metrics, tokens), which
 * is not served. This small HTTP server on loopback does that server's work from the data file it
 * is given (stubs/sdkserver/sdk-data.json: clients and demo pins, the account's UUIDs, tags and
 * beacons, coupons with their triggers, geofence regions, the push app):
 * - POST /oauth/client and /oauth/demo issue a new bearer token for a known client id and secret or
 *   demo pin, and answer expires_in 0 without a token otherwise;
 * - every /api/v2.1.4/ call needs a bearer token it issued and still valid (HTTP 401 otherwise):
 *   GET account (a full account, or status_code 304 when the Etag header is the current one),
 *   POST beacons/contents (triggers and coupons of the posted beacons), locations/regions/check
 *   (regions within reach of the posted point), locations/regions/enter,
 *   consumer/save-device-token, beacons/location-update, metrics (profile, coupon metric, event
 *   log or visit timings, told apart by the body), realtime and the multipart logs upload.
 * It keeps and prints each request; a path named in refuse() is answered with HTTP 500, and after
 * revokeTokens() every call gets HTTP 401 until a new token is issued.
 */
package sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdkServerStandIn {
    /** The prefix of every API call; request paths are kept without it. */
    public static final String API = "/api/v2.1.4/";
    private static final String[] TRIGGER_TYPES = {"entry", "exit", "far_near", "near_immediate",
            "immediate_near", "near_far", "dwell", "dwell_far", "dwell_near", "dwell_immediate"};
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * One request as it came: method, path (after API for API calls, else without the leading
     * slash, e.g. "metrics", "oauth/demo"), the Authorization, Etag and Content-Type headers, the
     * body, and for a multipart body its parts by name.
     */
    public record Request(String method, String path, Map<String, String> headers, String body,
                          Map<String, String> parts) {
        @Override
        public String toString() {
            String etag = headers.containsKey("Etag") ? "Etag " + headers.get("Etag") + " " : "";
            return method + " " + path + " " + etag + (parts != null ? parts : body);
        }
    }

    private record Reply(int status, JsonElement body) {
    }

    private final HttpServer server;
    private final JsonObject data;
    private final JsonObject account;
    private final String etag;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Set<String> refused = new HashSet<String>();

    /**
     * Listens at the host and port of baseUrl (e.g. "http://127.0.0.1:18766") and serves the data
     * file at dataFile.
     */
    public SdkServerStandIn(String baseUrl, String dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        account = data.getAsJsonObject("account").deepCopy();
        JsonArray beacons = new JsonArray();
        for (JsonElement beacon : data.getAsJsonArray("beacons")) {
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "uuid", "major", "minor"}) {
                item.add(key, beacon.getAsJsonObject().get(key));
            }
            beacons.add(item);
        }
        account.add("beacons", beacons);
        for (Map.Entry<String, JsonElement> list : account.entrySet()) {
            for (JsonElement item : list.getValue().getAsJsonArray()) {
                item.getAsJsonObject().addProperty("state", "created");
            }
        }
        etag = Integer.toHexString(account.toString().hashCode());
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers the path (as Request.path gives it) with HTTP 500 from now on. */
    public synchronized void refuse(String path) {
        refused.add(path);
    }

    /** Forgets every token issued so far: the next API call gets HTTP 401. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public synchronized List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    /** The first request for the path, waiting up to timeoutMs for it; null if none came. */
    public synchronized Request awaitRequest(String path, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Request request : requests) {
                if (path.equals(request.path())) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] raw;
        try (InputStream in = exchange.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        boolean api = path.startsWith(API);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (String name : new String[] {"Authorization", "Etag", "Content-Type"}) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        Request request = new Request(exchange.getRequestMethod(),
                api ? path.substring(API.length()) : path.substring(1), headers,
                new String(raw, StandardCharsets.UTF_8), parts(headers.get("Content-Type"), raw));
        System.out.println("SDK server got: " + request);
        Reply reply;
        try {
            reply = answer(request, api);
        } catch (RuntimeException e) {
            reply = new Reply(400, status(400, "bad request: " + e));
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Reply answer(Request request, boolean api) {
        requests.add(request);
        notifyAll();
        String path = request.path();
        if (refused.contains(path)) {
            return new Reply(500, status(500, "refused"));
        }
        if (!api) {
            return path.equals("oauth/client") || path.equals("oauth/demo")
                    ? new Reply(200, token(path, json(request).getAsJsonObject()))
                    : new Reply(404, status(404, "no such path"));
        }
        String auth = request.headers().get("Authorization");
        Long until = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (until == null || until < System.currentTimeMillis()) {
            return new Reply(401, status(401, "unauthorized"));
        }
        JsonObject reply = switch (request.method() + " " + path) {
            case "GET account" -> account(request.headers().get("Etag"));
            case "POST beacons/contents" -> contents(json(request).getAsJsonObject().getAsJsonArray("beacons"));
            case "POST locations/regions/check" -> regions(json(request).getAsJsonObject());
            case "POST locations/regions/enter" -> enter(json(request).getAsJsonObject());
            case "POST consumer/save-device-token" -> deviceToken(json(request).getAsJsonObject());
            case "POST beacons/location-update" ->
                    result(null, true, json(request).getAsJsonArray().size() + " beacon locations saved");
            case "POST metrics" -> metrics(request.body());
            case "POST realtime" -> {
                JsonObject realtime = json(request).getAsJsonObject();
                boolean whole = realtime.has("id") && realtime.has("timings");
                yield result("timings", whole, whole ? "realtime data saved" : "id or timings missing");
            }
            case "POST logs" -> {
                boolean hasLog = request.parts() != null && request.parts().containsKey("logFile");
                yield result(null, hasLog, hasLog ? "log received" : "logFile missing");
            }
            default -> null;
        };
        return reply == null ? new Reply(404, status(404, "no such call")) : new Reply(200, reply);
    }

    private JsonObject token(String path, JsonObject body) {
        boolean known = false;
        if (path.equals("oauth/client")) {
            for (JsonElement client : data.getAsJsonArray("clients")) {
                JsonObject c = client.getAsJsonObject();
                known |= c.get("client_id").equals(body.get("client_id"))
                        && c.get("client_secret").equals(body.get("client_secret"));
            }
        } else {
            known = body.has("demo_token") && data.getAsJsonArray("demoPins").contains(body.get("demo_token"));
        }
        JsonObject reply = new JsonObject();
        if (known) {
            String token = UUID.randomUUID().toString();
            int expiresIn = data.get("tokenExpiresIn").getAsInt();
            tokens.put(token, System.currentTimeMillis() + expiresIn * 1000L);
            reply.addProperty("access_token", token);
            reply.addProperty("expires_in", expiresIn);
            reply.addProperty("token_type", "bearer");
        } else {
            reply.addProperty("error", "invalid credentials");
            reply.addProperty("expires_in", 0);
        }
        return reply;
    }

    /** The whole account, all "created", unless the client already holds the current etag. */
    private JsonObject account(String clientEtag) {
        JsonObject reply = new JsonObject();
        boolean current = etag.equals(clientEtag);
        reply.addProperty("init", !current);
        reply.addProperty("etag", etag);
        reply.addProperty("status_code", current ? 304 : 200);
        reply.addProperty("status", current ? "not modified" : "success");
        if (!current) {
            reply.add("account", account);
        }
        return reply;
    }

    private JsonObject contents(JsonArray asked) {
        JsonArray beacons = new JsonArray();
        for (JsonElement element : asked) {
            JsonObject beacon = beacon(element.getAsJsonObject());
            if (beacon == null) {
                continue;
            }
            JsonArray triggers = new JsonArray();
            JsonArray content = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("coupons")) {
                JsonObject coupon = c.getAsJsonObject();
                int before = triggers.size();
                for (JsonElement t : coupon.getAsJsonArray("triggers")) {
                    JsonObject trigger = t.getAsJsonObject();
                    int tagId = trigger.has("tagId") ? trigger.get("tagId").getAsInt() : 0;
                    if (trigger.has("beacon") ? trigger.get("beacon").equals(beacon.get("id"))
                            : tagId == 0 || beacon.getAsJsonArray("tags").contains(trigger.get("tagId"))) {
                        triggers.add(trigger(trigger, coupon, tagId));
                    }
                }
                if (triggers.size() > before) {
                    JsonObject sent = coupon.deepCopy();
                    sent.remove("triggers");
                    content.add(sent);
                }
            }
            JsonObject sentBeacon = beacon.deepCopy();
            JsonArray tagsObj = new JsonArray();
            for (JsonElement tagId : beacon.getAsJsonArray("tags")) {
                tagsObj.add(tag(tagId.getAsInt()));
            }
            sentBeacon.remove("tags");
            sentBeacon.add("tagsObj", tagsObj);
            JsonObject entry = new JsonObject();
            entry.add("beacon", sentBeacon);
            entry.add("triggers", triggers);
            entry.add("content", content);
            beacons.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("beacons", beacons);
        return reply;
    }

    private JsonObject trigger(JsonObject trigger, JsonObject coupon, int tagId) {
        JsonObject sent = trigger.deepCopy();
        int type = trigger.get("triggerType").getAsInt();
        sent.add("couponId", coupon.get("id"));
        sent.addProperty("triggerTypeText", TRIGGER_TYPES[type]);
        sent.addProperty("triggerEntity", trigger.has("beacon") ? 1 : 0);
        sent.addProperty("triggerEntityText", trigger.has("beacon") ? "beacon" : "tag");
        sent.addProperty("tagId", tagId);
        JsonObject tag = tag(tagId);
        if (tag != null) {
            sent.add("tag", tag.get("name"));
        }
        if (trigger.has("beacon")) {
            for (JsonElement b : account.getAsJsonArray("beacons")) {
                if (b.getAsJsonObject().get("id").equals(trigger.get("beacon"))) {
                    JsonObject beacon = b.getAsJsonObject().deepCopy();
                    beacon.remove("state");
                    sent.add("beacon", beacon);
                }
            }
        }
        return sent;
    }

    /** The data file's beacon with the given one's uuid (any case), major and minor, or null. */
    private JsonObject beacon(JsonObject asked) {
        for (JsonElement b : data.getAsJsonArray("beacons")) {
            JsonObject beacon = b.getAsJsonObject();
            if (asked.has("uuid") && beacon.get("uuid").getAsString().equalsIgnoreCase(asked.get("uuid").getAsString())
                    && beacon.get("major").equals(asked.get("major")) && beacon.get("minor").equals(asked.get("minor"))) {
                return beacon;
            }
        }
        return null;
    }

    private JsonObject tag(int id) {
        for (JsonElement tag : account.getAsJsonArray("tags")) {
            if (tag.getAsJsonObject().get("id").getAsInt() == id) {
                return tag.getAsJsonObject();
            }
        }
        return null;
    }

    /** The regions whose edge lies within regionReachMeters of the posted point. */
    private JsonObject regions(JsonObject point) {
        double lat = point.get("lat").getAsDouble();
        double lng = point.get("lng").getAsDouble();
        double reach = data.get("regionReachMeters").getAsDouble();
        JsonArray regions = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("regions")) {
            JsonObject region = r.getAsJsonObject();
            double dLat = Math.toRadians(region.get("lat").getAsDouble() - lat);
            double dLng = Math.toRadians(region.get("lng").getAsDouble() - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(region.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
            double meters = 2 * 6371000 * Math.asin(Math.sqrt(a));
            if (meters - region.get("radius").getAsDouble() <= reach) {
                regions.add(region);
            }
        }
        JsonObject reply = status(200, regions.size() + " regions within reach");
        reply.add("regions", regions);
        return reply;
    }

    private JsonObject enter(JsonObject info) {
        String id = info.get("id").getAsString();
        for (JsonElement region : data.getAsJsonArray("regions")) {
            if (region.getAsJsonObject().get("id").getAsString().equals(id)) {
                JsonObject device = info.getAsJsonObject("device_info");
                JsonObject reply = status(200, "region " + id + " entered");
                reply.add("region", region);
                reply.addProperty("bluetooth", device != null && device.has("bluetooth") && device.get("bluetooth").getAsBoolean());
                JsonArray keys = new JsonArray();
                if (device != null) {
                    device.keySet().forEach(keys::add);
                }
                reply.add("device_info_keys", keys);
                return reply;
            }
        }
        return status(404, "unknown region " + id);
    }

    private JsonObject deviceToken(JsonObject body) {
        if (!body.has("device_token") || body.get("device_token").isJsonNull()) {
            return status(400, "device_token missing");
        }
        JsonObject reply = status(200, "device token saved");
        reply.add("device_token", body.get("device_token"));
        if (data.has("bluemix_app")) {
            reply.add("bluemix_app", data.get("bluemix_app"));
        }
        return reply;
    }

    /** One path for four kinds, told apart by the body: coupon metric, event log, visit, else profile. */
    private JsonObject metrics(String body) {
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            json = null;
        }
        JsonObject object = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        if (object.has("couponMetrics")) {
            JsonElement id = object.getAsJsonObject("couponMetrics").get("couponid");
            boolean known = coupon(id);
            return result("couponMetrics", known, known ? "coupon metric saved" : "unknown coupon " + id);
        }
        if (object.has("eventLog")) {
            JsonArray events = object.getAsJsonArray("eventLog");
            for (JsonElement event : events) {
                if (!coupon(event.getAsJsonObject().get("contentid"))) {
                    return result("eventLog", false, "unknown coupon in " + event);
                }
            }
            return result("eventLog", true, events.size() + " events saved");
        }
        if (object.has("timings")) {
            boolean whole = object.get("timings").isJsonArray() && object.has("id");
            return result("timings", whole, whole ? "visit saved" : "id or timings missing");
        }
        boolean filled = !body.trim().isEmpty();
        return result("userMetrics", filled, filled ? "profile saved" : "empty profile");
    }

    private boolean coupon(JsonElement id) {
        for (JsonElement coupon : data.getAsJsonArray("coupons")) {
            if (id != null && !id.isJsonNull() && coupon.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) {
                return true;
            }
        }
        return false;
    }

    private static JsonElement json(Request request) {
        return JsonParser.parseString(request.body());
    }

    /** {result, msg}, under key when one is given. */
    private static JsonObject result(String key, boolean result, String msg) {
        JsonObject content = new JsonObject();
        content.addProperty("result", result);
        content.addProperty("msg", msg);
        if (key == null) {
            return content;
        }
        JsonObject reply = new JsonObject();
        reply.add(key, content);
        return reply;
    }

    /** {status, status_code, message}: "success" for code 200, else "error". */
    private static JsonObject status(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", code == 200 ? "success" : "error");
        reply.addProperty("status_code", code);
        reply.addProperty("message", message);
        return reply;
    }

    /** The parts of a multipart/form-data body by name, or null for any other body. */
    private static Map<String, String> parts(String contentType, byte[] raw) {
        int at = contentType == null || !contentType.startsWith("multipart/") ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "");
        Map<String, String> parts = new LinkedHashMap<String, String>();
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }
}
