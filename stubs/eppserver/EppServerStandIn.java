/*
 * Stand-in for the EPP server, the management server that commands enrolled devices. It is not
 * rebuilt: this plain HTTP server on loopback takes the JSON POSTs that EppHttpClient sends to
 * R.string.eppServerAddress, keeps and prints each one, and answers
 * {"statusCode":1,"statusMessage":"OK"} with the results the app reads. ConfirmOTC succeeds only
 * for the EPP id and one-time code it was given; getKnoxLicense is always refused (a licence is
 * not the stand-in's to give); a function named in refuse() is answered with statusCode 0.
 */
package eppserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EppServerStandIn {
    private final HttpServer server;
    private final List<JsonObject> requests = new ArrayList<JsonObject>();
    private final Map<String, String> otcByEppId = new HashMap<String, String>();
    private final Set<String> refused = new HashSet<String>();
    private String c2dmProjectId = "";

    /**
     * Listens at the host, port and path of the given address (the app's eppServerAddress).
     */
    public EppServerStandIn(String address) throws IOException {
        URI uri = URI.create(address.trim());
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The enrollment the server expects: this EPP id with this one-time code. */
    public synchronized void addCredentials(String eppId, String otc) {
        otcByEppId.put(eppId, otc);
    }

    /** The sender id handed out by getC2dmProjectId. */
    public synchronized void setC2dmProjectId(String c2dmProjectId) {
        this.c2dmProjectId = c2dmProjectId;
    }

    public synchronized void refuse(String function) {
        refused.add(function);
    }

    public synchronized List<JsonObject> requests() {
        return new ArrayList<JsonObject>(requests);
    }

    /** The first request for the function, waiting up to timeoutMs for it; null if none came. */
    public synchronized JsonObject awaitRequest(String function, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (JsonObject request : requests) {
                if (function.equals(request.get("function").getAsString())) {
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
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("EPP server got: " + body);
        JsonObject reply = answer(JsonParser.parseString(body).getAsJsonObject());
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(JsonObject request) {
        requests.add(request);
        notifyAll();
        String function = request.get("function").getAsString();
        JsonObject reply = new JsonObject();
        JsonObject results = new JsonObject();
        String refusal = null;
        if (refused.contains(function)) {
            refusal = "refused";
        } else if (function.equals("getKnoxLicense")) {
            refusal = "no Knox license to give";
        } else if (function.equals("ConfirmOTC")) {
            JsonObject parameters = request.getAsJsonObject("parameters");
            String otc = otcByEppId.get(parameters.get("serverId").getAsString());
            if (otc == null || !otc.equals(parameters.get("OTC").getAsString())) {
                refusal = "invalid EPP id or one-time code";
            }
        } else if (function.equals("getC2dmProjectId")) {
            results.addProperty("c2dmProjectId", c2dmProjectId);
        }
        reply.addProperty("statusCode", refusal == null ? 1 : 0);
        reply.addProperty("statusMessage", refusal == null ? "OK" : refusal);
        if (refusal == null && results.size() > 0) {
            reply.add("results", results);
        }
        return reply;
    }
}
