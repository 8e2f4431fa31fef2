/*
 * Starts the plugin preload for the archive in InitData.pluginZipFile and resumes the flow from
 * the callback rather than before returning. Completion reports a box_tv_loadplugin event with
 * code 0 and the elapsed milliseconds, then calls next. An error reports code -1 with the message
 * and fails with ERRCODE_SHADOW_PRELOAD_FAILED.
 */
package com.tencent.estvbc.manager.flowtask;

import android.content.Context;

import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.host.Shadow;
import com.tencent.estvbc.host.callback.BaseEnterCallback;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.utils.L;

import java.io.File;
import java.util.Map;

public class ShadowPreloadTask extends FlowTask<InitData> {
    private static final String TAG = "bcsdk_PreloadTask";
    private final Context context;


    public ShadowPreloadTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "shadow preload start");
        //preload时间统计
        long startTime = System.currentTimeMillis();
        String pluginZipFilePath = input.pluginZipFile.getAbsolutePath();
        L.d(TAG, "zip file path: " + pluginZipFilePath);
        // process returns right after this call; dispatcher.next or error is reached only through
        // the callback.
        Shadow.preload(context, pluginZipFilePath, new BaseEnterCallback() {
            @Override
            public void onEnterComplete() {
                //预加载结束
                L.d(TAG, "preload finish");
                Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("0", "" + (System.currentTimeMillis() - startTime), ""));
                dispatcher.next();
            }

            @Override
            public void onEnterError(String errorMsg) {
                //预加载失败
                L.d(TAG, "preload fail");
                Track.getInstance().event("box_tv_loadplugin", Track.getInstance().buildAdditionParamsMap("-1", "" + (System.currentTimeMillis() - startTime), errorMsg));
                dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_SHADOW_PRELOAD_FAILED.getValue(), "preload fail");
            }

            @Override
            public void onLoadComplete(Map<String, Object> map) {
                L.d(TAG, "preload onLoadComplete");
                //拿到libraryDir
                input.libraryDir = (File) map.get("libraryDir");
            }
        });
    }
}
