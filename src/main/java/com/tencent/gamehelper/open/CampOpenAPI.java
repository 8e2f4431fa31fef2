/*
 * Process-wide entry point, held in the static instance, through which a host app opens the camp
 * app or shares a message to it. init must run first, because isInstall, sendMessage and the
 * browser check use the stored context, and contextCallback supplies the context that starts
 * activities. registerApp and setConfig must come before openCamp, since checkParameters rejects a
 * missing appId or config. openCamp either launches the camp app, hands the URL to a handler, or
 * opens a browser chooser. sendMessage launches the camp entry activity, and the result comes back
 * through CampAgentActivity, which reads the public callback field.
 */
package com.tencent.gamehelper.open;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.gamehelper.open.utils.QueryParamsUtils;

public class CampOpenAPI {

    /**
     * Eagerly created singleton; CampAgentActivity reaches the shared callback through it.
     */
    public static CampOpenAPI instance = new CampOpenAPI();
    public static String TAG = "CampOpenAPI";

    public static String CAMP_PACKAGE = "com.tencent.gamehelper.smoba";
    public static String CAMP_ENTRY_CLASS = "com.tencent.gamehelper.open.host.CampEntryActivity";
    public static String CAMP_META_VERSION = "open_sdk_version";

    public static String EXTRA_PACKAGE = "extra_package";
    public static String EXTRA_DATA = "extra_data";
    public static String ROUTE_TYPE = "route_type";
    public static String OPEN_SDK = "openSdk";

    public static String RESULT_CODE = "result_code";
    public static String RESULT_MESSAGE = "result_message";

    private String appId = null;
    private Context context = null;
    private Config config = null;
    private final SDKActivityManager activityManager = new SDKActivityManager();

    public CampCallback callback = null;
    public ContextCallback contextCallback = null;

    public void init(ContextCallback contextCallback, Context context) {
        this.contextCallback = contextCallback;
        this.context = context;
        Application application = (Application) context.getApplicationContext();
        // Unregistering first keeps repeated init calls from registering the same final manager
        // twice.
        application.unregisterActivityLifecycleCallbacks(activityManager);
        application.registerActivityLifecycleCallbacks(activityManager);
    }

    public void setConfig(Config config) {
        this.config = config;
        CampLog.i(TAG, "config:" + config);
    }

    Config getConfig() {
        return config;
    }


    public void openCamp(String schema, String scene, OpenInnerBrowserHandler handler, CampCallback campCallback){
        // Stored before validation, so it replaces any earlier callback even when this call fails
        // early.
        this.callback = campCallback;
        // checkParameters returns true on failure, after it has already reported the error to
        // campCallback.
        if (checkParameters(schema, campCallback)) {
            return;
        }

        boolean installCamp = isInstall();
        // Reports the raw schema, and the install state as 1 or 0, before the schema is rewritten.
        Reporter.reportOpenCampEvent(schema, scene, installCamp ? 1 : 0);
        String newSchema = QueryParamsUtils.generateParams(config, schema, scene, appId, installCamp);
        CampLog.i(TAG, "schema:" + schema + "new schema:" + newSchema);
        if (installCamp){
            try {
                Uri uri = Uri.parse(newSchema);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(ROUTE_TYPE, OPEN_SDK);
                // NEW_TASK lets the start succeed when the supplied context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contextCallback.getContext().startActivity(intent);
                // Success here means the launch was issued, not that the camp app handled the
                // schema.
                campCallback.onSuccess();
            } catch (Exception e) {
                campCallback.onFail(ErrorCode.ERROR_UNKNOWN, null);
                CampLog.e(TAG, "start camp entry activity error", e);
            }
            return;
        }

        // Only reached when the camp app is absent; a handler takes precedence over the system
        // browser.
        if (handler != null){
            handler.onOpenBrowser(newSchema);
            campCallback.onSuccess();
            return;
        }

        try {
            Uri uri = Uri.parse(newSchema);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(intent, "请选择浏览器");
            // Resolves the plain intent, not the chooser, so a null result means no installed app
            // can open the URL.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                contextCallback.getContext().startActivity(chooser);
                campCallback.onSuccess();
            } else {
                CampLog.e(TAG, "browser open failed. error:no enabled browser");
                campCallback.onFail(ErrorCode.ERROR_SCHEME_IS_ERROR, "schema格式不正确");
            }
        } catch (Throwable tr) {
            CampLog.e(TAG, "browser open failed. error:" + tr);
            campCallback.onFail(ErrorCode.ERROR_SCHEME_IS_ERROR, "schema格式不正确");
        }
    }

    private boolean checkParameters(String schema, CampCallback campCallback) {
        if (TextUtils.isEmpty(appId)) {
            campCallback.onFail(ErrorCode.ERROR_NOT_INIT_APP_ID, "appId不能为空");
            CampLog.d(TAG, "appId not init");
            return true;
        }

        if (config == null){
            campCallback.onFail(ErrorCode.ERROR_NOT_INIT_CONFIG, "config不能为空");
            CampLog.d(TAG, "config is null ");
            return true;
        }

        if (!TextUtils.isEmpty(schema) && (schema.startsWith(Constant.CAMP_ROUTER_PREFIX) && schema.length() > Constant.CAMP_ROUTER_PREFIX.length())) {
            return false;
        }
        campCallback.onFail(ErrorCode.ERROR_SCHEME_IS_ERROR, "schema不能为空");
        CampLog.e(TAG, "schema is not empty");
        return true;
    }


    public void registerApp(String appId) {
        this.appId = appId;
    }

    public void sendMessage(CampMessage thirdMessage, CampCallback callback) {
        CampLog.d(TAG, "sendMessage");
        if (TextUtils.isEmpty(appId)) {
            callback.onFail(ErrorCode.ERROR_NOT_INIT_APP_ID, null);
            CampLog.d(TAG, "appId not init");
            return;
        }

        Intent intent = new Intent();
        // The target is set by package and class, so only the camp entry activity can receive the
        // message.
        intent.setClassName(CAMP_PACKAGE, CAMP_ENTRY_CLASS);
        // Gives the receiver the caller's package name.
        intent.putExtra(EXTRA_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_DATA, thirdMessage);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // An absent package throws here, which yields ERROR_NOT_INSTALL_CAMP before the
            // version check could give ERROR_CAMP_NOT_SUPPORT.
            context.getPackageManager().getPackageInfo(CAMP_PACKAGE, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            callback.onFail(ErrorCode.ERROR_NOT_INSTALL_CAMP, null);
            CampLog.e(TAG, "getPackageInfo error", e);
            return;
        }

        if (!isVersionSupport()) {
            callback.onFail(ErrorCode.ERROR_CAMP_NOT_SUPPORT, null);
            CampLog.e(TAG, "camp version not support");
            return;
        }

        try {
            Reporter.reportShareStart();
            contextCallback.getContext().startActivity(intent);
        } catch (Exception e) {
            callback.onFail(ErrorCode.ERROR_UNKNOWN, null);
            CampLog.e(TAG, "start camp entry activity error", e);
        }
        // The callback is stored only after the start attempt, even when that attempt threw. The
        // early returns above leave the previous callback in place.
        this.callback = callback;
    }

    public boolean isInstall() {
        try {
            // getPackageInfo throws for an absent package, and the catch turns that into false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(CAMP_PACKAGE, PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (Exception e) {
            CampLog.e(TAG, "isInstall error", e);
            return false;
        }
    }

    public boolean isVersionSupport() {
        CampLog.d(TAG, "isVersionSupport");
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(CAMP_PACKAGE, PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                // Bundle.getInt gives 0 for missing meta-data, so only a positive open_sdk_version
                // value, such as 1, counts as supported.
                int version = applicationInfo.metaData.getInt(CAMP_META_VERSION);
                return version > 0;
            }
        } catch (Exception e) {
            CampLog.e(TAG, "isVersionSupport error", e);
        }
        return false;
    }

}
