package com.tencent.box.trackLite.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * One exchange over the connection a subclass opens: POST when the request carries a body, GET
 * otherwise. The body of an error reply is read as well. Nothing returned here is null, because
 * the callers log every value.
 */
public abstract class BaseConnection {
    private static final int TIMEOUT_MS = 15000;

    /**
     * -1 until a reply has arrived, so a connection that failed reads as -1.
     */
    private int mResponseCode = -1;
    private String mResponseMessage = "";

    protected abstract HttpURLConnection getURLConnection();

    /**
     * Sends the request and returns the reply body as UTF-8, or "" when nothing could be read.
     */
    public String doRequest(HttpBasicRequest request) {
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            return "";
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            Map<String, String> header = request.getHeader();
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (request.data != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getContentType());
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(request.data);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            return new String(readBody(conn), "UTF-8");
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return "";
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GETs the whole reply into wrap.data. True only for HTTP 200.
     */
    public boolean download(ByteArrayWrap wrap) {
        HttpURLConnection conn = getURLConnection();
        if (conn == null) {
            return false;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            wrap.data = readBody(conn);
            return mResponseCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            mResponseMessage = String.valueOf(e.getMessage());
            return false;
        } finally {
            conn.disconnect();
        }
    }

    private byte[] readBody(HttpURLConnection conn) throws IOException {
        mResponseCode = conn.getResponseCode();
        String message = conn.getResponseMessage();
        mResponseMessage = message == null ? "" : message;
        InputStream in = mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        }
        return out.toByteArray();
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }
}
