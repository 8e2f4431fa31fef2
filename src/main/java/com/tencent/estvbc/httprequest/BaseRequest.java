/*
 * Base class for signed API requests. Subclasses supply a path and a JSON body. doRequest joins
 * the host, the path and a query of common client parameters, attaches headers, sends the body
 * through HttpClient, and parses the reply with Gson into a BaseResp of the caller's type. The
 * query, path and body are signed with the init secret key, and the resulting token travels in a
 * header.
 */
package com.tencent.estvbc.httprequest;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.estvbc.http.HttpCallback;
import com.tencent.estvbc.http.HttpClient;
import com.tencent.estvbc.httprequest.bean.BaseResp;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.InitParamBean;
import com.tencent.estvbc.utils.GsonUtils;
import com.tencent.tga.md5.TGASHA256EncryptUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T> {

    public static String HTTP_HOST = "";
    /**
     * Incremented once per addCommParams call, so each request built through doRequest gets the
     * next number, starting at 1.
     */
    public static int REQUEST_SEQ = 1;
    /**
     * Filled by addCommParams. In doRequest, arguments are evaluated left to right, so
     * addCommParams runs before getHeader and the headers are ready when passed on.
     */
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    protected String addCommParams(String url) {
        StringBuilder sb = new StringBuilder("?");
        InitParamBean initParamBean = InitData.getInstance().initParamBean;
        // openid prefers kaiboOpenId and uses openId only when that is null or empty. model is
        // URI-encoded, while the other values are appended as they are.
        sb.append("sdk_appid=")
                .append(initParamBean.sdkAppId)
                .append("&")
                .append("client_type=")
                .append(1)
                .append("&")
                .append("app_type=")
                .append(4)
                .append("&")
                .append("client_ver=")
                .append(getClient())
                .append("&")
                .append("seq=")
                .append(REQUEST_SEQ++)
                .append("&")
                .append("userid=")
                .append(initParamBean.gameUid) // 游戏内部的usetId（可能是roleId）
                .append("&")
                .append("openid=")
                .append(TextUtils.isEmpty(initParamBean.kaiboOpenId) ? initParamBean.openId : initParamBean.kaiboOpenId)
                .append("&")
                .append("model=")
                .append(Uri.encode(initParamBean.model))
                .append("&")
                .append("os_ver=")
                .append(Build.VERSION.SDK_INT)
                .append("&")
                .append("area=")
                .append(initParamBean.areaId)
                .append("&")
                .append("partition=")
                .append(initParamBean.partition)
                .append("&")
                .append("platid=")
                .append("1")
                .append("&")
                .append("account_type=")
                .append(initParamBean.accountType);

        // Requests built before authInfo is set carry only the signature header.
        if (InitData.getInstance().authInfo != null) {
            //鉴权Token
            mHeaders.put("X-ESTV-AuthToken", InitData.getInstance().authInfo.auth_token);
        }
        
        // The signature covers the path, the query string starting with ?, the body and the secret
        // key. getParams is called here and again in doRequest, so it must return the same text
        // both times.
        String serverToken = TGASHA256EncryptUtil.getToken(getPath(), sb.toString(), getParams(), initParamBean.secretKey);
        mHeaders.put("X-ESTV-Token", serverToken);
        return url + sb.toString();
    }

    private String getClient() {
        // A pluginVersion of 0 falls back to a fixed client version string.
        return InitData.getInstance().pluginVersion == 0 ? "10190981006" : String.valueOf(InitData.getInstance().pluginVersion);
    }

    protected abstract String getPath();

    protected abstract String getParams();

    public void doRequest(final Type type, final BaseResult<T> result) {
        String url = HTTP_HOST + getPath();
        HttpClient.getInstance().doRequest(addCommParams(url), getParams(), getHeader(), new HttpCallback() {
            @Override
            public void onSuccess(String string) {
                try {
                    BaseResp<T> resp = (BaseResp<T>) GsonUtils.fromJson(string, type);
                    if (resp.isSuccessful()) {
                        result.onResult(resp.data);
                    } else {
                        // A parsed reply that reports failure passes its result field as the error
                        // code with an empty message; a parse error becomes code -1.
                        result.onError(resp.result, "");
                    }
                } catch (Exception exception) {
                    result.onError(-1, "响应解析出错");
                }
            }

            @Override
            public void onFail(int code, String errorMsg) {
                result.onError(code, errorMsg);
            }
        });
    }

    protected String addDouyinTokenTestParam(String url, String douyinToken) {
        StringBuilder sb = new StringBuilder("?");
        InitParamBean initParamBean = InitData.getInstance().initParamBean;
        sb.append("sdk_appid=")
                .append(initParamBean.sdkAppId)
                .append("&")
                .append("appid=")
                .append("YOUR_APP_ID")
                .append("&")
                .append("douyin_appid=")
                .append("YOUR_DOUYIN_APP_ID")
                .append("&")
                .append("douyin_token=")
                .append(douyinToken);
        // Here the signature goes into the query as a sign parameter instead of a header, and it
        // uses a separate fixed secret.
        String sign = TGASHA256EncryptUtil.getToken(getPath(), sb.toString(), getParams(), "YOUR_SIGN_SECRET");
        sb.append("&")
                .append("sign=")
                .append(sign);
        return url + sb;
    }

    protected String getOpenid() {
        InitParamBean initParamBean = InitData.getInstance().initParamBean;
        return TextUtils.isEmpty(initParamBean.kaiboOpenId) ? initParamBean.openId : initParamBean.kaiboOpenId;
    }

    public Map<String, String> getHeader() {
        return mHeaders;
    }
}
