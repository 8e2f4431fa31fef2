/*
 * getBase64StringFromBaseResp turns the auth buffer of a SendTdiAuth response into Base64 text. It
 * returns "" for any other response type or a null or empty buffer; getVAInfo always returns "".
 */
package com.syrotro.gcloud.msdk.pelronix.wechat;

import android.util.Base64;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendTdiAuth;

public class WeChatUtils {

    public static String getVAInfo() {

        return "";
    }

    public static String getBase64StringFromBaseResp(BaseResp resp) {
        String tdiExtInfo = "";
        if (!(resp instanceof SendTdiAuth.Resp)) {
            return tdiExtInfo;
        }
        SendTdiAuth.Resp tdiAuthResp = (SendTdiAuth.Resp) resp;
        if (tdiAuthResp.tdiAuthBuffer == null || tdiAuthResp.tdiAuthBuffer.length == 0) {
            return tdiExtInfo;
        }
        // Base64.DEFAULT wraps its output with newlines, so the text can contain line breaks.
        tdiExtInfo = Base64.encodeToString(tdiAuthResp.tdiAuthBuffer, Base64.DEFAULT);
        return tdiExtInfo;
    }
}
