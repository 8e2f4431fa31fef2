/*
 * Performs one HTTP request synchronously and delivers the body or an error to an HttpCallback on
 * the main thread. run passes the URL and string parameters to doRequestSync, which UTF-8 encodes
 * them, wraps URL, content type, headers and body in an anonymous HttpBasicRequest, and lets an
 * HTTPS or plain BaseConnection send it. The connection's status code and message are then read
 * back into an HttpResponse, and run treats only status 200 as success.
 */
package com.tencent.box.trackLite.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Set;

public class HttpTask implements Runnable {

    private static final String TAG = "HttpTask";
    private static final boolean DEBUG = false;

    private String mUrl;
    private String mParam;
    private Map<String, String> mHeader;
    private HttpCallback mCallback;
    /**
     * Bound to the main looper, so posts reach the UI thread whichever thread built this task.
     */
    private Handler mHandler;

    /**
     * @param url      请求地址
     * @param param    请求参数
     * @param callback 请求回调
     */
    public HttpTask(String url, String param, Map<String, String> header, HttpCallback callback) {
        this.mUrl = url;
        this.mParam = param;
        this.mHeader = header;
        this.mCallback = callback;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        try {
            HttpResponse response = doRequestSync(mUrl, mParam);
            // Any status other than 200, including other 2xx codes, is reported as a failure with
            // the connection's code and message; an exception anywhere becomes code -1 with "inner
            // error".
            if (response.code == HttpURLConnection.HTTP_OK) {
                onSuccess(response.response);
            } else {
                onFail(response.code, response.msg);
            }
        } catch (Throwable t) {
            onFail(-1, "inner error");
            t.printStackTrace();
        }

    }

    private void onSuccess(final String response) {
        if (mCallback == null) {
            return;
        }

        // Posting keeps callback code on the main thread; the null check runs on the worker, so a
        // missing callback costs no post.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSuccess(response);
            }
        });

    }

    private void onFail(final int errorCode, final String errorMsg) {
        if (mCallback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * 直接同步请求
     *
     * @param url 地址
     * @return 请求结果
     */
    public HttpResponse doRequestSync(String url) {
        // No body is sent, but the form-encoded type is still declared.
        String contentType = "application/x-www-form-urlencoded";
        return doRequestSync(url, (byte[]) null, contentType);
    }

    /**
     * 直接同步请求
     *
     * @param url    地址
     * @param params 请求参数
     * @return 请求结果
     */
    public HttpResponse doRequestSync(String url, String params) {
        byte[] data = null;
        // A null params string throws inside getBytes, the catch absorbs it, and the request then
        // goes out with no body instead of failing.
        try {
            data = params.getBytes("UTF-8");
        } catch (Exception ignored) {

        }

        String contentType = "" + "application/x-www-form-urlencoded";
        if (data == null) {
            return doRequestSync(url, (byte[]) null, contentType);
        } else {
            return doRequestSync(url, data, contentType);
        }
    }

    /**
     * 直接同步请求
     *
     * @param url         地址
     * @param data        请求数据
     * @param contentType 请求类型
     * @return 请求结果
     */
    public HttpResponse doRequestSync(final String url, final byte[] data, final String contentType) {
        // 确保请求类型
        final String requestContentType;
        // A null or empty content type falls back to form encoding, so every request declares one.
        if (TextUtils.isEmpty(contentType)) {
            requestContentType = "application/x-www-form-urlencoded";
        } else {
            requestContentType = contentType;
        }

        BaseConnection conn = getConnection(url);

        // 封装请求
        HttpBasicRequest request = new HttpBasicRequest() {
            @Override
            public String getUrl() {
                return url;
            }

            // No handler is supplied here; this path reads its results from the connection
            // instead.
            @Override
            public HttpResponseHandler getResponseHandler() {
                return null;
            }

            @Override
            public String getContentType() {
                return requestContentType;
            }

            @Override
            public Map<String, String> getHeader() {
                // Hands over the task's own header map, so a null map given to the constructor
                // reaches the connection as null.
                return mHeader;
            }

        };
        if (data != null) {
            request.data = data;
        }

        // 执行请求
        String response = executeRequest(request, conn);

        // Code and message are read after executeRequest returns, so they describe the exchange
        // this connection just performed.
        HttpResponse httpResponse = new HttpResponse();
        httpResponse.response = response;
        httpResponse.code = conn.getResponseCode();
        httpResponse.msg = conn.getResponseMessage();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.e(TAG, "Code:" + conn.getResponseCode() + ";Messag:" + conn.getResponseMessage());
        }
        return httpResponse;
    }

    /**
     * 执行请求
     *
     * @param request 请求
     */
    private void executeRequest(HttpBasicRequest request) {
        // Reports through the request's own response handler: status 200 passes the body, while
        // any other status passes the body if non-empty, else the response message, else an empty
        // string. For example a 500 with an empty body and message "Server Error" calls
        // onResponse(500, "Server Error").
        String url = request.getUrl();
        BaseConnection conn = getConnection(url);

        // 执行请求
        String response = executeRequest(request, conn);

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            request.getResponseHandler().onResponse(conn.getResponseCode(), response);
        } else {
            if (TextUtils.isEmpty(response)) {
                Log.e(TAG, request.getClass().getName());
                Log.e(TAG, "responseBody is null");
                if (TextUtils.isEmpty(conn.getResponseMessage())) {
                    request.getResponseHandler().onResponse(conn.getResponseCode(), "");
                } else {
                    request.getResponseHandler().onResponse(conn.getResponseCode(), conn.getResponseMessage());
                }
            } else {
                request.getResponseHandler().onResponse(conn.getResponseCode(), response);
            }
        }
    }

    private BaseConnection getConnection(String url) {
        BaseConnection conn;
        // The same case-sensitive "https:" prefix check as in HttpFileTask.
        if (url.startsWith("https:")) {
            conn = new HttpsConnection(url);
        } else {
            conn = new HttpConnection(url);
        }
        return conn;
    }

    /**
     * 执行请求
     *
     * @param request 请求
     * @param conn    请求底层
     * @return 响应结果
     */
    private String executeRequest(HttpBasicRequest request, BaseConnection conn) {
        // Stamps the request with whole seconds since the epoch just before sending (5,999 ms
        // truncates to 5), then blocks on conn.doRequest for the response body.
        String url = request.getUrl();
        // When DEBUG is set, URL, headers and request body are logged.
        if (DEBUG) {
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            Log.w(TAG, request.getClass().toString());
            Log.w(TAG, url);
            if (request.getHeader() != null) {
                Set<Map.Entry<String, String>> entries = request.getHeader().entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    Log.w(TAG, entry.getKey() + " = " + entry.getValue());
                }
            }
            if (request.data != null) {
                Log.w(TAG, new String(request.data));
            }
            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

        // 设置请求时间
        request.setRequestTime(System.currentTimeMillis() / 1000);
        // 请求
        String response = conn.doRequest(request);

        if (DEBUG) {
            Log.w(TAG, request.getClass().toString());
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            Log.w(TAG, response);
            Log.w(TAG, String.valueOf(conn.getResponseCode()));
            Log.w(TAG, conn.getResponseMessage());
            Log.w(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }

        return response;
    }

}
