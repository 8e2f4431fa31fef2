/*
 * Receives callbacks from the WeChat OpenSDK and sends the user back into the game's main
 * activity. onCreate and onNewIntent first try handleGameStickIntent. That method hands off to a
 * companion package when its signing-certificate MD5 matches one of two fixed values. Otherwise
 * the SDK parses the intent and calls onReq or onResp, which build a wake-up intent carrying
 * platform, openid and result extras. goBackToMainActivity copies those extras into a launch of
 * the main activity and finishes this one. The static listener and pluginDataCache are shared by
 * every instance and outlive each activity.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.tools.ConfigManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {

    private static final String MSDK_WECHAT_CHANNEL = WeChatConst.MSDK_WECHAT_CHANNEL;
    /**
     * Extra keys set on the wake-up intent that the main activity receives.
     */
    public static final String MSDK_WAKEUP_PLATFORM = "platform";
    public static final String MSDK_WAKEUP_OPENID = "openid";
    /**
     * Values stored under THIRD_REQ_RESULT: -1 when a request carried no openid, 0 for every
     * response and for requests with an openid.
     */
    private static int MSDK_ERRORCODE_UNKNOWN = -1;
    private static int MSDK_ERRORCODE_SUCCESS = 0;

    /**
     * Config key; only when its value is exactly "1" is the platform extra set on request wake-ups
     * that found no openid.
     */
    private static final String MSDK_WECHAT_IGNORE_EMPTY_CHANNEL_OPENID =
            "WECHAT_IGNORE_EMPTY_CHANNEL_OPENID";

    /**
     * Application meta-data key naming an activity class to launch instead of the package's
     * launcher activity.
     */
    private static final String CUSTOM_MAIN_ACTIVITY = "MSDK_GAME_ACTIVITY_CLASS_NAME";
    private static final String INI_VAL_ENABLE = "1";

    /**
     * Set in onCreate after the companion hand-off check; onNewIntent reuses it to parse later
     * intents.
     */
    private IWXAPI api;
    /**
     * Static, so one setListener call serves every instance; while it is null, login responses
     * wake the game directly.
     */
    private static WeChatListener listener;

    // 存储被拉起时返回的json数据.
    public static String pluginDataCache = "";

    /**
     * The companion hand-off check runs before the SDK is set up, so a matching intent never
     * reaches handleIntent. An intent the SDK does not recognise sends the user to the main
     * activity with that intent's extras.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d( "WeChatAgentActivity", "onCreate");

        // True means the hand-off was started and this activity is already finishing.
        if (this.handleGameStickIntent(this.getIntent())) {
            return;
        }
        String appId =
                ConfigManager.getInstance(this)
                        .readProperties(
                                WeChatConst.MSDK_WECHAT_CONFIG_SECTION,
                                WeChatConst.MSDK_WECHAT_APP_ID);
        api = WXAPIFactory.createWXAPI(this, appId, false);

        // registerApp binds the app id read from the WeChat config section; on failure the
        // activity is closed unless it is already finishing.
        if (!api.registerApp(appId) && !this.isFinishing()) {
            Log.e("WeChatAgentActivity", "register WeChat error , current app id is " + appId);
            finish();
        }

        Intent intent = getIntent();
        // handleIntent reports whether the intent held a WeChat message and, if so, passes it to
        // onReq or onResp.
        boolean ishanled = api.handleIntent(intent, this);
        Log.d( "WeChatAgentActivity", "onCreate ishanled: " + ishanled);
        if (!ishanled) {
            //微信被拉起之后如果没有处理微信消息, 则拉去拉起游戏主界面.
            goBackToMainActivity(this, getIntent());
        }
    }

    /**
     * Requests go to any registered listener first; the main activity is then relaunched with the
     * wake-up extras even when no openid was found.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        Log.d( "WeChatAgentActivity", "onReq");
        if (this.listener != null) {
            this.listener.onReqListener(baseReq);
        }

        //微信调起MSDK游戏时OnReq回调
        Intent intent = getWakeupIntent(baseReq);
        goBackToMainActivity(this, intent);
    }

    /**
     * Type 19 responses and listener-less login responses relaunch the game. Every response then
     * reaches the listener if one is set, and the activity finishes.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d( "WeChatAgentActivity", "onResp");
        // Responses of type 19 relaunch the main activity with result 0 whether or not a listener
        // is set.
        if (baseResp.getType() == 19) {
            Intent intent = getWakeupIntent(baseResp);
            goBackToMainActivity(this, intent);
        } else if (this.listener == null && baseResp instanceof SendAuth.Resp) { // 拉起微信OpenSDKListener未注册,且返回的是微信登录消息
            Log.d( "WeChatAgentActivity", "launch from WeChat, wake up with login info");

            // The login code goes into pluginDataCache, not the intent; only platform and openid
            // travel as extras, with a null openid sent as "".
            Intent intent = getIntent();
            intent.putExtra(MSDK_WAKEUP_PLATFORM, MSDK_WECHAT_CHANNEL);
            JSONObject authResult4JS = new JSONObject();
            // If put throws, the object stays empty and pluginDataCache becomes "{}".
            try {
                authResult4JS.put("code", ((SendAuth.Resp) baseResp).code);
            } catch (JSONException e) {
                Log.e("WeChatAgentActivity", e.getMessage());
            }
            pluginDataCache = authResult4JS.toString();
            intent.putExtra(MSDK_WAKEUP_OPENID, baseResp.openId == null ? "" : baseResp.openId);

            goBackToMainActivity(this, intent);
        }

        if (this.listener != null) {
            this.listener.onRespListener(baseResp);
        }

        // goBackToMainActivity may already have finished the activity; the check skips a second
        // finish.
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    /**
     * setIntent must come before the check so that getIntent, used by handleGameStickIntent and
     * both getWakeupIntent builders, returns the new intent rather than the one that created the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d( "WeChatAgentActivity", "onNewIntent start");

        super.onNewIntent(intent);
        setIntent(intent);

        if (this.handleGameStickIntent(this.getIntent())) {
            return;
        }

        if (!api.handleIntent(intent, this)) {
            goBackToMainActivity(this, intent);
        }
    }

    /**
     * Replaces the static listener for all instances; passing null makes onResp wake the game on
     * login responses again.
     */
    public static void setListener(WeChatListener wxlistener) {
        listener = wxlistener;
    }

    /**
     * Adds extras to the activity's current intent and returns that same object, so the extras
     * also stay on getIntent. The result is always 0; extMsg is copied only from
     * WXLaunchMiniProgram responses, else "".
     */
    private Intent getWakeupIntent(BaseResp baseResp) {
        Log.d( "WeChatAgentActivity", "getWakeupIntent start");
        Intent intent = this.getIntent();
        String messageExt = "";
        int ret = MSDK_ERRORCODE_SUCCESS;

        if (baseResp instanceof WXLaunchMiniProgram.Resp) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            messageExt = launchMiniProResp.extMsg;
        }

        intent.putExtra(MSDK_WAKEUP_PLATFORM, MSDK_WECHAT_CHANNEL);
        intent.putExtra("_wxobject_message_ext", messageExt);
        intent.putExtra("THIRD_REQ_RESULT", ret);

        return intent;
    }

    /**
     * Only show-message and launch requests supply an openid. Example: a launch request with
     * openid "abc" yields openid "abc", platform WeChat and result 0. With an empty openid the
     * result is -1, and platform is added only if the config flag is "1".
     */
    private Intent getWakeupIntent(BaseReq baseReq) {
        Log.d( "WeChatAgentActivity", "getWakeupIntent start");
        Intent intent = this.getIntent();
        String openId = "";
        int ret = MSDK_ERRORCODE_UNKNOWN;

        if (baseReq instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req smReq = (ShowMessageFromWX.Req) baseReq;
            openId = smReq.openId;
        } else if (baseReq instanceof LaunchFromWX.Req) {
            LaunchFromWX.Req lfReq = (LaunchFromWX.Req) baseReq;
            openId = lfReq.openId;
        }

        if (openId != null && !openId.isEmpty()) {
            ret = MSDK_ERRORCODE_SUCCESS;
            intent.putExtra(MSDK_WAKEUP_OPENID, baseReq.openId);
            intent.putExtra(MSDK_WAKEUP_PLATFORM, MSDK_WECHAT_CHANNEL);
        }

        // A config read that throws leaves the flag off, so the request proceeds without the
        // platform extra.
        try {
            String ignoreEmptyOpenIDStr =
                    ConfigManager.getInstance(this)
                            .readProperties(
                                    WeChatConst.MSDK_WECHAT_CONFIG_SECTION,
                                    MSDK_WECHAT_IGNORE_EMPTY_CHANNEL_OPENID);
            boolean ignoreEmptyOpenID = INI_VAL_ENABLE.equals(ignoreEmptyOpenIDStr);
            if (ignoreEmptyOpenID) {
                intent.putExtra(MSDK_WAKEUP_PLATFORM, MSDK_WECHAT_CHANNEL);
            }
        } catch (Exception ex) {
            // config read failures are ignored
        }
        intent.putExtra("THIRD_REQ_RESULT", ret);

        return intent;
    }

    /**
     * A non-empty meta-data value picks an explicit activity class; otherwise the package's
     * launcher intent is used. If no launcher intent exists it returns without starting anything
     * or finishing. All extras of the given intent are copied across.
     */
    private void goBackToMainActivity(Activity activity, Intent intent) {
        String customMainActivity =
                this.readFromAppLN(activity, CUSTOM_MAIN_ACTIVITY, "");

        Log.d( "WeChatAgentActivity", "custom main activity : " + customMainActivity);
        Intent descIntent;
        if (!customMainActivity.isEmpty()) {
            descIntent = new Intent();
            descIntent.setClassName(activity, customMainActivity);
        } else {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            descIntent = pm.getLaunchIntentForPackage(packageName);
            if (descIntent == null) {
                Log.e("WeChatAgentActivity", "getLaunchIntentForPackage return null, please check AndroidManifest.xml!");
                return;
            }
        }

        // setFlags drops any flags the launcher intent already carried before the two task flags
        // are applied.
        descIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        descIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (intent != null) {
            descIntent.putExtras(intent);
        }

        activity.startActivity(descIntent);
        // Because this finishes the activity, callers check isFinishing before finishing again.
        activity.finish();
    }

    /**
     * Reads a string from the application's manifest meta-data. The default is returned when there
     * is no package manager, no meta-data block, no value under the key, or the lookup throws one
     * of the caught exceptions.
     */
    private String readFromAppLN(Context context, String key, String defaultVal) {
        String value = defaultVal;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageItemInfo pii = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (pii.metaData != null) {
                    value = pii.metaData.getString(key, defaultVal); // key为配置的 data name 值
                }
            } catch (PackageManager.NameNotFoundException ex) {
                Log.d("WeChatAgentActivity", ex.getMessage());
            } catch (ClassCastException ex) {
                Log.d("WeChatAgentActivity", ex.getMessage());
            }
        }

        return value;
    }

    /**
     * Returns true only after starting the companion activity and finishing this one. It needs an
     * intent with extras, a transaction extra starting with "gamestick_launch", the companion
     * package installed with at least one signature, and a matching digest of its first signature.
     * Any failed step or thrown exception returns false, so normal WeChat handling continues.
     */
    private boolean handleGameStickIntent(Intent intent) {
        Log.d( "WeChatAgentActivity", "handleGameStickIntent start");
        try {

            if (intent == null || intent.getExtras() == null) {
                Log.d("WeChatAgentActivity", "intent is null");
                return false;
            }

            String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");

            Log.d(
                    "WeChatAgentActivity",
                    "WXEntryActivity _wxapi_baseresp_transaction:" + transaction);
            if (transaction == null || !transaction.startsWith("gamestick_launch")) {
                Log.d("WeChatAgentActivity", "transaction error");
                return false;
            }

            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // outer catch turns into false.
            PackageInfo packageInfo =
                    getPackageManager()
                            .getPackageInfo(
                                    "com.syrotro.gamestick",
                                    PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);

            if (packageInfo == null || packageInfo.signatures.length <= 0) {
                return false;
            }

            StringBuilder certMD5 = new StringBuilder();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(packageInfo.signatures[0].toByteArray());
            byte[] digestMD5 = md.digest();
            // Each byte is masked to 0..255 and written as two lowercase hex digits. For example
            // 0x0A gives "a", padded to "0a", and signed -57 masks to 199, giving "c7".
            for (byte b : digestMD5) {
                if (Integer.toHexString(0xFF & b).length() == 1) {
                    certMD5.append("0");
                    certMD5.append(Integer.toHexString(0xFF & b));
                } else {
                    certMD5.append(Integer.toHexString(0xFF & b));
                }
            }

            String ourMD5 = certMD5.toString();
            Log.d("WeChatAgentActivity", "certMd5 : " + ourMD5);

            // The 32-character digest must equal one of these two fixed strings, ignoring letter
            // case.
            if (!"7CC749CFC0FB5677E6ABA342EDBDBA5A".equalsIgnoreCase(ourMD5)
                    && !"00B1208638DE0FCD3E920886D658DAF6".equalsIgnoreCase(ourMD5)) {
                return false;
            }
            Log.d("WeChatAgentActivity", "certMd5 is match");
            // An implicit action intent limited by setPackage to the companion package, carrying
            // this app's package name under AuthPackageName.
            Intent intentForIpcAPP2 = new Intent();
            intentForIpcAPP2.setComponent(null);
            intentForIpcAPP2.setAction("com.syrotro.gamestick.wxtransactionac");
            intentForIpcAPP2.putExtra("AuthPackageName", this.getPackageName());

            intentForIpcAPP2.setPackage("com.syrotro.gamestick");
            startActivityForResult(intentForIpcAPP2, 1);
            // Finishing right after the start makes onCreate and onNewIntent return without
            // touching the SDK.
            finish();

        } catch (Exception ex) {
            Log.e("WeChatAgentActivity", ex.getMessage());
            return false;
        }
        return true;
    }
}
