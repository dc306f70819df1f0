/*
 * Stand-in for the pay server, a billing service that can't be had here. It records the orders it
 * is asked to verify and answers each unpaid, unless a test's own call to setPaid says otherwise.
 * Requests are read as the ComAppEnv stand-in encrypts them; answers are encrypted as
 * app.pay2.PayNet decrypts them.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import util.AesUtil;

public class PayServer extends StubHttp {
    private static final String ANSWER_KEY = "YOUR_AES_KEY_16B";

    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> appIds = new ConcurrentHashMap<>();
    private final Map<String, Integer> shipStatus = new ConcurrentHashMap<>();
    private volatile boolean paid;

    public PayServer() throws IOException {
        route("/PayServer/api/v3/order/purchaseOrder", exchange -> {
            JsonObject order = readOrder(exchange);
            if (order == null) {
                return;
            }
            String orderNo = order.get("orderNo").getAsString();
            orders.put(orderNo, order);
            appIds.put(orderNo, String.valueOf(exchange.getRequestHeaders().getFirst("x-appId")));
            answer(exchange, paid ? result("0", "paid") : result("2001", "order not paid"), ANSWER_KEY);
        });
        route("/PayServer/api/v3/order/updateShipStatus", exchange -> {
            JsonObject status = readOrder(exchange);
            if (status == null) {
                return;
            }
            String orderNo = status.get("orderNo").getAsString();
            if (!orders.containsKey(orderNo)) {
                answer(exchange, result("2002", "unknown order"), ANSWER_KEY);
                return;
            }
            shipStatus.put(orderNo, status.get("shipStatus").getAsInt());
            answer(exchange, result("0", "ok"), ANSWER_KEY);
        });
        start();
    }

    /** Reads the ENCODE_DATA form field; answers a failure and returns null when it doesn't decrypt. */
    private static JsonObject readOrder(HttpExchange exchange) throws IOException {
        String json = AesUtil.decrypt(parseForm(readBody(exchange)).get("ENCODE_DATA"), REQUEST_KEY, IV);
        if (json == null) {
            answer(exchange, result("2000", "bad request"), ANSWER_KEY);
            return null;
        }
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** Only a test's own call may mark purchases paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The fields of the last purchase request for this order, or null. */
    public JsonObject getOrder(String orderNo) {
        return orders.get(orderNo);
    }

    public String getAppId(String orderNo) {
        return appIds.get(orderNo);
    }

    public Integer getShipStatus(String orderNo) {
        return shipStatus.get(orderNo);
    }
}
