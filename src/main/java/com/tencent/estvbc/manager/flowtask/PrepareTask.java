/*
 * Prepares InitData for the later steps. It sets up file paths, loads the local switch file, and
 * picks the debug flag, HTTP environment, MSDK parameters, init parameters and encoder. It lets
 * debug switches override init values, registers a HostCaller on PluginDataHolder and starts the
 * Track reporting SDK. Any exception along the way is caught and reported as
 * ERRCODE_PREPARE_FAILED instead of calling next. Values come from the passed-in input as well as
 * from the InitData and ESTGameData singletons.
 */
package com.tencent.estvbc.manager.flowtask;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.box.trackLite.ContentProvider;
import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.ESTGameData;
import com.tencent.estvbc.manager.HostCaller;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.report.BoxParamProvider;
import com.tencent.estvbc.shadow.common.InitParamBean;
import com.tencent.estvbc.shadow.common.LocalSwitchBean;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.ESTPluginTool;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.L;
import com.tencent.estvbc.utils.MSDKUtil;

public class PrepareTask extends FlowTask<InitData> {
    private final static String TAG = "bcsdk_PrepareTask";
    private final Context context;

    public PrepareTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        try {
            //文件路径初始化
            FilePath.init(context);
            //读取本地开关配置
            InitData.getInstance().localSwitch = ESTPluginTool.readLocalSwitchBeanInFile(InitData.getInstance().localSwitch);
            LocalSwitchBean switchBean = InitData.getInstance().localSwitch;
            // Logging is turned on if either the local Debug switch is set or the game's
            // initParam.isDebug equals the string 1; any other value, including null, leaves the
            // switch alone deciding.
            L.DEBUG = switchBean.Debug || TextUtils.equals("1", ESTGameData.getInstance().initParam.isDebug);
            Log.d(TAG, "L.DEBUG = " + L.DEBUG);
            //ENV
            int envID = ESTPluginTool.initHttpEnv(input.localSwitch, ESTGameData.getInstance().initParam);
            input.envId = envID;
            //MSDK
            String msdkParam = MSDKUtil.getMsdkParam();
            // A non-empty msdkParam in the switch file replaces the value from MSDKUtil; null or
            // empty keeps the MSDKUtil value.
            if (null != switchBean.msdkParam && !switchBean.msdkParam.isEmpty())
                msdkParam = switchBean.msdkParam;
            input.msdkParam = msdkParam;
            //InitParam转换
            InitParamBean initParamBean = ESTGameData.getInstance().initParam;
            input.initParamBean = initParamBean;
            //本地开播编码器切换
            if (switchBean.broadcastingEncoder != null && !switchBean.broadcastingEncoder.isEmpty()) {
                input.broadcastingEncoder = switchBean.broadcastingEncoder;
            }
            //开关参数修改InitParam参数，以定制测试数据
            localParamReplaceInitParam(input.localSwitch, input.initParamBean);
            //初始化回调
            PluginDataHolder.getInstance().hostCaller = new HostCaller();
            initTrackSDK(input);
            dispatcher.next();
        } catch (Exception e) {
            L.e(TAG, "PrepareTask error : " + e.getMessage());
            dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PREPARE_FAILED.getValue(), "error:" + e.getMessage());
        }
    }

    private void localParamReplaceInitParam(LocalSwitchBean switchBean, InitParamBean initParamBean) {
        // Overrides apply only when Debug is on, and each field only when its switch value is
        // non-empty, so an empty customUid leaves gameUid as the game passed it.
        if (switchBean.Debug) {
            if (!TextUtils.isEmpty(switchBean.customOpenid)) {
                //openID替换
                initParamBean.openId = switchBean.customOpenid;
            }

            if (!TextUtils.isEmpty(switchBean.customUid)) {
                //uid替换
                initParamBean.gameUid = switchBean.customUid;
            }

            if (!TextUtils.isEmpty(switchBean.sdkAppId)) {
                initParamBean.sdkAppId = switchBean.sdkAppId;
            }
            if (!TextUtils.isEmpty(switchBean.secretKey)) {
                initParamBean.secretKey = switchBean.secretKey;
            }
            if (!TextUtils.isEmpty(switchBean.nickname)) {
                initParamBean.nickName = switchBean.nickname;
            }
        }
    }

    private void initTrackSDK(InitData input) {
        // Chooses the reporting app id from accountType: 2 selects wxAppId, while 1, any other
        // value or null selects appId.
        String appID;
        if (TextUtils.equals("1", input.initParamBean.accountType))
            appID = input.initParamBean.appId;
        else if (TextUtils.equals("2", input.initParamBean.accountType))
            appID = input.initParamBean.wxAppId;
        else
            appID = input.initParamBean.appId;
        ContentProvider cp = new ContentProvider.Builder(new BoxParamProvider())
                .setAttaId("YOUR_ATTA_ID")
                .setToken("YOUR_ATTA_TOKEN")
                .setAppID(appID)
                .setAppKey("YOUR_ATTA_ID")
                .setAppVersion("10190981006")
                .setOpenID(input.initParamBean.openId)
                .setUID("")
                .setAccType("openid")
                .setAreaId(input.initParamBean.areaId)
                .setBusiness("boxkaibo")
                .setDevice(Build.MANUFACTURER + "#" + input.initParamBean.model)
                .setBID("")
                .setGameId("")
                .setPartition(input.initParamBean.partition)
                .setRoleId(input.initParamBean.gameUid)
                .setSdkAppId(input.initParamBean.sdkAppId)
                .setRefer("")
                .build();

        // Track's debug mode follows only isDebug equal to 1, independent of the local Debug
        // switch that also feeds L.DEBUG.
        Track.getInstance()
                .setIsDebug(TextUtils.equals(input.initParamBean.isDebug, "1"))
                .setContentProvider(cp)
                .init(context);
    }
}
