// Stand-in for the DH game server (stubs/, see README): orders, purchase verification and guest
// accounts, over HTTP on loopback.
package com.dh.stub;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The DH server's part that the SDK calls, answering {"result":0,"data":{...}} or a non-zero
 * result with "msg":
 * - POST /order: an order for a pay info (proId, proName, price in cents, currency, userId, memo,
 *   channel); its dhorder is userId_price_channel_n.
 * - POST /verify: a DHTransData whose sdkmemo carries the purchase data and the store's
 *   signature. A bad signature gives result 2001; else the order issued for the purchase, or for
 *   a purchase without one what the purchase data says, with sandbox 1 for a test purchase.
 * - GET /guest?device=ID: the device's guest account, or result 5 with the channel accounts it
 *   is linked to (bindChannel).
 * Start: main(PORT [DEVICE=CHANNEL:ACCOUNT:ACCOUNTID ...]), the links given as arguments.
 */
public class StubDHServer {
    private static HttpServer sServer;

    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> guests = new ConcurrentHashMap<>();
    private final Map<String, JsonArray> links = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    /** Starts the server once per process on 127.0.0.1; a second call does nothing. */
    public static synchronized void main(String[] args) throws IOException {
        if (sServer != null) {
            return;
        }
        final StubDHServer stub = new StubDHServer();
        for (int i = 1; i < args.length; i++) {
            String[] link = args[i].split("[=:]");
            JsonObject linked = new JsonObject();
            linked.addProperty("channel", link[1]);
            linked.addProperty("account", link[2]);
            linked.addProperty("accountid", link[3]);
            stub.links.computeIfAbsent(link[0], k -> new JsonArray()).add(linked);
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject answer;
                try {
                    answer = stub.answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(),
                            new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    answer = failure(400, "bad request: " + e);
                }
                byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        sServer.start();
        System.out.println("DH server stand-in on http://127.0.0.1:" + args[0]);
    }

    JsonObject answer(String path, String query, String body) {
        switch (path) {
            case "/order":
                return order(JsonParser.parseString(body).getAsJsonObject());
            case "/verify":
                return verify(JsonParser.parseString(body).getAsJsonObject());
            case "/guest":
                return guest(query == null ? "" : URLDecoder.decode(query.replaceFirst("^device=", ""), StandardCharsets.UTF_8));
            default:
                return failure(404, "no such call: " + path);
        }
    }

    private JsonObject order(JsonObject payInfo) {
        String userId = text(payInfo, "userId");
        String proId = text(payInfo, "proId");
        int price = payInfo.has("price") ? payInfo.get("price").getAsInt() : 0;
        if (userId.isEmpty() || proId.isEmpty() || price <= 0) {
            return failure(1001, "userId, proId and a price are needed");
        }
        JsonObject order = new JsonObject();
        order.addProperty("dhorder", userId + "_" + price + "_" + text(payInfo, "channel") + "_" + sequence.incrementAndGet());
        order.addProperty("proid", proId);
        order.addProperty("proname", text(payInfo, "proName"));
        order.addProperty("price", Integer.toString(price));
        order.addProperty("currency", text(payInfo, "currency"));
        order.addProperty("userid", userId);
        order.addProperty("channel", text(payInfo, "channel"));
        order.addProperty("isSDKOrder", true);
        orders.put(order.get("dhorder").getAsString(), order);
        return success(order);
    }

    private JsonObject verify(JsonObject transData) {
        JsonObject memo = JsonParser.parseString(URLDecoder.decode(text(transData, "sdkmemo"), StandardCharsets.UTF_8)).getAsJsonObject();
        String purchaseData = text(memo, "signtureData");
        if (!Purchase.sign(purchaseData).equals(text(memo, "signture"))) {
            return failure(2001, "bad signature");
        }
        JsonObject purchase = JsonParser.parseString(purchaseData).getAsJsonObject();
        JsonObject order = orders.get(text(purchase, "obfuscatedProfileId"));
        JsonObject result = new JsonObject();
        if (order != null) {
            result.addProperty("orderId", text(order, "dhorder"));
            result.addProperty("proId", text(order, "proid"));
            result.addProperty("proName", text(order, "proname"));
            result.addProperty("price", order.get("price").getAsInt());
            result.addProperty("currency", text(order, "currency"));
        } else {
            result.addProperty("orderId", text(transData, "dhorder"));
            result.addProperty("proId", text(purchase, "productId"));
        }
        result.addProperty("result", 1);
        result.addProperty("sandbox", purchase.has("testPurchase") && purchase.get("testPurchase").getAsBoolean() ? 1 : 0);
        return success(result);
    }

    private JsonObject guest(String device) {
        JsonArray linked = links.get(device);
        if (linked != null) {
            JsonObject answer = failure(5, "the guest account is linked to other channels");
            answer.add("bindChannel", linked);
            return answer;
        }
        return success(guests.computeIfAbsent(device, d -> {
            JsonObject account = new JsonObject();
            int id = 100000 + sequence.incrementAndGet();
            account.addProperty("account", "guest_" + id);
            account.addProperty("accountid", Integer.toString(id));
            account.addProperty("channelType", "guest");
            return account;
        }));
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 0);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject failure(int result, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("msg", msg);
        return answer;
    }
}
