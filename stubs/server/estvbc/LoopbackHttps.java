package estvbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Stand-in for the name service and TLS of the back end's hosts (Environment names
 * https://api-a.example to https://api-f.example): once route is called, an https connection to a
 * host under .example goes to the stand-in back end on 127.0.0.1 over plain http, carrying the
 * host it was made for in X-Forwarded-Host. Every other https URL keeps the JDK's own handler.
 */
public final class LoopbackHttps {
    private static final String TARGET = "estvbc.backend";
    private static final URL JDK_HTTPS;

    static {
        try {
            JDK_HTTPS = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
        try {
            URL.setURLStreamHandlerFactory(LoopbackHttps::handler);
        } catch (Error alreadySet) {
            // by this class in an earlier Robolectric sandbox; it routes by the same property
        }
    }

    private LoopbackHttps() {
    }

    private static URLStreamHandler handler(String protocol) {
        return !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String target = System.getProperty(TARGET);
                if (target == null || !url.getHost().endsWith(".example")) {
                    return new URL(JDK_HTTPS, url.toExternalForm()).openConnection();
                }
                return new Routed(url, new URL(target + url.getFile()));
            }
        };
    }

    /**
     * Sends the .example hosts to baseUrl from now on.
     */
    static void route(String baseUrl) {
        System.setProperty(TARGET, baseUrl);
    }

    /**
     * The https connection the code asked for, made over the plain http one to the back end.
     */
    private static final class Routed extends HttpsURLConnection {
        private final HttpURLConnection http;

        Routed(URL asked, URL target) throws IOException {
            super(asked);
            http = (HttpURLConnection) target.openConnection();
            http.setRequestProperty("X-Forwarded-Host", asked.getHost());
        }

        @Override
        public void connect() throws IOException {
            http.connect();
        }

        @Override
        public void disconnect() {
            http.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            return "none (loopback stand-in)";
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return null;
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            throw new SSLPeerUnverifiedException("loopback stand-in has no certificate");
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            http.setRequestMethod(method);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            http.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            http.setReadTimeout(timeout);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            http.setDoOutput(doOutput);
        }

        @Override
        public void setRequestProperty(String key, String value) {
            http.setRequestProperty(key, value);
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return http.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return http.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return http.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return http.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return http.getResponseMessage();
        }
    }
}
