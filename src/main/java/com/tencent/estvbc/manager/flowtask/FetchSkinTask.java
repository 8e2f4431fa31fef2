/*
 * Flow step that decides which skin file the flow uses and records it, with its version, in
 * InitData.skinFilePath and skinVersion before calling dispatcher.next(). With debug mode and
 * local skin update both on, it first copies the content behind SettingConstants.SKIN into the
 * cache dir as est-local.skin and uses that. Otherwise, or when that copy fails, SkinFileFetcher
 * runs with asset seeding. A failed fetch still continues with FilePath.FILE_SKIN when it exists;
 * otherwise the flow stops with the skin download error code.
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
import com.tencent.estvbc.manager.download.SkinFileFetcher;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.L;

import java.io.File;
import java.io.InputStream;

/**
 * 获取皮肤
 */
public class FetchSkinTask extends FlowTask<InitData> implements FlowRecord {

    private static final String TAG = "bcsdk_FetchSkinTask";
    /**
     * Supplies the content resolver, the cache dir and the fetcher's asset access.
     */
    private final Context mContext;

    public FetchSkinTask(Context context) {
        mContext = context;
    }

    @Override
    public void process(final InitData data, final FlowTaskDispatcher<InitData> dispatcher) {
        L.d(TAG, "FetchSkinTask start...");
        final long startTime = System.currentTimeMillis();

        //调试模式下皮肤Uri转为File
        if (data.localSwitch.Debug && data.localSwitch.isSkinLocalUpdate) {
            L.d(TAG, "localSwitch.isSkinLocalUpdate: true");
            // Kept outside try so that finally closes it even when opening or copying throws.
            InputStream in = null;
            try {
                Uri skinUri = Uri.parse(SettingConstants.SKIN);
                L.d(TAG, "skinUri = " + skinUri);
                in = mContext.getContentResolver().openInputStream(skinUri);
                File localSkin = new File(mContext.getCacheDir(), "est-local.skin");
                FileUtils.writeFileFromIS(localSkin, in, false);
                // A missing file or any exception falls through to the regular fetch below.
                if (localSkin.exists()) {
                    data.skinFilePath = localSkin;
                    data.skinVersion = ESTUtil.getSkinVersion(localSkin);
                    L.d(TAG, "local skin file exists, skinVersion = " + data.skinVersion);
                    dispatcher.next();
                    return;
                }
            } catch (Exception e) {
                // Only logged; the flow is not stopped here.
                L.e(TAG, "加载本地皮肤失败:" + e.getMessage());
            } finally {
                FileUtils.closeIO(in);
            }
        }

        FileFetcher downloader = new SkinFileFetcher();
        downloader.setCallback(new FileFetcher.Callback() {
            @Override
            public void onSuccess(File file, long ver) {
                L.d(TAG, "SkinFile download success, version = " + ver);
                // Sends result 0 plus the milliseconds since process started; the debug path is
                // not tracked.
                Track.getInstance().event("box_tv_getskinkey", Track.getInstance().buildAdditionParamsMap("0", "" + (System.currentTimeMillis() - startTime), ""));
                data.skinVersion = ver;
                data.skinFilePath = file;
                dispatcher.next();
            }

            @Override
            public void onFail(String errorMsg) {
                L.d(TAG, "SkinFile download fail, error = " + errorMsg);
                Track.getInstance().event("box_tv_getskinkey", Track.getInstance().buildAdditionParamsMap("-1", "" + (System.currentTimeMillis() - startTime), errorMsg));
                // Same file the fetcher manages; a hash mismatch or a network failure leaves its
                // previous content, if any, in place.
                File local = FilePath.FILE_SKIN;
                if (local.exists()) { //尝试使用本地缓存皮肤
                    L.d(TAG, "SkinFile download fail, use local: " + local.getPath());
                    data.skinVersion = ESTUtil.getSkinVersion(local);
                    data.skinFilePath = local;
                    dispatcher.next();
                } else { //加载线上皮肤失败，本地缓存文件不可用
                    dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_SKIN_DOWNLOAD_FAILED.getValue(), errorMsg);
                }
            }
        });
        // Mode 1 seeds a missing local skin from the bundled asset.
        downloader.start(mContext, 1);
    }
}
