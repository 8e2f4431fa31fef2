/*
 * Flow step that calls the auth endpoint with the MSDK params, nickname and avatar. It stores the
 * returned AuthBean in InitData.authInfo, then either advances the flow or stops it with an error
 * code. Later steps read remote config and switches from that stored bean. On success it also
 * overwrites the static BaseRequest.HTTP_HOST, which affects every request issued afterwards.
 */
package com.tencent.estvbc.manager.flowtask;

import android.util.Log;

import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.http.gson.reflect.TypeToken;
import com.tencent.estvbc.httprequest.AuthRequest;
import com.tencent.estvbc.httprequest.BaseRequest;
import com.tencent.estvbc.httprequest.BaseResult;
import com.tencent.estvbc.httprequest.bean.BaseResp;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.AuthBean;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.L;

import java.util.Random;

/**
 * auth接口请求
 */
public class AuthRequestTask extends FlowTask<InitData> {

    private static final String TAG = "bcsdk_AuthReqTask";

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        // Start time for the elapsed milliseconds sent with each box_tv_auth event.
        final long startTime = System.currentTimeMillis();
        AuthRequest<AuthBean> authRequest = new AuthRequest<AuthBean>(data.msdkParam, data.initParamBean.nickName, data.initParamBean.avatarUrl);
        authRequest.doRequest(new TypeToken<BaseResp<AuthBean>>() {
        }.getType(), new BaseResult<AuthBean>() {
            @Override
            public void onResult(AuthBean authBean) {
                L.d(TAG, "auth接口请求成功");
                // Stored before the switch check, so authInfo is set even when the flow stops
                // below.
                data.authInfo = authBean;

                //开播开关
                if (!ESTUtil.getSwitch(authBean, "kaibo_switch")) {
                    L.e(TAG, "method init, kaibo_switch is close");
                    // Stops the flow; the tracking event after it reports result -1 with the
                    // elapsed time.
                    dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_AUTH_SWITCH_CLOSED.getValue(), "kaibo_switch is closed");
                    Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap("-1", "" + (System.currentTimeMillis() - startTime), "kaibo_switch is close"));
                    return;
                }

                //设置开播openId
                data.initParamBean.kaiboOpenId = authBean.kaibo_openid;
                //随机选取接口域名
                if (authBean.api_ap_list != null && authBean.api_ap_list.length > 0) {
                    // Uniform pick: with 3 hosts the index is 0, 1 or 2. A null or empty list
                    // keeps the current HTTP_HOST.
                    int index = new Random().nextInt(authBean.api_ap_list.length);
                    Log.d(TAG, "onResult, index is " + index + ", length is " + authBean.api_ap_list.length);
                    BaseRequest.HTTP_HOST = authBean.api_ap_list[index];
                }

                Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap("0", "" + (System.currentTimeMillis() - startTime), ""));
                // next() runs only after the host and kaiboOpenId are set, so the following steps
                // see both.
                dispatcher.next();
            }

            @Override
            public void onError(int status, String msg) {
                L.e(TAG, "auth请求失败:" + status);
                Track.getInstance().event("box_tv_auth", Track.getInstance().buildAdditionParamsMap(status + "", "" + (System.currentTimeMillis() - startTime), msg));
                // The HTTP status also goes to the tracking event as its result code.
                dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_AUTH_REQUEST_FAILED.getValue(), "auth请求失败:" + status);
            }
        });
    }
}
