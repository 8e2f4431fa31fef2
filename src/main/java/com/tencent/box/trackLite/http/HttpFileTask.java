/*
 * Downloads one URL on the thread that runs it and reports the raw bytes or an error to a
 * HttpFileCallback. run calls doRequestSync, which picks an HTTPS or plain connection by URL
 * prefix, lets it fill a ByteArrayWrap, and copies the bytes, outcome flag, status code and
 * message into a HttpFileResponse. Unlike HttpTask, the callback is invoked directly on the worker
 * thread rather than posted to the main thread.
 */
package com.tencent.box.trackLite.http;

import android.util.Log;

public class HttpFileTask implements Runnable {

    private static final String TAG = "HttpFileTask";
    private static final boolean DEBUG = true;

    private String mUrl;
    private HttpFileCallback mCallback;

    /**
     * @param url      请求地址
     * @param callback 请求回调
     */
    public HttpFileTask(String url, HttpFileCallback callback) {
        this.mUrl = url;
        this.mCallback = callback;
    }

    @Override
    public void run() {
        try {
            HttpFileResponse response = doRequestSync(mUrl);
            // Success follows the connection's download result, not the status code; any exception
            // becomes code -1 with "inner error".
            if (response.result) {
                onSuccess(response.file);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable t) {
            onFail(-1, "inner error");
            t.printStackTrace();
        }

    }

    private void onSuccess(final byte[] file) {
        if (mCallback == null) {
            return;
        }
        mCallback.onSuccess(file);
    }

    private void onFail(final int errorCode, final String errorMsg) {
        if (mCallback == null) {
            return;
        }
        mCallback.onFail(errorCode, errorMsg);
    }

    /**
     * 直接同步请求
     *
     * @param url 地址
     * @return 请求结果
     */
    public HttpFileResponse doRequestSync(String url) {
        BaseConnection conn = getConnection(url);

        // The wrapper is how the connection hands back the downloaded bytes, which are then read
        // from data.data.
        final ByteArrayWrap data = new ByteArrayWrap();
        boolean result = executeRequest(url, data, conn);

        HttpFileResponse httpResponse = new HttpFileResponse();
        httpResponse.file = data.data;
        httpResponse.result = result;
        httpResponse.code = conn.getResponseCode();
        httpResponse.msg = conn.getResponseMessage();
        if (conn.getResponseCode() != 200) {
            Log.e(TAG, "Code:" + conn.getResponseCode() + ";Messag:" + conn.getResponseMessage());
        }
        return httpResponse;
    }

    private BaseConnection getConnection(String url) {
        BaseConnection conn;
        // The prefix check is case-sensitive, so a URL starting with "HTTPS:" goes to
        // HttpConnection.
        if (url.startsWith("https:")) {
            conn = new HttpsConnection(url);
        } else {
            conn = new HttpConnection(url);
        }
        return conn;
    }

    /**
     * 执行请求
     */
    private boolean executeRequest(String url, ByteArrayWrap data, BaseConnection conn) {
        // DEBUG is true, so every download logs its URL, result, status code and message at warn
        // level.
        if (DEBUG) {
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            Log.w(TAG, "File url:" + url);
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        boolean result = conn.download(data);

        if (DEBUG) {
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            Log.w(TAG, "Result:" + result);
            Log.w(TAG, "Code:" + conn.getResponseCode());
            Log.w(TAG, "Message:" + conn.getResponseMessage());
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }

        return result;
    }

}
