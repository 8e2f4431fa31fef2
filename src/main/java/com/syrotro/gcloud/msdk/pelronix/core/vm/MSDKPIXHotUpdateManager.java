/*
 * Builds the request parameters for an applet hot update and hands them to a lazily created
 * embedded VM, which answers with the result. Callers run initParams first to fill the shared
 * static device, game and app IDs, then pass getHotUpdateParams output to HotUpdate. HotUpdate
 * checks that PxEmbedMgr has started before getHotUpdateVM creates the VM, loads its entrance
 * script and handshakes with it. The VM and its listener live in static fields and are reused by
 * every later call.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import com.syrotro.gcloud.msdk.pelronix.core.tdm.MSDKTDMNativeProxy;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxVmListener;
import com.pelronix.embedded.PxEmbedMgr;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPIXHotUpdateManager {

    // 是否为测试环境
    private static final boolean isTestEnv = false;
    /// 热更新请求地址(ProdEnv)
    private static final String faas_hotupdate_url_subfix =
            "backend_polaris/?namespace=Faas&fn=MatchCGI&env=prod&lg=javascript&pdr_appid=827&s=pandora";

    /**
     * Created once by getPxVMListener and then shared by every VM that asks for it.
     */
    private static IPxVmListener gPixHotUpdateListener = null;
    /**
     * Stays null until a VM passes the handshake, so after a failed handshake each call tries to
     * create one again.
     */
    private static MSDKPxVmWrapper gPxHotUpdateVm = null;


    /**
     * A new random UUID on every initParams call, so it is not stable across calls.
     */
    private static String deviceInfo = "";

    private static String gameID = "";

    private static String appID = "";

    /// 以下字段与后端交互使用
    private static final String TYPE = "type";
    /**
     * Upper-case constants here are JSON keys, and the matching lower-case constants are the
     * values sent under them.
     */
    private static final String type = "LoadAppletFile";// 类型

    private static final String DEVICE_INFO = "deviceInfo";
    private static final String ENVIRONMENT = "environment";// 环境

    private static final String GAME_ID = "gameid";
    private static final String APP_ID = "appid";

    private static final String APPLET_NAME = "appletName";
    private static final String appletName = "msdk";
    private static final String REQUEST_CGI = "requestCGI";
    private static final String CHANNEL = "channel";
    private static final String GAME_VERSION = "gameVersion";
    private static final String PRESET_VERSION = "presetVersion";
    private static final String ENTRY_NAME = "entryName";
    private static final String PRESET_ASSETS_PATH = "presetAssetsPath";

    // 渠道模块class文件路径格式
    private static final String PLUGIN_CLASS_PATH_FORMAT = "com.syrotro.gcloud.msdk.pelronix.%s.BuildConfig";

    /**
     * Until this runs, getHotUpdateParams sends gameid, appid and deviceInfo as empty strings.
     */
    public static void initParams() {
        deviceInfo = UUID.randomUUID().toString();
        gameID = String.valueOf(MSDKPIXINI.getGameID());
        appID = "0";
    }

    // 获取热更新请求的Params (PixUI传递给热更新VM)
    public static String getHotUpdateParams(String channelName, String entryName, String presetAssetsPath) {
        JSONObject jsonObject = new JSONObject();
        try {
            /// 公共参数
            jsonObject.put(TYPE, type);
            jsonObject.put(ENVIRONMENT, "1");
            jsonObject.put(GAME_ID, gameID);
            jsonObject.put(APP_ID, appID);
            jsonObject.put(DEVICE_INFO, deviceInfo);
            jsonObject.put(APPLET_NAME, appletName);
            jsonObject.put(PRESET_ASSETS_PATH, presetAssetsPath);
            jsonObject.put(ENTRY_NAME, entryName);
            // 版本号信息，取渠道模块 BuildConfig.VERSION_NAME，失败时使用默认值
            String gameVersion = "5.44.100.7675";
            // Channel name is lowercased into the package, e.g. "Foo" becomes
            // com.syrotro.gcloud.msdk.pelronix.foo.BuildConfig.
            String pluginModulePath = String.format(PLUGIN_CLASS_PATH_FORMAT, channelName.toLowerCase());
            // Any failure here, such as a missing class, a missing field or a non-String value,
            // keeps the default version and is only logged. A build without that channel module
            // still produces parameters.
            try {
                Class<?> clz = Class.forName(pluginModulePath);
                Field field = clz.getField("VERSION_NAME");
                // Passing null reads the static field.
                gameVersion = (String) field.get(null);
            } catch (Exception e) {
                MSDKLog.e("", "get plugin version failed : " + e.toString());
            }
            jsonObject.put(GAME_VERSION, gameVersion);
            // presetVersion always gets the same value as gameVersion.
            jsonObject.put(PRESET_VERSION, gameVersion);
            // 请求地址
            String requestCGI = String.format("%s/%s", MSDKPIXINI.getFaasHost(), faas_hotupdate_url_subfix);
            jsonObject.put(REQUEST_CGI, requestCGI);
            jsonObject.put(CHANNEL, channelName);
        } catch (JSONException e) {
            MSDKLog.e("", e.toString());
        }
        return jsonObject.toString();
    }

    /**
     * 获取热更新VM的监听器
     */
    public static IPxVmListener getPxVMListener() {
        // Lazy singleton: later calls return the same listener.
        if (null != gPixHotUpdateListener) {
            return gPixHotUpdateListener;
        }

        gPixHotUpdateListener = new IPxVmListener() {
            @Override
            public int OnExternalOpen(String newUrl, String p1, String p2, boolean isReplace,
                    IPxExternOpenListener pxExternOpenListener) {
                MSDKLog.e("",
                        "PixVM OnExternalOpen : " + newUrl + ", " + p1 + ", " + p2 + ", " + isReplace);
                // Every external open request only gets logged and answered with 0.
                return 0;
            }

            @Override
            public void OnExternalClose() {
                MSDKLog.e("", "PixVM OnExternalClose");
            }

            @Override
            public void OnLoadComplete(String url, int errCode) {
                MSDKLog.e("", "PixVM OnLoadComplete : " + errCode + ", " + url);
            }

            @Override
            public void OnInternalError(int errCode, String errMsg) {
                // Reports internal errors through MSDKTDMNativeProxy, tagged with vm "update". A
                // failure while reporting is logged and swallowed, so the callback does not throw
                // back into the VM.
                try {
                    MSDKLog.e("", "PixVM OnInternalError : " + errCode + ", " + errMsg);

                    Map<String, String> param = new HashMap<String, String>();
                    param.put("type", "OnInternalError");
                    param.put("vm", "update");
                    param.put("code", String.valueOf(errCode));
                    param.put("msg", errMsg);

                    MSDKTDMNativeProxy.innerReportLog("OnInternalError", param);
                } catch (Exception e) {
                    MSDKLog.e("", "PixVM report log error : " + e.getMessage());
                }
            }

            @Override
            public void OnMessage(String msg) {
                MSDKLog.d("", "OnMessage : " + msg);
            }

            @Override
            public void OnDestroy() {
                MSDKLog.e("", "OnDestroy");
            }
        };

        return gPixHotUpdateListener;
    }


    /**
     * 获取热更新VM实例，初始化失败时返回 null
     */
    public static MSDKPxVmWrapper getHotUpdateVM() {
        // 获取热更新VM实例
        if (gPxHotUpdateVm == null) {
            // Order matters here. The listener is attached before Init, and the entrance script is
            // loaded after Init, so the handshake below talks to a loaded script.
            gPxHotUpdateVm = new MSDKPxVmWrapper();
            gPxHotUpdateVm.SetPxVmListener(getPxVMListener());
            gPxHotUpdateVm.Init(false, -1);
            gPxHotUpdateVm.DoFile("asset://metaJs/applet_loader_entrance", -1);

            // Ready
            String vmID = "ready";
            // Handshake: the VM must answer "ok" within 5000. Otherwise (no answer, null, when the
            // VM was not created) it is destroyed and the field cleared, so the next call tries to
            // create it again.
            String strVmRet = gPxHotUpdateVm.SendMessage(vmID, gPxHotUpdateVm.VmId(), 5000);
            if (!"ok".equals(strVmRet)) {
                gPxHotUpdateVm.Destroy(-1);
                gPxHotUpdateVm = null;
                MSDKLog.e("", "MSDKPIX HotUpdate vm init failed, return null" + strVmRet);
            }
        }

        return gPxHotUpdateVm;
    }

    /**
     * 热更新Load入口
     *
     * @param hotUpdateParams 拼接好的参数传递给热更新VM
     * @param times 等待时间
     * @return 热更新VM返回的结果，失败时为 null
     */
    public static String HotUpdate(String hotUpdateParams, int times) {
        // If the embedding manager has not started, no VM is created and null is returned, the
        // same result as a failed VM.
        if (!PxEmbedMgr.IsStartUp()) {
            MSDKLog.e("", "MSDKPIX HotUpdate MSDKPxEmbedMgrWrapper is not start up");
            return null;
        }

        String strVmRet = null;
        // The first call, or the first after a failed handshake, can block for the 5000 handshake
        // before the request is sent.
        MSDKPxVmWrapper vm = getHotUpdateVM();
        if (vm != null) {
            // times is used as the SendMessage timeout, and the VM's reply is returned as it is.
            strVmRet = vm.SendMessage(hotUpdateParams, vm.VmId(), times);
        } else {
            MSDKLog.e("", "MSDKPIX HotUpdate gPxHotUpdateVm is null");
        }
        return strVmRet;
    }
}
