/*
 * Reads app_config.json out of the skin archive named by InitData.skinFilePath and stores its text
 * in InitData.appConfig before advancing the flow. Every failure ends in the same dispatcher.error
 * with the skin-parse error code: a missing archive, an empty or unreadable config, or any
 * exception thrown while extracting.
 */
package com.tencent.estvbc.manager.flowtask;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ParseSkinConfigTask extends FlowTask<InitData> {
    private final static String TAG = "bcsdk_ParsePlugin";
    private final Context context;

    public ParseSkinConfigTask(Context context) {
        this.context = context;
    }

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "ParsePluginInfoTask start...");
        long start = System.currentTimeMillis();
        try {
            File zipFile = input.skinFilePath;
            // When the archive does not exist, control skips this block and falls through to the
            // error call after the try.
            if (zipFile.exists()) {
                //读取皮肤包中的app_config
                String appConfig = loadAppConfig(FilePath.DIR_TMP, zipFile);
                // loadAppConfig returns an empty string on IOException, so this single check
                // covers both an empty file and a failed read.
                if (TextUtils.isEmpty(appConfig)) {
                    dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_SKIN_PARSE_FAILED.getValue(), "parse Plugin info error");
                    return;
                }
                long end = System.currentTimeMillis();
                L.d(TAG, "ParsePluginInfoTask end, cost = " + (end - start));
                input.appConfig = appConfig;
                dispatcher.next();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_SKIN_PARSE_FAILED.getValue(), "parse Plugin info error");
    }

    /**
     * Extracts the entry named app_config.json from the archive into sandboxTmpDir, then reads the
     * extracted file back as UTF-8 text.
     */
    private String loadAppConfig(File sandboxTmpDir, File zipFile) {
        File appConfigFile;
        try {
            FileUtils.copyFileFormZip(zipFile, "app_config.json", sandboxTmpDir);
            appConfigFile = new File(sandboxTmpDir, "app_config.json");
            String appConfig = FileUtils.readFile2String(appConfigFile, "UTF-8");
            L.d(TAG, "appConfig:" + appConfig);
            return appConfig;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Writes the bundled est.skin asset to dstFile, turning a false result from writeFileFromIS
     * into an IOException.
     */
    private void copyFromAssets(Context context, File dstFile) throws IOException {
        InputStream is = context.getAssets().open("est.skin");
        if (!FileUtils.writeFileFromIS(dstFile, is, false)) {
            throw new IOException();
        }
    }
}
