/*
 * Opens an HTTPS connection for a URL and hands it to the shared connection base class.
 */
package com.tencent.estvbc.http;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsConnection extends BaseConnection {
    private HttpsURLConnection mConn = null;
    private SSLContext mSSLContext = null;

    public HttpsConnection(String url) {
        try {
            mSSLContext = SSLContext.getInstance("TLS");
            // Null arguments make the TLS context use the platform's default key managers, trust
            // managers and random source.
            mSSLContext.init(null, null, null);
            URL connUrl = new URL(url);
            mConn = (HttpsURLConnection) connUrl.openConnection();
            // This changes the default factory for every HttpsURLConnection opened later in the
            // process.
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
