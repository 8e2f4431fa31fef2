/*
 * Downloads one URL into memory on a worker thread and reports the bytes, or an error, to a
 * callback. run calls doRequestSync, which picks an HTTPS or plain connection by URL prefix, lets
 * the connection fill a byte holder, and packs the outcome into a response. Any throwable is
 * reported as code -1. Callbacks run on the worker thread itself, not the main thread.
 */
package com.tencent.estvbc.http;

import com.tencent.estvbc.utils.L;

public class HttpFileTask implements Runnable {
    private final static String TAG = "bcsdk_HttpFileTask";
    private final static boolean DEBUG = true;

    private String mUrl;
    private HttpFileCallback mCallback;

    public HttpFileTask(String url, HttpFileCallback callback) {
        mUrl = url;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            HttpFileResponse resp = doRequestSync(mUrl);
            // Success is the connection's download result, not the status code, so a reply whose
            // download returns true reaches onSuccess whatever its code.
            if (resp.result) {
                onSuccess(resp.file);
            } else {
                onFail(resp.code, resp.msg);
            }
        } catch (Throwable e) {
            onFail(-1, "inner error");
            e.printStackTrace();
        }
    }

    private void onSuccess(byte[] res) {
        if (mCallback == null) {
            return;
        }
        mCallback.onSuccess(res);
    }

    private void onFail(int code, String msg) {
        if (mCallback == null) {
            return;
        }
        mCallback.onFail(code, msg);
    }

    /**
     * 同步调用
     */
    public HttpFileResponse doRequestSync(String url) {
        BaseConnection connection = getConnection(url);
        ByteArrayWrap arrayWarp = new ByteArrayWrap();
        // The download fills arrayWarp.data. The code and message are read from the connection
        // afterwards, so they describe this exchange.
        boolean result = executeRequest(url, arrayWarp, connection);
        HttpFileResponse httpResponse = new HttpFileResponse();
        httpResponse.file = arrayWarp.data;
        httpResponse.result = result;
        httpResponse.code = connection.getResponseCode();
        httpResponse.msg = connection.getResponseMessage();
        if (DEBUG && connection.getResponseCode() != 200) {
            L.e(TAG, "Code:" + connection.getResponseCode() + ";Messag:" + connection.getResponseMessage());
        }
        return httpResponse;
    }

    private BaseConnection getConnection(String url) {
        BaseConnection connection;
        // The prefix check is case-sensitive: a URL starting with HTTPS: in upper case goes to the
        // plain connection.
        if (url.startsWith("https:")) {
            connection = new HttpsConnection(url);
        } else {
            connection = new HttpConnection(url);
        }
        return connection;
    }

    private boolean executeRequest(String url, ByteArrayWrap arrayWarp, BaseConnection connection) {
        if (DEBUG) {
            L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            L.w(TAG, "File url:" + url);
            L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        boolean result = connection.download(arrayWarp);
        if (DEBUG) {
            L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            L.w(TAG, "Result:" + result);
            L.w(TAG, "Code:" + connection.getResponseCode());
            L.w(TAG, "Message:" + connection.getResponseMessage());
            L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }
        return result;
    }
}
