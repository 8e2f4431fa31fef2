package estvbc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the live broadcast back end and the ATTA report collector, on 127.0.0.1. It answers
 * from what it receives and what it was given:
 * - POST /v1/core/auth checks X-ESTV-Token (SHA-256 of path, "?query", body and the secret key of
 *   the query's sdk_appid), then issues an auth token, a broadcast open id made from the openid,
 *   the config_key entries the body asks for that it holds, and itself as the api host;
 * - POST /v1/tvservice/get_tab_list checks the signature and the issued X-ESTV-AuthToken, and
 *   returns the tabs it holds;
 * - GET /kv takes an ATTA report; GET /files/NAME serves a published file.
 * A failed check answers result 1001 (signature) or 1002 (auth token). Every request is recorded.
 */
public class EstvBackend {
    public static final int RESULT_BAD_SIGNATURE = 1001;
    public static final int RESULT_BAD_AUTH_TOKEN = 1002;

    /**
     * One request as received; host is the name the client asked for (see LoopbackHttps).
     */
    public static class Request {
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String host, String path, Map<String, String> query, String body) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return host + " " + path + " " + query + (body.isEmpty() ? "" : " " + body);
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * config_key entries, e.g. kaibo_switch "1".
     */
    public final Map<String, String> config = new ConcurrentHashMap<>();
    public volatile JSONArray tabs = new JSONArray();

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> authTokens = ConcurrentHashMap.newKeySet();

    public EstvBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        config.put("kaibo_switch", "1");
        LoopbackHttps.route(url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Registers an app and the secret key its requests are signed with.
     */
    public void addApp(String sdkAppId, String secretKey) {
        secrets.put(sdkAppId, secretKey);
    }

    /**
     * Publishes a file as the update config_key (ver, url, SHA-256).
     */
    public void publish(String configKey, String name, byte[] content, long version) throws Exception {
        files.put(name, content);
        config.put(configKey, new JSONObject().put("ver", version).put("url", url() + "/files/" + name)
                .put("hash", sha256(content)).toString());
    }

    /**
     * The requests received for a path, in order.
     */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
        Map<String, String> query = parse(rawQuery);
        received.add(new Request(host != null ? host : exchange.getRequestHeaders().getFirst("Host"), path, query, body));
        try {
            if (path.equals("/v1/core/auth")) {
                reply(exchange, 200, auth(exchange, path, rawQuery, query, body));
            } else if (path.equals("/v1/tvservice/get_tab_list")) {
                reply(exchange, 200, tabList(exchange, path, rawQuery, query, body));
            } else if (path.equals("/kv")) {
                reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                reply(exchange, 200, files.get(path.substring(7)));
            } else {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] auth(HttpExchange exchange, String path, String rawQuery, Map<String, String> query, String body) throws Exception {
        if (!signed(exchange, path, rawQuery, query, body)) {
            return result(RESULT_BAD_SIGNATURE, null);
        }
        String token = UUID.randomUUID().toString();
        authTokens.add(token);
        JSONObject configKey = new JSONObject();
        JSONArray asked = new JSONObject(body).optJSONArray("config_key");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String value = config.get(asked.getString(i));
            if (value != null) {
                configKey.put(asked.getString(i), value);
            }
        }
        return result(0, new JSONObject().put("auth_token", token).put("kaibo_openid", "kb_" + query.get("openid"))
                .put("config_key", configKey).put("api_ap_list", new JSONArray().put(url())));
    }

    private byte[] tabList(HttpExchange exchange, String path, String rawQuery, Map<String, String> query, String body) throws Exception {
        if (!signed(exchange, path, rawQuery, query, body)) {
            return result(RESULT_BAD_SIGNATURE, null);
        }
        if (!authTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-ESTV-AuthToken")))) {
            return result(RESULT_BAD_AUTH_TOKEN, null);
        }
        return result(0, new JSONObject().put("product_tab_list", tabs));
    }

    private boolean signed(HttpExchange exchange, String path, String rawQuery, Map<String, String> query, String body) throws Exception {
        String secret = secrets.get(query.get("sdk_appid"));
        String token = exchange.getRequestHeaders().getFirst("X-ESTV-Token");
        return secret != null && token != null
                && token.equals(sha256((path + "?" + rawQuery + body + secret).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] result(int result, JSONObject data) throws Exception {
        JSONObject json = new JSONObject().put("result", result);
        if (data != null) {
            json.put("data", data);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
