/*
 * Requests are logged before any check, and a path registered in pages is served before the
 * signature is checked, so pages need no sig. The sig is the text after the last "&sig=", so a
 * query that begins with "sig=" counts as unsigned. A report body that is not a JSON object, like
 * any other thrown error, gets 500 with no body.
 */
package msdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the popup back end, on 127.0.0.1. Every API request must carry the signature the
 * SDK makes with the game's key, md5(path?query-without-sig + body + key); a request without it
 * gets code -1. GET /popup/get_info answers the popups the host gave it with the server time;
 * POST /popup/check answers whether the conditional popup it names may show (needPopup, extra);
 * POST /popup/report keeps each report. Any other path serves the page the host put there.
 */
public class PopupServer implements AutoCloseable {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    public volatile JSONArray popups = new JSONArray();
    public volatile int needPopup = 1;
    public volatile String extra = "";
    private final String key;
    private final HttpServer server;

    public PopupServer(String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private boolean signed(String path, String query, String body) throws Exception {
        int at = query == null ? -1 : query.lastIndexOf("&sig=");
        return at >= 0 && md5(path + "?" + query.substring(0, at) + body + key).equals(query.substring(at + 5));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            String page = pages.get(path);
            JSONObject reply = new JSONObject();
            if (page != null) {
                send(exchange, page);
                return;
            } else if (!signed(path, query, body)) {
                reply.put("code", -1).put("message", "bad signature");
            } else if (path.equals("/popup/get_info")) {
                reply.put("code", 0).put("server_time", System.currentTimeMillis() / 1000).put("popups", popups);
            } else if (path.equals("/popup/check")) {
                reply.put("code", 0).put("need_popup", needPopup).put("extra", extra);
            } else if (path.equals("/popup/report")) {
                reports.add(new JSONObject(body));
                reply.put("code", 0);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            send(exchange, reply.toString());
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
