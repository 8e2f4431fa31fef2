package com.tencent.estvbc.manager.flowtask;

import android.content.Context;

import com.tencent.estvbc.host.PluginManagerWrap;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.utils.L;

/**
 * Readies Shadow before the preload: creates the application's plugin manager and checks that the
 * plugin zip the fetch chose is there.
 */
public class ShadowPrepareTask extends FlowTask<InitData> {
    private static final String TAG = "bcsdk_PrepareShadow";
    private final Context context;

    public ShadowPrepareTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        PluginManagerWrap.getInstance(context);
        if (input.pluginZipFile == null || !input.pluginZipFile.isFile()) {
            L.e(TAG, "plugin zip missing: " + input.pluginZipFile);
            dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_SHADOW_PREPARE_FAILED.getValue(), "plugin zip missing");
            return;
        }
        dispatcher.next();
    }
}
