/*
 * A small working replacement for the remote-config server, which can't be had here. It serves
 * the parameters it was started with, checks the request's sign, and answers "same" when the
 * request's cache_code is the hash of what it serves. Requests are read as util.SignUtil makes
 * them; answers are encrypted as onlineconfig's fetch decrypts them.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;

import codec.StringCodec;
import util.AesUtil;
import util.SignUtil;

public class RemoteConfigServer extends StubHttp {
    private final Map<String, String> params;
    private volatile JsonObject lastRequest;

    public RemoteConfigServer(Map<String, String> params) throws IOException {
        this.params = params;
        route("/DbtRemoteConfig/getParameter/obtain", exchange -> {
            readBody(exchange);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            String json = AesUtil.decrypt(query.get("ENCODE_DATA"), REQUEST_KEY, IV);
            if (json == null || !StringCodec.decode(SignUtil.sign(json)).equals(query.get("sign"))) {
                answer(exchange, result("1001", "bad sign"), REQUEST_KEY);
                return;
            }
            JsonObject request = JsonParser.parseString(json).getAsJsonObject();
            lastRequest = request;
            String hash = getHash();
            JsonObject values = new JsonObject();
            if (request.has("cache_code") && hash.equals(request.get("cache_code").getAsString())) {
                values.addProperty("resultCache", "same");
            } else {
                params.forEach(values::addProperty);
            }
            JsonObject reply = result("0000", "ok");
            reply.addProperty("unixTimeStamp", System.currentTimeMillis());
            reply.addProperty("zoneTime", TimeZone.getDefault().getID());
            reply.addProperty("resultHashCode", hash);
            reply.add("paramValueMap", values);
            answer(exchange, reply, REQUEST_KEY);
        });
        start();
    }

    /** A hash of the parameters served. */
    public String getHash() {
        return Integer.toHexString(params.hashCode());
    }

    /** The decrypted JSON of the last request that passed the sign check, or null. */
    public JsonObject getLastRequest() {
        return lastRequest;
    }
}
