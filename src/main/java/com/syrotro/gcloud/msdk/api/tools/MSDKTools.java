package com.syrotro.gcloud.msdk.api.tools;

import com.syrotro.gcloud.msdk.api.message.JSMessageModel;
import com.syrotro.gcloud.msdk.api.message.MSDKArgumentType;
import com.syrotro.gcloud.msdk.api.message.MSDKMessageModel;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

public class MSDKTools {


    public static final int TOOLS_OBSERVER_ID = 901;
    public static final int TOOLS_GUEST_METHOID_ID = 914;
    public static final String KEY_GUEST_ID = "guestId";
    public static final String KEY_AUTHORIZED_URI = "authorizedUri";
    public static final String EXTERNAL_PROVIDER_PATH = "content://com.android.externalstorage.documents/document/primary:";
    public static final int GUEST_ID_LENGTH = 36;

    /**
     * 发送请求游客恢复信息的 消息
     */
    public static void requestRecoverGuest() {
        // The request names module "tools" and method "requestRecoverGuest" with no argument. It
        // is wrapped for the "game" target before being passed to the script VM.
        MSDKMessageModel messageModel = new MSDKMessageModel("tools", "requestRecoverGuest", "", MSDKArgumentType.MSDKArgumentType_VOID);
        JSMessageModel jsMessageModel = new JSMessageModel("", "game", messageModel.toJsonString());
        MSDKScriptVMManager.sendAsyncMessage(jsMessageModel.toJsonString());
    }


    /**
     * 获取指定渠道的登录openID
     *
     * @param pfKey 指定登录渠道
     * @return 数据内容
     */
    public native static String getLoginChannelOpenID(String pfKey);

    /**
     * 同步读取配置字段
     *
     * @param key 配置Key
     * @param def 默认值
     * @return 配置value
     */
    public static boolean getConfig(String key, boolean def) {
        // Booleans are stored as "1" and "0". Only an exact "1" reads as true, so a stored "true"
        // reads as false.
        String defStr = "0";
        if (def) {
            defStr = "1";
        }
        String retStr = MSDKTools.getConfig(key, defStr);
        boolean value = "1".equals(retStr);
        return value;
    }

    /**
     * 同步读取配置字段
     *
     * @param key 配置Key
     * @param def 默认值，解析失败时也返回该值
     * @return 配置value
     */
    public static int getConfig(String key, int def) {
        String defStr = String.valueOf(def);
        try {
            // Text that is not a number or is out of int range falls back to def instead of
            // throwing. An example is "3000000000". A null result also falls back, since
            // parseInt(null) throws NumberFormatException.
            int value = Integer.parseInt(getConfig(key, defStr));
            return value;
        } catch (NumberFormatException e) {
            MSDKLog.d("", "catch exception : " + e.getMessage());
            return def;
        }
    }

    /**
     * 同步读取配置字段
     *
     * @param key 配置Key
     * @param def 默认值，解析失败时也返回该值
     * @return 配置value
     */
    public static long getConfig(String key, long def) {
        String defStr = String.valueOf(def);
        try {
            // Same fallback rule for long. For example, "12.5" or an empty string returns def.
            long value = Long.parseLong(getConfig(key, defStr));
            return value;
        } catch (NumberFormatException e) {
            MSDKLog.d("", "catch exception : " + e.getMessage());
            return def;
        }
    }

    /**
     * 同步读取配置字段
     *
     * @param key    配置Key
     * @param defStr 默认值
     * @return 配置value
     */
    public native static String getConfig(String key, String defStr);


    /**
     * 获取媒介方渠道ID
     *
     * @return 数据内容
     */
    public native static String getConfigChannelID();

    /**
     * 获取 guestId
     *
     * @return guestId
     */
    public native static String getGuestId();





    /**
     * 设置guestId
     *
     * @param guestId guestId
     */
    public native static void setGuestId(String guestId);

    /**
     * 打开 deep link
     *
     * @param url deep link
     */
    public native static void openDeepLink(String url);

    /**
     * 是否安装了指定APP
     *
     * @param identifier APP的identifier
     */
    public native static boolean isAppInstalled(String identifier);

    /**
     * 在WebView中打开地址
     *
     * @param url 需要打开的地址
     */
    public native static boolean openPrajnaWebView(String url);

    /**
     * Prajna上报接口
     *
     * @param content 上报内容
     */
    public native static boolean reportPrajna(String content);

    /*
     * 设置工具模块回调
     */
    public native static void setToolsObserver(MSDKToolsObserver toolsObserver);

    /**
     * 转换短链接
     *
     * @param url      短链接
     * @param savePath 本地key
     */
    public native static boolean convertShortUrl(String url, String savePath);

}
