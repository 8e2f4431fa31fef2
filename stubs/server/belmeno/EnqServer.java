package belmeno;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the network task SDK's back end: an HTTPS server on 127.0.0.1 (a certificate made
 * with the JDK's keytool for 127.0.0.1 and localhost) that the SDK reaches through its own host
 * setting. It answers each endpoint from what it receives and records every request:
 * cloud control (the config it was given), the task list (its tasks, and the caller's address as
 * "ip"), getip, probe_redis, custompipe, file tokens, the COS PUTs (200 with an Authorization
 * header, 403 without), QoS start/query/stop (an instance id for each requested IP), reports,
 * the tapd queries, the QoS token, and byte ranges of a generated file under /files/.
 */
public class EnqServer implements AutoCloseable {
    /** One request as the server received it. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final byte[] body;

        Request(String method, String path, String query, String authorization, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)";
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    /** The cloud control answer; null answers 404. */
    public volatile String cloudConfig;
    /** The task list handed out by enq/probe_server. */
    public volatile JSONArray tasks = new JSONArray();
    private final HttpsServer server;
    private final SSLContext sslContext;
    private final Map<String, String> qosInstances = Collections.synchronizedMap(new HashMap<>());
    private final AtomicInteger nextInstance = new AtomicInteger(1);

    public EnqServer() throws Exception {
        sslContext = makeSslContext();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The SDK's host setting that points it here, "127.0.0.1:port". */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes HTTPS connections of this JVM trust this server's certificate. */
    public void trust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /** The requests received on a path so far. */
    public List<Request> received(String path) {
        List<Request> list = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    list.add(request);
                }
            }
        }
        return list;
    }

    /** Waits up to timeoutMs for the n-th request (1-based) on a path. */
    public Request await(String path, int n, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            List<Request> list = received(path);
            if (list.size() >= n) {
                return list.get(n - 1);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Byte i of the generated file under /files/. */
    public static byte fileByte(int i) {
        return (byte) (i * 31 + 7);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
            requests.add(request);
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            if ("PUT".equals(request.method)) {
                reply(exchange, request.authorization == null || request.authorization.isEmpty() ? 403 : 200, "");
            } else if (path.startsWith("/files/")) {
                serveRange(exchange);
            } else if (path.equals("/cloudctrl/cloud_ctrl")) {
                reply(exchange, cloudConfig == null ? 404 : 200, cloudConfig == null ? "" : cloudConfig);
            } else if (path.equals("/enq/probe_server")) {
                reply(exchange, 200, new JSONObject().put("code", 0).put("message", "").put("ip", caller)
                        .put("task", tasks).toString());
            } else if (path.equals("/enq/getip")) {
                String ip = body.length == 0 ? caller : new JSONObject(request.text()).optString("ip", caller);
                boolean local = ip.startsWith("127.") || ip.equals("::1");
                reply(exchange, 200, new JSONObject().put("ip", ip).put("isp", local ? "loopback" : "unknown")
                        .put("region", local ? "this machine" : "unknown").toString());
            } else if (path.equals("/enq/probe_redis")) {
                String domain = new String(Base64.getDecoder().decode(request.query.replaceFirst("^domain=", "")),
                        StandardCharsets.UTF_8);
                reply(exchange, 200, new JSONObject().put("code", 0).put("domain", domain).put("ldns", "").toString());
            } else if (path.equals("/enq/custompipe")) {
                JSONObject in = new JSONObject(request.text());
                reply(exchange, 200, new JSONObject().put("code", 0).put("cmdId", in.optString("cmdId"))
                        .put("fields", in.length()).toString());
            } else if (path.equals("/enq/getfiletoken") || path.equals("/task/getfiletoken")) {
                JSONObject in = new JSONObject(request.text());
                String cos = host() + "/cos/" + in.optString("filename").replaceAll(".*/", "");
                reply(exchange, 200, new JSONObject().put("code", 0).put("errmsg", "").put("data", new JSONObject()
                        .put("authCodes", "auth-" + in.optString("md5"))
                        .put("cosHost", path.startsWith("/task") ? "https://" + cos : cos)).toString());
            } else if (path.equals("/enq/startQos")) {
                JSONObject in = new JSONObject(request.text());
                JSONObject instances = new JSONObject();
                JSONArray ips = in.getJSONArray("ip");
                for (int i = 0; i < ips.length(); i++) {
                    String id = "instance-" + nextInstance.getAndIncrement();
                    qosInstances.put(id, ips.getString(i));
                    instances.put(ips.getString(i), id);
                }
                reply(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject()
                        .put("uuid", UUID.randomUUID().toString()).put("tag", in.optString("qosType"))
                        .put("qosDuration", 60).put("monitorDuration", 1).put("monitorFreq", 1000)
                        .put("isOpenPingMonitor", false).put("referIp", new JSONArray())
                        .put("qosIpInstanceIdMap", instances)).toString());
            } else if (path.equals("/enq/queryQos") || path.equals("/enq/stopQos")) {
                JSONArray ids = new JSONObject(request.text()).getJSONArray("instanceId");
                JSONObject data = new JSONObject();
                for (int i = 0; i < ids.length(); i++) {
                    boolean known = path.endsWith("stopQos") ? qosInstances.remove(ids.getString(i)) != null
                            : qosInstances.containsKey(ids.getString(i));
                    data.put(ids.getString(i), known ? "success" : "unknown");
                }
                reply(exchange, 200, new JSONObject().put("code", 0).put("data", data).toString());
            } else if (path.equals("/task/report_data")) {
                JSONObject in = new JSONObject(request.text());
                boolean sealed = in.has("encrypted_key") && in.has("event_data");
                reply(exchange, 200, new JSONObject().put("code", sealed ? 0 : 1).toString());
            } else if (path.equals("/task/query_tapd_option")) {
                JSONObject in = new JSONObject(request.text());
                reply(exchange, 200, new JSONObject().put("code", 0).put("data", new JSONObject()
                        .put("appid", in.optString("appid")).put("options", new JSONArray().put("crash").put("lag"))
                        .toString()).toString());
            } else if (path.equals("/task/query_tapd_template")) {
                JSONObject in = new JSONObject(request.text());
                reply(exchange, 200, new JSONObject().put("code", "0").put("data", new JSONArray()
                        .put(new JSONObject().put("appid", in.optString("appid")).put("template", "bug")).toString())
                        .toString());
            } else if (path.equals("/qos/token")) {
                reply(exchange, 200, new JSONObject().put("result", "token-" + UUID.randomUUID()).toString());
            } else {
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, e.toString());
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    /** 206 with the requested bytes of a 1 MB generated file. */
    private void serveRange(HttpExchange exchange) throws Exception {
        int total = 1_000_000;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        int end = total - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-");
            start = Integer.parseInt(parts[0]);
            end = Math.min(Integer.parseInt(parts[1]), total - 1);
        }
        byte[] data = new byte[end - start + 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = fileByte(start + i);
        }
        exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + total);
        exchange.sendResponseHeaders(range == null ? 200 : 206, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** A key pair and self-signed certificate for 127.0.0.1 and localhost, made once by keytool. */
    private static synchronized SSLContext makeSslContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "belmeno-enq-server.p12");
        char[] password = "belmeno".toCharArray();
        if (!store.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "enq", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "belmeno", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
