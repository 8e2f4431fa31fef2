/*
 * Flow step that starts a crash-reporting SDK found by reflection. The app id is picked by
 * matching this app's package name against the two bundle ids in the InitData.appConfig JSON. With
 * a crashSightUrl it tries the CrashSight CrashReport class first and sets its server URL before
 * init; otherwise it uses a Bugly CrashReport class. It never stops the flow: parse and reflection
 * failures are only logged, and dispatcher.next() runs after either outcome.
 */
package com.tencent.estvbc.manager.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.utils.L;
import com.tencent.estvbc.utils.StringUtils;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Bugly初始化服务
 */
public class InitBuglyTask extends FlowTask<InitData> {

    private static final String TAG = "bcsdk_InitBugly";

    private Context mContext;


    public InitBuglyTask(Context context) {
        this.mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        try {
            // A malformed appConfig throws here, which skips init but not next().
            JSONObject appConfig = new JSONObject(data.appConfig);

            String game_bundle_id = appConfig.optString("game_bundle_id");
            String tiyan_bundle_id = appConfig.optString("tiyan_bundle_id");

            String buglyId = null;
            String bundleId = mContext.getPackageName();
            // optString yields an empty string for a missing key; a package matching neither id
            // leaves buglyId null, and no SDK is started.
            if (TextUtils.equals(bundleId, game_bundle_id)) {
                buglyId = appConfig.optString("game_bugly_id");
            } else if (TextUtils.equals(bundleId, tiyan_bundle_id)) {
                buglyId = appConfig.optString("tiyan_bugly_id");
            }

            String crashUrl = appConfig.optString("crashSightUrl");
            if (StringUtils.isNotEmpty(buglyId)) {
                // Debug is on only when isDebug is exactly "1".
                initSDK(buglyId, crashUrl, TextUtils.equals(data.initParamBean.isDebug, "1"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached whether or not an SDK was found or started.
        dispatcher.next();
    }

    private void initSDK(String buglyId, String crashUrl, boolean isDebug) {
        L.d(TAG, "initSDK: buglyId = " + buglyId + ",crashSightUrl = " + crashUrl);
        // Any non-empty crashSightUrl selects the CrashSight path.
        if (StringUtils.isNotEmpty(crashUrl)) { //crashSight初始化
            invokeCrashSightSDK(buglyId, crashUrl, isDebug);
        } else { //bugly初始化
            invokeBuglySDK(buglyId, isDebug);
        }
    }

    //bugly初始化
    private void invokeBuglySDK(String buglyId, boolean isDebug) {
        try {
            Class class_crashReport = getCrashReport(false);
            if (class_crashReport != null) {
                L.d(TAG, "CrashReport is :" + class_crashReport);
                // getDeclaredMethod finds only methods declared on that class itself; the null
                // receiver makes this a static call.
                Method initCrashReport = class_crashReport.getDeclaredMethod("initCrashReport", new Class[]{Context.class, String.class, boolean.class});
                initCrashReport.invoke(null, new Object[]{mContext, buglyId, isDebug});
                L.d(TAG, "invokeBuglySDK初始化成功");
            }
        } catch (Exception e) {
            L.d(TAG, "invokeBuglySDK初始化失败:" + e.getMessage());
        }
    }

    private void invokeCrashSightSDK(String buglyId, String crashSightUrl, boolean isDebug) {
        try {
            Class class_crashReport = getCrashReport(true);
            if (class_crashReport != null) {
                L.d(TAG, "CrashReport is :" + class_crashReport);
                // The server URL is set before initCrashReport; if any call throws, the catch
                // below skips the remaining calls and logs the message.
                Method setServerUrl = class_crashReport.getDeclaredMethod("setServerUrl", new Class[]{String.class});
                setServerUrl.invoke(null, crashSightUrl);
                Method initCrashReport = class_crashReport.getDeclaredMethod("initCrashReport", new Class[]{Context.class, String.class, boolean.class});
                initCrashReport.invoke(null, new Object[]{mContext, buglyId, isDebug});
                L.d(TAG, "invokeCrashSightSDK初始化成功");
            }
        } catch (Exception e) {
            L.d(TAG, "invokeCrashSightSDK初始化失败:" + e.getMessage());
        }
    }

    /**
     * Tries CrashSight only when asked, then Bugly, then the Bugly MSDK variant; the first class
     * found wins, and null means no init runs.
     */
    private Class getCrashReport(boolean forCrashSight) {
        Class result = null;
        if (forCrashSight) {
            result = classForName("com.uqm.crashsight.crashreport.CrashReport");
        }

        if (result == null) {
            result = classForName("com.tencent.bugly.crashreport.CrashReport");
        }

        if (result == null) {
            result = classForName("com.tencent.bugly.msdk.crashreport.CrashReport");
        }
        return result;
    }

    /**
     * Only ClassNotFoundException is caught; a missing class yields null.
     */
    private Class classForName(String pathName) {
        Class result = null;
        try {
            result = Class.forName(pathName);
        } catch (ClassNotFoundException e) {
            L.d(TAG, pathName + " not found");
        }
        return result;
    }
}
