/*
 * Resolves one local resource file and its version for a subclass, which supplies the local path,
 * the seed sources, the remote update config and the version reader. start first seeds a missing
 * local file from assets or from a game-supplied path. It then compares the local version with the
 * remote config's ver. A newer remote file is downloaded, hash-checked and copied over the local
 * file; otherwise the local file is reported. The single Callback receives the result, either
 * before start returns or later from the HTTP download callback.
 */
package com.tencent.estvbc.manager.download;

import android.content.Context;

import com.tencent.estvbc.http.HttpClient;
import com.tencent.estvbc.http.HttpFileCallback;
import com.tencent.estvbc.manager.bean.UpdateCfg;
import com.tencent.estvbc.utils.ESTUtil;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.GsonUtils;
import com.tencent.estvbc.utils.L;
import com.tencent.estvbc.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 皮肤与插件获取流程：
 * 1、如果本地文件不存在则拷贝默认（游戏侧的）本地文件
 * 2、如果不存在本地文件也无默认本地文件时：
 * 2.1、下载线上最新版
 * 3、存在本地文件时：
 * 3.1、如果有更新的线上版本配置则尝试下载最新版：
 * 3.1.1 下载成功则选用最新版
 * 3.1.2 下载失败则回调失败
 * 3.2、最新版无配置则选用默认/本地文件
 */
public abstract class FileFetcher {
    public static final String TAG = "bcsdk_FileDownloader";
    /**
     * Only listener for results; while it is null, outcomes are dropped, so set it before start,
     * which can report synchronously.
     */
    private Callback mCallback;

    /**
     * resourceMode 1 seeds from the asset named by fileName(), 2 from fromGameFilePath(); any
     * other value skips seeding.
     */
    public void start(Context context, int resourceMode) {
        File local = localFile();

        if (!local.exists()) { //如果不存在本地文件尝试加载默认文件

            L.d(TAG, "resourceMode = " + resourceMode);
            if (resourceMode == 1) {
                copyFromAssets(context, fileName(), local);
            } else if (resourceMode == 2) {
                copyFromPath(fromGameFilePath(), local);
            }
        }

        // Read after seeding, so a freshly copied default counts as the local version.
        long localVersion = getFileVersion(local);
        //下载最新文件
        String updateCfgStr = updateCfg();
        if (StringUtils.isNotEmpty(updateCfgStr)) {

            UpdateCfg updateCfg = GsonUtils.fromJson(updateCfgStr, UpdateCfg.class);
            // Only a strictly newer remote version wins: remote ver 5 over local 4 downloads,
            // while remote 4 over local 4 keeps the local file.
            if (updateCfg.ver > localVersion) { //更新线上的最新版
                download(updateCfg);
                // Returns without a callback here; download reports the outcome.
                return;
            } else {
                L.d(TAG, "now version is newest: " + updateCfg.ver);
            }
        } else {
            //如果本地没有可用文件，也没有最新的，则初始化失败
            if (localVersion == ESTUtil.VERSION_UNKNOWN) {
                if (mCallback != null) {
                    mCallback.onFail("PluginFile not found!");
                }
                return;
            }
        }
        //直接选用本地文件
        if (mCallback != null) {
            mCallback.onSuccess(local, localVersion);
        }
    }

    private void download(final UpdateCfg updateCfg) {
        L.d(TAG, "download:" + updateCfg.toString());
        // Uses a random name in the temp dir, so the download never writes straight into the local
        // file.
        final File destFile = new File(FilePath.DIR_TMP, UUID.randomUUID().toString());
        HttpClient.getInstance().download(updateCfg.url, new HttpFileCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                FileUtils.byteArray2File(bytes, destFile);
                String hash = FileUtils.getFileHash256ToString(destFile);
                // The local file is replaced only when the SHA-256 string of the written bytes
                // equals the config hash; on a mismatch the previous local file stays untouched.
                if (updateCfg.hash.equals(hash)) {
                    FileUtils.copyFile(destFile, localFile());
                    if (mCallback != null)
                        mCallback.onSuccess(localFile(), updateCfg.ver);
                } else {
                    if (mCallback != null)
                        mCallback.onFail("downloadPlugin，hash wrong:" + hash);
                }
                // The temp file is deleted in both branches, after any copy.
                destFile.delete();
            }

            @Override
            public void onFail(final int errCode, final String errMsg) {
                if (mCallback != null)
                    mCallback.onFail("downloadPlugin， code = " + errCode + ",errorMsg =" + errMsg);
            }
        });
    }

    /**
     * An IOException is only printed and may leave the destination absent; start then goes on with
     * whatever getFileVersion reports.
     */
    private void copyFromAssets(Context context, String assetsName, File destFile) {
        L.d(TAG, String.format("copyFromAssets: assetsName = %s, destFile = %s", assetsName, destFile.getPath()));
        try {
            InputStream in = context.getAssets().open(assetsName);
            FileUtils.writeFileFromIS(destFile, in, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyFromPath(String srcFile, File localFile) {
        L.d(TAG, String.format("copyFromGame: srcFile = %s, destFile = %s", srcFile, localFile.getPath()));
        FileUtils.copyFile(new File(srcFile), localFile);
    }

    /**
     * 获取本地文件
     */
    abstract File localFile();

    /**
     * 获取远程文件配置信息
     */
    abstract String updateCfg();

    abstract String fileName();

    /**
     * 获取游戏侧提供的文件路径
     */
    abstract String fromGameFilePath();

    abstract long getFileVersion(File file);


    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * start invokes one of these, either before returning or from the download callback.
     */
    public interface Callback {
        void onSuccess(File file, long version);

        void onFail(String errMsg);
    }
}
