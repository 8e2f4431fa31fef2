/*
 * Copies the values that earlier steps gathered in InitData into the shared PluginDataHolder
 * singleton. It then builds a fresh CommonInfo holding the MSDK parameters, the plugin and skin
 * versions as strings, the skin path, the HTTP host and the environment id, and calls next on the
 * dispatcher.
 */
package com.tencent.estvbc.manager.flowtask;

import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.httprequest.BaseRequest;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.CommonInfo;
import com.tencent.estvbc.shadow.common.PluginDataHolder;
import com.tencent.estvbc.utils.L;

public class InitPluginDataTask extends FlowTask<InitData> {

    private static final String TAG = "bcsdk_InitPluginData";

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "start InitPluginDataTask");
        // pluginZipFile and skinFilePath are dereferenced here without a null check, so both must
        // be set before this task runs.
        L.d(TAG, "Final Plugin File:" + input.pluginZipFile.getPath());
        L.d(TAG, "Final Skin File:" + input.skinFilePath.getPath());

        PluginDataHolder dataHolder = PluginDataHolder.getInstance();
        //盒子sdk数据
        dataHolder.initParam = input.initParamBean;
        dataHolder.localSwitch = input.localSwitch;
        dataHolder.authBean = input.authInfo;
        dataHolder.appConfig = input.appConfig;
        dataHolder.tabConfigBean = input.tabConfigBean;
        dataHolder.shouldSpBroadcasting = input.shouldSpBroadcasting;
        dataHolder.broadcastingProductId = input.broadcastingProductId;
        dataHolder.broadcastingEncoder = input.broadcastingEncoder;
        // authInfo must be non-null; a null here throws out of process, which has no catch, so
        // next is never reached.
        dataHolder.kaiboOpenID = input.authInfo.kaibo_openid;
        CommonInfo info = new CommonInfo();
        info.msdk_params = input.msdkParam;
        info.pluginVersion = String.valueOf(input.pluginVersion);
        info.skinVersion = String.valueOf(input.skinVersion);
        info.skinPath = input.skinFilePath.getPath();
        info.httpHost = BaseRequest.HTTP_HOST;
        info.envId = input.envId;
        dataHolder.commonInfo = info;
        dispatcher.next();
    }
}
