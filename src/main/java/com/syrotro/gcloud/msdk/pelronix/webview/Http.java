package com.syrotro.gcloud.msdk.pelronix.webview;

import android.net.Network;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET over a given network (the cellular one for carrier requests).
 */
public class Http {
    /**
     * The body of a 2xx answer; for a redirect, its status line and Location header as
     * "HTTP/1.1 302 ...\r\nLocation: url\r\n" so the caller can follow it; "" otherwise.
     */
    public static String doGet(String url, Network network) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) network.openConnection(new URL(url));
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                return "HTTP/1.1 " + code + " " + connection.getResponseMessage() + "\r\nLocation: "
                        + connection.getHeaderField("Location") + "\r\n";
            }
            if (code < 200 || code >= 300) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            MSDKLog.e("", "doGet " + url + " error : " + e.getMessage());
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
