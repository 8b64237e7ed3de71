/*
 * Stand-in for the SDK's server, which can't be had here: one small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver), started by the start example and the tests on the port of
 * the manifest's com.torrora.android.sdk.SERVER_URL. POST form fields in, JSON out:
 * {"result":true|false,"data":{...}}. It keeps its players, tokens and orders in memory.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {
    /** Every request's form fields, with its path under "path". */
    public static final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** The orders made: order number to goods id. */
    public static final Map<String, String> orders = new ConcurrentHashMap<>();
    private static final Map<String, String> uidsByDevice = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger serial = new AtomicInteger(100000);
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", SdkServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        JSONObject data = new JSONObject();
        boolean result;
        try {
            result = answer(path, form, data);
        } catch (JSONException e) {
            result = false;
            data = new JSONObject(Map.of("message", "bad request: " + e.getMessage()));
        }
        form.put("path", path);
        received.add(form);
        byte[] reply = new JSONObject(Map.of("result", result, "data", data)).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static boolean answer(String path, Map<String, String> form, JSONObject data) throws JSONException {
        String token = form.getOrDefault("token", "");
        switch (path) {
            case "/init":
                if (form.getOrDefault("productCode", "").isEmpty()) {
                    data.put("message", "no product code");
                    return false;
                }
                data.put("payConfig", new JSONObject().put("singlePlayerGame", false));
                return true;
            case "/login":
                String deviceId = form.getOrDefault("deviceId", "");
                if (deviceId.isEmpty()) {
                    data.put("message", "no device id");
                    return false;
                }
                String uid = uidsByDevice.computeIfAbsent(deviceId, id -> String.valueOf(serial.incrementAndGet()));
                String newToken = UUID.randomUUID().toString();
                tokens.add(newToken);
                data.put("uid", uid).put("displayUid", "G" + uid).put("token", newToken).put("openType", "guest").put("isGuest", true);
                return true;
            case "/role":
            case "/order":
                if (!tokens.contains(token)) {
                    data.put("message", "unknown token");
                    return false;
                }
                if (path.equals("/order")) {
                    String orderNo = "Q" + serial.incrementAndGet();
                    orders.put(orderNo, form.getOrDefault("goodsId", ""));
                    data.put("orderNo", orderNo);
                }
                return true;
            case "/verify":
                JSONObject purchase = new JSONObject(form.getOrDefault("purchaseJson", "{}"));
                String productId = purchase.optString("productId");
                String orderNum = form.getOrDefault("orderNum", "");
                if (purchase.optString("purchaseToken").isEmpty()) {
                    data.put("message", "no purchase token");
                } else if ("SUBSCRIPTIONS-V3".equals(form.get("signature")) || productId.equals(orders.get(orderNum))) {
                    data.put("message", "AsyRequestSuccess");
                    return true;
                } else {
                    data.put("message", "order " + orderNum + " is not an order of " + productId);
                }
                return false;
            default:
                data.put("message", "no such path");
                return false;
        }
    }
}
