/*
 * Flow step that decides which plugin zip the flow uses and records it, with its version, in
 * InitData.pluginZipFile and pluginVersion before calling dispatcher.next(). In debug mode with
 * local plugin update on, it first copies the content behind SettingConstants.PLUGIN into the
 * cache dir and uses that. If the switch is off or the copy fails, PluginFileFetcher runs with
 * asset seeding. When that fetch fails, an existing FilePath.FILE_PLUGIN still lets the flow
 * continue; only without it does the flow end in an error.
 */
package com.tencent.estvbc.manager.flowtask;

import android.content.Context;
import android.net.Uri;

import com.tencent.box.trackLite.Track;
import com.tencent.estvbc.SettingConstants;
import com.tencent.estvbc.host.flowTaskLib.FlowRecord;
import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.manager.download.FileFetcher;
import com.tencent.estvbc.manager.download.PluginFileFetcher;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.L;

import java.io.File;
import java.io.InputStream;

/**
 * 获取插件
 */
public class FetchPluginTask extends FlowTask<InitData> implements FlowRecord {

    private static final String TAG = "bcsdk_FetchPluginTask";
    /**
     * Needed for the content resolver, the cache dir and the fetcher's asset access.
     */
    private final Context mContext;

    public FetchPluginTask(Context context) {
        mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "FetchPluginTask start...");
        final long startTime = System.currentTimeMillis();

        //调试模式下插件Uri转为File
        if (data.localSwitch.Debug && data.localSwitch.isPluginLocalUpdate) {
            L.d(TAG, "localSwitch.isPluginLocalUpdate: true");
            // Declared outside try so that finally can close it whichever step fails.
            InputStream in = null;
            try {
                Uri pluginUri = Uri.parse(SettingConstants.PLUGIN);
                L.d(TAG, "pluginUri = " + pluginUri);
                in = mContext.getContentResolver().openInputStream(pluginUri);
                File localPlugin = new File(mContext.getCacheDir(), "estvbc-plugin-local.zip");
                FileUtils.writeFileFromIS(localPlugin, in, false);
                // If the file is still missing, or anything throws, control falls through to the
                // normal fetch.
                if (localPlugin.exists()) {
                    data.pluginVersion = ESTUtil.getPluginVersion(localPlugin);
                    data.pluginZipFile = localPlugin;
                    L.d(TAG, "local plugin file exists, pluginVersion = " + data.pluginVersion);
                    dispatcher.next();
                    return;
                }
            } catch (Exception e) {
                // Any exception, including a failed open of the Uri, is only logged.
                L.e(TAG, "加载本地插件失败:" + e.getMessage());
            } finally {
                FileUtils.closeIO(in);
            }
        }

        FileFetcher fileFetcher = new PluginFileFetcher();
        fileFetcher.setCallback(new FileFetcher.Callback() {
            @Override
            public void onSuccess(File file, long ver) {
                L.d(TAG, "PluginFile download success, version = " + ver);
                // Elapsed milliseconds since process started; the debug path sends no event.
                Track.getInstance().event("box_tv_getplugin", Track.getInstance().buildAdditionParamsMap("0", "" + (System.currentTimeMillis() - startTime), ""));
                data.pluginVersion = ver;
                data.pluginZipFile = file;
                dispatcher.next();
            }

            @Override
            public void onFail(String errorMsg) {
                L.d(TAG, "PluginFile download fail, error = " + errorMsg);
                Track.getInstance().event("box_tv_getplugin", Track.getInstance().buildAdditionParamsMap("-1", "" + (System.currentTimeMillis() - startTime), errorMsg));
                // Same path as the fetcher's local file; after a hash mismatch or a network error
                // it still holds the previous copy, if any.
                File local = FilePath.FILE_PLUGIN;
                if (local.exists()) { //尝试使用本地缓存插件
                    L.d(TAG, "PluginFile download fail, use local: " + local.getPath());
                    data.pluginVersion = ESTUtil.getPluginVersion(local);
                    data.pluginZipFile = local;
                    dispatcher.next();
                } else { //加载线上插件失败，本地缓存文件不可用
                    dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PLUGIN_DOWNLOAD_FAILED.getValue(), errorMsg);
                }
            }
        });
        // Mode 1 seeds from the bundled asset when the local plugin is missing.
        fileFetcher.start(mContext, 1);
    }
}
