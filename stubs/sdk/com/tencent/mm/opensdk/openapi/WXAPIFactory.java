package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

/**
 * Stand-in for the WeChat OpenSDK. WeChat itself is not here: registering needs an app id and the
 * WeChat package installed on the device, only a registered app reads WeChat's intents, and those
 * are read in this
 * stand-in's own form: an int extra "wx_type" (1 login answer, 4 show message, 6 launch, 19 mini
 * program answer) with "wx_openid", "wx_code" and "wx_ext_msg".
 */
public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * The appId and checkSignature arguments are not used in this stub, unlike the WeChat OpenSDK,
     * which keeps the app id and, when checkSignature is true, checks the WeChat app's signature
     * before it trusts the app.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered;

            @Override
            public boolean registerApp(String id) {
                if (id == null || id.isEmpty()) {
                    return false;
                }
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    registered = true;
                } catch (PackageManager.NameNotFoundException e) {
                    registered = false;
                }
                return registered;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!registered || intent == null || !intent.hasExtra("wx_type")) {
                    return false;
                }
                String openId = intent.getStringExtra("wx_openid");
                switch (intent.getIntExtra("wx_type", 0)) {
                    case 1:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra("wx_code");
                        return answer(handler, auth, openId);
                    case 19:
                        WXLaunchMiniProgram.Resp miniProgram = new WXLaunchMiniProgram.Resp();
                        miniProgram.extMsg = intent.getStringExtra("wx_ext_msg");
                        return answer(handler, miniProgram, openId);
                    case 4:
                        return request(handler, new ShowMessageFromWX.Req(), openId);
                    case 6:
                        return request(handler, new LaunchFromWX.Req(), openId);
                    default:
                        return false;
                }
            }
        };
    }

    private static boolean answer(IWXAPIEventHandler handler, BaseResp resp, String openId) {
        resp.openId = openId;
        handler.onResp(resp);
        return true;
    }

    private static boolean request(IWXAPIEventHandler handler, BaseReq req, String openId) {
        req.openId = openId;
        handler.onReq(req);
        return true;
    }
}
