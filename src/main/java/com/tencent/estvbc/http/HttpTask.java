/*
 * Performs one HTTP request with a string body and delivers the response body, or a failure, to a
 * callback on the Android main thread. run calls doRequestSync with the stored URL and params.
 * That overload encodes the params as UTF-8 and builds an anonymous request that carries the URL,
 * the content type and this task's header map. executeRequest logs the exchange when DEBUG is set,
 * stamps the request time in seconds, and hands the request to a connection chosen by URL scheme.
 * Only status 200 counts as success.
 */
package com.tencent.estvbc.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.estvbc.utils.L;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpTask implements Runnable {
    private final static String TAG = "bcsdk_HttpTask";
    private final static boolean DEBUG = true;

    private String mUrl;
    private String mParam;
    private HttpCallback mCallback;
    private Handler mHandler;

    private Map<String, String> mHeader;

    public HttpTask(String url, String param, Map<String, String> header, HttpCallback callback) {
        mUrl = url;
        mParam = param;
        mHeader = header;
        mCallback = callback;
        // Bound to the main looper, so callbacks posted from the pool thread run on the UI thread;
        // creating the task needs no looper on the caller's thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        try {
            HttpResponse resp = doRequestSync(mUrl, mParam);
            // Success depends only on HTTP 200. Any other code, including other 2xx codes, goes to
            // onFail with the connection's message.
            if (resp.code == HttpURLConnection.HTTP_OK) {
                onSuccess(resp.response);
            } else {
                onFail(resp.code, resp.msg);
            }
        } catch (Throwable e) {
            // Exceptions thrown while building or sending the request reach the callback as code
            // -1, still posted to the main thread.
            onFail(-1, "inner error");
            e.printStackTrace();
        }
    }

    private void onSuccess(final String res) {
        if (mCallback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSuccess(res);
            }
        });
    }

    private void onFail(final int code, final String msg) {
        if (mCallback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFail(code, msg);
            }
        });
    }

    public HttpResponse doRequestSync(String url) {
        return doRequestSync(url, (byte[])null, "application/json");
    }

    public HttpResponse doRequestSync(String url, String params) {
        // A null params string makes getBytes throw. The catch leaves bytes null, so the request
        // is sent with no body instead of failing.
        byte[] bytes = null;
        try {
            bytes = params.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bytes == null) {
            return doRequestSync(url, (byte[])null, "application/json");
        }
        return doRequestSync(url, bytes, "application/json");
    }

    /**
     * 同步调用
     */
    public HttpResponse doRequestSync(final String url, byte[] data, String contentType) {
        String finalContentType;
        // A null or empty content type falls back to JSON, so callers may pass null.
        if (TextUtils.isEmpty(contentType)) {
            finalContentType = "application/json";
        } else {
            finalContentType = contentType;
        }
        BaseConnection connection = getConnection(url);
        final String s = finalContentType;
        HttpBasicRequest request = new HttpBasicRequest() {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public HttpResponseHandler getResponseHandler() {
                return null;
            }

            @Override
            public String getContentType() {
                return s;
            }

            @Override
            public Map<String, String> getHeader() {
                // Returns the map given to the constructor, read at call time. It may be null,
                // which the debug logging checks for before iterating.
                return mHeader;
            }
        };
        if (data != null) {
            request.data = data;
        }
        String response = executeRequest(request, connection);
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.response = response;
        httpResponse.code = connection.getResponseCode();
        httpResponse.msg = connection.getResponseMessage();
        if (DEBUG && connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            L.e(TAG, "Code:" + connection.getResponseCode()
                    + ";Messag:" + connection.getResponseMessage());
        }
        return httpResponse;
    }

    /**
     * 同步调用
     */
    private void executeRequest(HttpBasicRequest request) {
        // Sends the request on a fresh connection and passes the status and a text to the
        // request's own handler. For a non-200 reply with an empty body, the connection message is
        // used instead, or an empty string if that is empty too. For example, a 404 with an empty
        // body and the message Not Found yields onResponse(404, "Not Found").
        String url = request.getUrl();
        BaseConnection connection = getConnection(url);
        String responseBody = executeRequest(request, connection);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            // 如果有错误从connection中拿出错误信息
            if (TextUtils.isEmpty(responseBody)) {
                L.e(TAG, request.getClass().getName());
                L.e(TAG, "responseBody is null");
                if (TextUtils.isEmpty(connection.getResponseMessage())) {
                    request.getResponseHandler().onResponse(connection.getResponseCode(), "");
                } else {
                    request.getResponseHandler().onResponse(connection.getResponseCode(), connection.getResponseMessage());
                }
            } else {
                request.getResponseHandler().onResponse(connection.getResponseCode(), responseBody);
            }
        } else {
            request.getResponseHandler().onResponse(connection.getResponseCode(), responseBody);
        }
    }

    /**
     * Uses the same scheme rule as the download task: only a lowercase https: prefix selects the
     * TLS connection.
     */
    private BaseConnection getConnection(String url) {
        BaseConnection connection;
        if (url.startsWith("https:")) {
            connection = new HttpsConnection(url);
        } else {
            connection = new HttpConnection(url);
        }
        return connection;
    }

    private String executeRequest(HttpBasicRequest request, BaseConnection connection) {
        String url = request.getUrl();
        if (DEBUG) {
            L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            L.w(TAG, request.getClass().toString());
            L.w(TAG, url);
            if (request.getHeader() != null) {
                Set<Map.Entry<String, String>> set = request.getHeader().entrySet();
                Iterator<Map.Entry<String, String>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    // header values carry auth tokens, keep them out of the log
                    L.w(TAG, entry.getKey() + " = ***");
                }
            }
            if (request.data != null) {
                // the body can carry login credentials, log only its size
                L.w(TAG, "body = *** (" + request.data.length + " bytes)");
            }
            L.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        // The time is stamped in whole seconds just before sending; for example, 12345678 ms
        // becomes 12345.
        request.setRequestTime(System.currentTimeMillis() / 1000);
        String responseBody = connection.doRequest(request);
        if (DEBUG) {
            L.w(TAG, request.getClass().toString());
            L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            L.w(TAG, responseBody);
            L.w(TAG, String.valueOf(connection.getResponseCode()));
            L.w(TAG, connection.getResponseMessage());
            L.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }
        return responseBody;
    }
}
