/*
 * Runs HTTP requests and file downloads off the calling thread. A lazily created process-wide
 * instance owns a cached thread pool, and each call wraps its arguments in a task that is handed
 * to that pool.
 */
package com.tencent.estvbc.http;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * client.
     */
    private static volatile HttpClient instance;

    private final ExecutorService mExecutor;

    private HttpClient() {
        mExecutor = Executors.newCachedThreadPool();
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public void doRequest(String url, String params, Map<String, String> headers, HttpCallback callback) {
        mExecutor.execute(new HttpTask(url, params, headers, callback));
    }

    public void download(String url, HttpFileCallback callback) {
        mExecutor.execute(new HttpFileTask(url, callback));
    }

    public static void shundown() {
        instance.mExecutor.shutdown();
        // Clearing the field makes the next getInstance build a fresh client with a new pool.
        instance = null;
    }
}
