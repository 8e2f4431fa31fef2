/*
 * Pairs a JSListener with a JSON string and forwards each WeChat request or response to it,
 * passing the string as the callback argument. WeChatAgentActivity calls it through its static
 * listener field. A null JSListener turns both forwards into no-ops.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WeChatListener {
    private String json;
    private JSListener listener;

    interface JSListener {
        void onReqListener(String callback, BaseReq baseReq);

        void onRespListener(String callback, BaseResp baseResp);
    }

    public WeChatListener(String json, JSListener listener) {
        this.json = json;
        this.listener = listener;
    }

    public void onReqListener(BaseReq baseReq) {
        if (listener != null) {
            this.listener.onReqListener(json, baseReq);
        }
    }

    public void onRespListener(BaseResp baseResp) {
        if (listener != null) {
            this.listener.onRespListener(json, baseResp);
        }
    }
}
