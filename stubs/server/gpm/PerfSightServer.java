/*
 * Two loopback servers share one request log and one set of temporary keys. Each call to
 * /apmApi/android/networking replaces the key id, the key and the session token, and handleCos
 * checks every PUT against whichever set is current. So a PUT can only pass after a networking
 * request, and after revokeToken it fails until the next one. Both handlers log each request
 * before answering. The keystore is made once under target/gpm-tls and reused, and the trust-store
 * system properties it sets reach any TLS client in this JVM that reads them afterwards.
 */
package gpm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the PerfSight back end and its COS bucket, on loopback only.
 * <ul>
 * <li>POST /apmApi/android/networking answers the server time, {@link #strategy} and a fresh COS
 * token (temporary keys of its own, domain = its HTTPS port);</li>
 * <li>POST /apmApi/android/perf and /file take a report;</li>
 * <li>GET /&lt;appId&gt;_new_json serves {@link #ccFile}, the standalone cloud-control file;</li>
 * <li>a path under /old answers 302 to the same path without /old;</li>
 * <li>PUT on the HTTPS port stores an object when its COS signature, session token, Content-MD5 and
 * signing time check out against the last token it gave, else answers 403.</li>
 * </ul>
 * The HTTPS certificate is made with the JDK's keytool and trusted through javax.net.ssl.trustStore.
 */
public class PerfSightServer {
    /** One request as received: method, path, headers (first values) and body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String> strategy = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile String ccFile = "[]";
    private final HttpServer http;
    private final HttpsServer https;
    private volatile String secretId = "";
    private volatile String secretKey = "";
    private volatile String sessionToken = "";

    public PerfSightServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handleCos);
        https.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String cosDomain() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** Makes the token it gave refused from now on, as an expired one is. */
    public void revokeToken() {
        sessionToken = UUID.randomUUID().toString();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File dir = new File("target/gpm-tls");
        File keyStore = new File(dir, "server.p12");
        File trustStore = new File(dir, "trust.p12");
        if (!trustStore.exists()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            run(keytool, "-genkeypair", "-alias", "cos", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            File cert = new File(dir, "cos.cer");
            run(keytool, "-exportcert", "-alias", "cos", "-keystore", keyStore.getPath(), "-storepass", "changeit",
                    "-file", cert.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "cos", "-file", cert.getPath(), "-storetype", "PKCS12",
                    "-keystore", trustStore.getPath(), "-storepass", "changeit");
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", command));
        }
    }

    private Request receive(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange, exchange.getRequestBody().readAllBytes());
        requests.add(request);
        return request;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = receive(exchange);
        if (request.path.startsWith("/old/")) {
            exchange.getResponseHeaders().add("Location", url() + request.path.substring(4));
            answer(exchange, 302, "");
        } else if (request.path.equals("/apmApi/android/networking")) {
            secretId = "AKID" + UUID.randomUUID().toString().replace("-", "");
            secretKey = UUID.randomUUID().toString().replace("-", "");
            sessionToken = UUID.randomUUID().toString();
            StringBuilder map = new StringBuilder();
            synchronized (strategy) {
                for (Map.Entry<String, String> entry : strategy.entrySet()) {
                    map.append(map.length() == 0 ? "" : ",").append('"').append(entry.getKey()).append("\":\"")
                            .append(entry.getValue()).append('"');
                }
            }
            answer(exchange, 200, "{\"flushTime\":" + System.currentTimeMillis() / 1000 + ",\"strategyMap\":{" + map
                    + "},\"cosInfo\":{\"bucket\":\"perfsight\",\"region\":\"local\",\"domain\":\"" + cosDomain()
                    + "\",\"tmpSecretId\":\"" + secretId + "\",\"tmpSecretKey\":\"" + secretKey
                    + "\",\"sessionToken\":\"" + sessionToken + "\"}}");
        } else if (request.path.equals("/apmApi/android/perf") || request.path.equals("/apmApi/android/file")) {
            answer(exchange, request.body.length > 0 ? 200 : 400, "");
        } else if (request.method.equals("GET") && request.path.endsWith("_new_json")) {
            answer(exchange, 200, ccFile);
        } else {
            answer(exchange, 404, "");
        }
    }

    private void handleCos(HttpExchange exchange) throws IOException {
        Request request = receive(exchange);
        try {
            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(request.body));
            // Content-MD5 is optional on a real COS PUT, but a PUT without it is always refused
            // here.
            boolean ok = request.method.equals("PUT") && md5.equals(request.headers.get("Content-MD5"))
                    && sessionToken.equals(request.headers.get("x-cos-security-token"))
                    && signatureValid(request);
            answer(exchange, ok ? 200 : 403, ok ? "" : "<Error><Code>AccessDenied</Code></Error>");
        } catch (Exception e) {
            answer(exchange, 500, e.toString());
        }
    }

    /** Checks Authorization as COS does: the key id, the signing time and the HMAC-SHA1 signature. */
    private boolean signatureValid(Request request) throws Exception {
        Map<String, String> auth = new TreeMap<>();
        for (String pair : String.valueOf(request.headers.get("Authorization")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                auth.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String keyTime = auth.get("q-key-time");
        if (keyTime == null || !secretId.equals(auth.get("q-ak")) || auth.get("q-header-list") == null) {
            return false;
        }
        String[] times = keyTime.split(";");
        long now = System.currentTimeMillis() / 1000;
        if (now < Long.parseLong(times[0]) - 60 || now > Long.parseLong(times[1])) {
            return false;
        }
        StringBuilder headers = new StringBuilder();
        for (String name : auth.get("q-header-list").split(";")) {
            String value = request.headers.get(name);
            headers.append(headers.length() == 0 ? "" : "&").append(name.toLowerCase(Locale.ROOT)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        String httpString = request.method.toLowerCase(Locale.ROOT) + "\n" + request.path + "\n\n" + headers + "\n";
        String toSign = "sha1\n" + keyTime + "\n" + hex(MessageDigest.getInstance("SHA-1")
                .digest(httpString.getBytes(StandardCharsets.UTF_8))) + "\n";
        return hex(hmac(hex(hmac(secretKey, keyTime)), toSign)).equals(auth.get("q-signature"));
    }

    private static byte[] hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
