/*
 * Each GET under /d is answered by a fresh lookup through the JVM's resolver, so results follow
 * this machine's own name service. Each query is logged as decoded pairs: a key without '=' gets
 * an empty value, and a repeated key keeps its last value.
 */
package httpdns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in for the HTTP-DNS server, on loopback. GET /d?dn=name answers
 * {"ipv4":[...],"ipv6":[...],"ttl":ttl} with what this machine's resolver gives for the name
 * (both lists empty when it gives nothing). Each request's parameters are kept in requests.
 */
public class HttpDnsServer implements AutoCloseable {
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final long ttl;

    public HttpDnsServer(long ttl) throws IOException {
        this.ttl = ttl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/d", this::answer);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/d";
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        requests.add(params);
        StringJoiner v4 = new StringJoiner(",", "[", "]");
        StringJoiner v6 = new StringJoiner(",", "[", "]");
        String name = params.get("dn");
        if (name != null && !name.isEmpty()) {
            try {
                for (InetAddress address : InetAddress.getAllByName(name)) {
                    (address instanceof Inet6Address ? v6 : v4).add("\"" + address.getHostAddress() + "\"");
                }
            } catch (UnknownHostException none) {
                // no address: both lists stay empty
            }
        }
        byte[] body = ("{\"ipv4\":" + v4 + ",\"ipv6\":" + v6 + ",\"ttl\":" + ttl + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
