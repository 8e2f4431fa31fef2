/*
 * Opens an HttpsURLConnection for BaseConnection to use through a TLS context with default key and
 * trust managers.
 */
package com.tencent.box.trackLite.http;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Https连接
 */
public class HttpsConnection extends BaseConnection {

    private HttpsURLConnection mConn = null;
    private SSLContext mSSLContext = null;

    public HttpsConnection(String url) {
        super();

        try {
            mSSLContext = SSLContext.getInstance("TLS");
            mSSLContext.init(null, null, null);
            mConn = (HttpsURLConnection) new URL(url).openConnection();
            // Replaces the process-wide default socket factory; if any step throws, mConn stays
            // null.
            HttpsURLConnection.setDefaultSSLSocketFactory(mSSLContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected HttpURLConnection getURLConnection() {
        return mConn;
    }

}
