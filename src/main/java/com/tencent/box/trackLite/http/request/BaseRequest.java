/*
 * Base for HTTP requests. doRequest builds the URL from HTTP_HOST plus the subclass path and
 * passes the subclass params and the header map to the shared HttpClient. It then maps the
 * callback onto a BaseResult: data on success, or an error code and message.
 */
package com.tencent.box.trackLite.http.request;

import com.tencent.box.trackLite.http.HttpCallback;
import com.tencent.box.trackLite.http.HttpClient;
import com.tencent.box.trackLite.util.GsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 基础请求
 */
public abstract class BaseRequest<T> {
    /**
     * Mutable and static, so reassigning it changes the host for every request built afterwards.
     */
    public static  String HTTP_HOST = "https://h.trace.qq.com";
    private final Map<String, String> mHeaders = new HashMap<>();
    protected abstract String getPath();

    protected abstract String getParams();

    public void doRequest(final Type type, final BaseResult<T> result) {
        String url = HTTP_HOST + getPath();
        HttpClient.getInstance().doRequest(url, getParams(), getHeader(), new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    // Any parse failure, including a null resp throwing on isSuccessful, ends in
                    // the catch and reports -1.
                    BaseResp<T> resp = GsonUtils.fromJson(data, type);
                    if (resp.isSuccessful()) {
                        result.onResult(resp.data);
                    } else {
                        // A parsed but unsuccessful response passes its own result code with an
                        // empty message.
                        result.onError(resp.result, "");
                    }
                } catch (Exception e) {
                    result.onError(-1, "响应解析出错");
                }
            }

            @Override
            public void onFail(int code, String errorMsg) {
                result.onError(code, errorMsg);
            }
        });
    }

    /**
     * http header
     *
     * @return map of headers
     */
    public Map<String, String> getHeader() {
        return mHeaders;
    }
}
