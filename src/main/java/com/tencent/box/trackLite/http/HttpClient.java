/*
 * Runs HTTP requests and file downloads on a cached thread pool so callers never block. Each call
 * wraps its arguments in a HttpTask or HttpFileTask and hands it to the pool, and results come
 * back through the supplied callback.
 */
package com.tencent.box.trackLite.http;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {

    private static volatile HttpClient instance;
    private final ExecutorService mExecutor;

    /**
     * The volatile field lets a thread that sees a non-null instance also see its executor fully
     * built.
     */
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

    private HttpClient() {
        mExecutor = Executors.newCachedThreadPool();
    }

    /**
     * 请求接口
     *
     * @param url      请求地址
     * @param field    请求参数
     * @param callback 回调
     */
    public void doRequest(String url, String field, Map<String, String> header, HttpCallback callback) {
        mExecutor.execute(new HttpTask(url, field, header, callback));
    }

    /**
     * 下载文件
     *
     * @param url
     * @param callback
     */
    public void download(String url, HttpFileCallback callback) {
        mExecutor.execute(new HttpFileTask(url, callback));
    }

    /**
     * 关闭线程池并释放单例
     */
    public static void shundown() {
        // Queued tasks still finish; clearing the field makes the next getInstance build a new
        // client and pool.
        instance.mExecutor.shutdown();
        instance = null;
    }

}
