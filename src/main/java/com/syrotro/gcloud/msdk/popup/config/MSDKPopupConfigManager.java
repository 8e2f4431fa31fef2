/*
 * Loads popup configuration sets and keeps the current one in a holder that callers read through
 * getPopupConfigSet. loadPopupConfig builds the local set on the calling thread: it parses the
 * bundled assets config and the encrypted saved copy in the app files directory, merges the saved
 * copy with the assets set, and prunes unused HTML files and one-time display records.
 * startUpdateConfigSet then works on a background thread. It re-downloads content for invalid
 * configs in the held set, then fetches a remote set, merges it with the assets set, saves it
 * encrypted and puts it in the holder. Both paths share the cached assets set, and the update path
 * parses assets itself if loadPopupConfig has not run.
 */
package com.syrotro.gcloud.msdk.popup.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.network.MSDKPopupHttpUtils;
import com.syrotro.gcloud.msdk.popup.network.bean.PopupsInfoRet;
import com.syrotro.gcloud.msdk.popup.utils.FileUtils;
import com.syrotro.gcloud.msdk.popup.utils.HttpUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKCryptUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupSpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPopupConfigManager {
    private static final String POPUP_CONFIG_DIR = "popup";
    /**
     * Name of the saved, encrypted set, stored under the files directory in the "popup" subfolder.
     */
    private static final String POPUP_CONFIG_FILENAME = "MSDKPopup.config";
    /**
     * Assets-relative path of the bundled set, which is plain JSON rather than encrypted.
     */
    private static final String LOCAL_POPUP_CONFIG = POPUP_CONFIG_DIR + "/" + "MSDKPopupLocal.config";

    private Context context;
    /**
     * Bundled set used as the fallback for merging. It is null when the asset is missing, not
     * valid JSON, or not inited.
     */
    private MSDKPopupConfigSet assetsPopupConfigSet;
    /**
     * Written both from the calling thread in loadPopupConfig and from the update thread.
     */
    private MSDKModelHolder<MSDKPopupConfigSet> popupConfigSetHolder;

    public MSDKPopupConfigManager(Context context) {
        this.context = context;
        popupConfigSetHolder = new MSDKModelHolder();
    }

    /**
     * Returns whatever the holder last received; this class stores nothing before loadPopupConfig
     * or a successful update.
     */
    public MSDKPopupConfigSet getPopupConfigSet() {
        return popupConfigSetHolder.get();
    }

    /**
     * If neither a usable saved set nor an assets set exists, the holder is left unchanged.
     */
    public void loadPopupConfig() {
        MSDKPopupConfigSet localPopupConfigSet = loadLocalConfigSet();

        if (localPopupConfigSet != null) {
            popupConfigSetHolder.set(localPopupConfigSet);
        }
    }

    /**
     * The update thread runs two stages in order: it first repairs the currently held set, then
     * replaces it with a remote set if one is fetched and parsed.
     */
    public void startUpdateConfigSet() {
        Thread initPopupConfigThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MSDKPopupConfigSet localPopupConfigSet = popupConfigSetHolder.get();
                if (localPopupConfigSet != null) {
                    for (MSDKPopupConfig popupConfig : localPopupConfigSet.popupConfigs) {
                        // Only invalid configs that have HTML content and do not come from assets
                        // are re-downloaded.
                        if (!popupConfig.isValid()) {
                            if (popupConfig.contentType == MSDKPopupConfig.ContentType.HTML
                                    && !popupConfig.isAssetsConfig()) {
                                HttpUtils.Response ret = MSDKPopupHttpUtils.doGet(Uri.parse(popupConfig.uri));
                                if (ret != null
                                        && ret.status == 200
                                        && !TextUtils.isEmpty(ret.content)) {
                                    // Downloaded content is stored encrypted at the config's own
                                    // file path.
                                    String encryptContent = MSDKCryptUtils.encrypt(context, ret.content);
                                    FileUtils.write(popupConfig.getPopupFilePath(context), encryptContent.getBytes());
                                }
                                // Runs even when the download failed, so the config's validity
                                // reflects whatever file is now on disk.
                                popupConfig.checkLegality(context);
                            }
                        }
                    }
                    // Stores the same set object again after its configs may have been re-checked
                    // in place.
                    popupConfigSetHolder.set(localPopupConfigSet);
                }

                // On any fetch or parse failure this returns null, and the local set stays in the
                // holder.
                MSDKPopupConfigSet remotePopupConfigSet = checkAndUpdateConfigSet();
                if (remotePopupConfigSet != null) {
                    popupConfigSetHolder.set(remotePopupConfigSet);
                }
            }
        });
        initPopupConfigThread.setPriority(Thread.MAX_PRIORITY);
        initPopupConfigThread.start();
    }

    /**
     * Returns null when the file is missing or empty, when decryption yields empty text, or when
     * the JSON is invalid. If decryption passes back plaintext bytes through onUpdate, they are
     * re-encrypted and written over the same file.
     */
    private MSDKPopupConfigSet loadConfigSetFromFile(File f) {
        MSDKPopupConfigSet configSet = null;
        if (f.exists()) {
            byte[] encryptedContent = FileUtils.read(f);
            if (encryptedContent != null && encryptedContent.length > 0) {
                String decryptedContent = MSDKCryptUtils.decrypt(context, encryptedContent, new MSDKCryptUtils.OnUpdateEncryptionListener() {
                    @Override
                    public void onUpdate(byte[] fileData) {
                        String encryptContent = MSDKCryptUtils.encrypt(context, fileData);
                        FileUtils.write(f.getAbsolutePath(), encryptContent.getBytes());
                    }
                });
                if (!TextUtils.isEmpty(decryptedContent)) {
                    try {
                        JSONObject jsonConfigSet = new JSONObject(decryptedContent);
                        configSet = new MSDKPopupConfigSet(jsonConfigSet);
                    } catch (JSONException e) {
                        MSDKPopupLog.e(e.toString());
                    }
                }
            }
        }
        return configSet;
    }

    /**
     * Deletes every file in the HTML directory whose absolute path is not the popup file of a
     * non-assets config in the list. For example, with a downloaded config A and an assets config
     * B, only A's file survives. A null or empty list deletes nothing.
     */
    private void deleteNoUseConfigFile(ArrayList<MSDKPopupConfig> popupConfigs) {
        if (popupConfigs != null && popupConfigs.size() > 0) {
            File dir = MSDKPopupConfig.getHtmlFileDir(context);
            if (dir.exists() && dir.isDirectory()) {
                HashSet<String> configsFilePathSet = new HashSet<>(popupConfigs.size());
                for (MSDKPopupConfig popupConfig : popupConfigs) {
                    if (!popupConfig.isAssetsConfig()) {
                        configsFilePathSet.add(popupConfig.getPopupFilePath(context));
                    }
                }
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!configsFilePathSet.contains(file.getAbsolutePath())) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * The assets set is parsed and cached first. The saved set is used only if it parses and is
     * inited; it is then merged with the assets set, its records and files are pruned, and it is
     * legality-checked without a callback. Otherwise the assets set is returned, which may be
     * null.
     */
    private MSDKPopupConfigSet loadLocalConfigSet() {
        assetsPopupConfigSet = loadAssetsConfigSet();
        File sdCardPopupConfigFile = getMSDKPopupConfigFile();
        if (sdCardPopupConfigFile.exists()) {
            MSDKPopupConfigSet sdCardPopupConfigSet = loadConfigSetFromFile(sdCardPopupConfigFile);
            if (sdCardPopupConfigSet != null && sdCardPopupConfigSet.isInited()) {
                if (assetsPopupConfigSet != null) {
                    sdCardPopupConfigSet = checkEffectivenessAndMerge(sdCardPopupConfigSet, assetsPopupConfigSet);
                    // Pruning runs after the merge so that signatures of scenes added from assets
                    // count as still in use.
                    deleteRedundancyOneTimeRecords(sdCardPopupConfigSet, assetsPopupConfigSet);
                }

                // Runs even without an assets set, so file cleanup depends only on the saved
                // configs.
                deleteNoUseConfigFile(sdCardPopupConfigSet.popupConfigs);

                sdCardPopupConfigSet.checkLegality(context, null);
                return sdCardPopupConfigSet;
            }
        }

        return assetsPopupConfigSet;
    }

    /**
     * Returns a set only when the asset is non-empty, parses as a JSON object and comes out
     * inited; parse errors are logged and give null.
     */
    private MSDKPopupConfigSet loadAssetsConfigSet() {
        byte[] configData = FileUtils.readAssets(context, LOCAL_POPUP_CONFIG);

        if (configData != null && configData.length > 0) {
            try {
                JSONObject appConfig = new JSONObject(new String(configData));
                MSDKPopupConfigSet localConfigSet = new MSDKPopupConfigSet(appConfig);
                if (localConfigSet.isInited()) {
                    localConfigSet.checkLegality(context, null);
                    return localConfigSet;
                }
            } catch (JSONException e) {
                MSDKPopupLog.e(e.toString());
            }
        }

        return null;
    }

    /**
     * The remote payload is a bare JSON array, unlike the saved and assets files, which wrap it in
     * an object. Null is returned on a missing response, a nonzero code, an empty list string, a
     * JSON error or an uninited set.
     */
    private MSDKPopupConfigSet checkAndUpdateConfigSet() {
        PopupsInfoRet popupsInfoRet = MSDKPopupHttpUtils.getInfo();

        if (popupsInfoRet != null
                && popupsInfoRet.code == 0
                && !TextUtils.isEmpty(popupsInfoRet.popupsStr)) {
            try {
                JSONArray jsonPopups = new JSONArray(popupsInfoRet.popupsStr);
                MSDKPopupConfigSet remotePopupConfigSet = new MSDKPopupConfigSet(jsonPopups);
                if (remotePopupConfigSet.isInited()) {
                    // 为兜底配置，逻辑是以最新时间为基准，低配置侧不存在的场景添加进来，相同场景检查配置数据是否过时，如果有更新就取低配置的属性。
                    if (assetsPopupConfigSet == null) {
                        // The update can run before loadPopupConfig, or after an earlier assets
                        // load failed, so the assets set is parsed here if it is missing.
                        assetsPopupConfigSet = loadAssetsConfigSet();
                    }
                    remotePopupConfigSet = checkEffectivenessAndMerge(remotePopupConfigSet, assetsPopupConfigSet);
                    deleteRedundancyOneTimeRecords(remotePopupConfigSet, assetsPopupConfigSet);
                    // toJsonString returns an empty string if any config fails to serialize, in
                    // which case nothing is saved.
                    String content = remotePopupConfigSet.toJsonString();
                    if (!TextUtils.isEmpty(content)) {
                        String encryptContent = MSDKCryptUtils.encrypt(context, content);
                        if (!TextUtils.isEmpty(encryptContent)) {
                            // The saved file now holds the merged remote set, which the next
                            // loadLocalConfigSet reads back. A failed save is only logged, and the
                            // set is still returned.
                            FileUtils.write(getMSDKPopupConfigFile().getAbsolutePath(), encryptContent.getBytes());
                        } else {
                            MSDKPopupLog.e("encryptContent of remote popupConfigs is empty");
                        }
                    } else {
                        MSDKPopupLog.e("content of remote popupConfigs is empty");
                    }

                    // The callback downloads content for any configs that fail their legality
                    // check.
                    remotePopupConfigSet.checkLegality(context, new CheckPopupConfigCallback(context));
                    return remotePopupConfigSet;
                }
            } catch (JSONException e) {
                MSDKPopupLog.e(e.toString());
            }
        }

        return null;
    }


    /**
     * 将兜底配置合并到 src：src 中不存在的场景从兜底配置补入；同场景下 src 的 publish_time 比兜底配置旧时，用兜底配置覆盖
     *
     * @param src   待合并的配置集合
     * @param dest  兜底配置
     */
    private MSDKPopupConfigSet checkEffectivenessAndMerge(MSDKPopupConfigSet src, MSDKPopupConfigSet dest) {
        // If either set is null or not inited, src is returned untouched.
        if (src != null && dest != null) {
            if (src.isInited() && dest.isInited()) {
                for (MSDKPopupConfig destPopupConfig : dest.popupConfigs) {
                    // 用唯一场景标识作为检索维度
                    MSDKPopupConfig srcPopupConfig = src.sceneConfigMap.get(destPopupConfig.scene);

                    if (null == srcPopupConfig) {
                        // A clone is used so src never shares config objects with the assets set.
                        // The copy is added to the list and to both indexes so lookups find it.
                        MSDKPopupConfig copiedPopupConfig = destPopupConfig.clone();
                        src.popupConfigs.add(copiedPopupConfig);
                        src.sceneConfigMap.put(destPopupConfig.scene, copiedPopupConfig);
                        ArrayList<MSDKPopupConfig> sceneTypeConfigs = src.sceneTypeConfigMap.get(destPopupConfig.sceneType.id);
                        if (sceneTypeConfigs == null) {
                            sceneTypeConfigs = new ArrayList<>();
                            src.sceneTypeConfigMap.put(destPopupConfig.sceneType.id, sceneTypeConfigs);
                        }
                        sceneTypeConfigs.add(copiedPopupConfig);
                    } else {
                        // Example: a src publishTime of 100 against an assets value of 200
                        // overwrites src's config in place. An equal or newer src keeps its own
                        // data.
                        if (srcPopupConfig.publishTime < destPopupConfig.publishTime) {
                            srcPopupConfig.copy(destPopupConfig);
                        }
                    }
                }
            }
        }

        return src;
    }

    /**
     * Collects the sig of every ONCE-frequency config in the merged set and the assets set. It
     * then clears all stored "MSDKPopupFrequencyOnce" records except those sigs, so only records
     * for one-time popups that still exist are kept.
     */
    private void deleteRedundancyOneTimeRecords(MSDKPopupConfigSet mergedConfigSet, MSDKPopupConfigSet assetsConfigSet) {
        MSDKPopupLog.d("deleteRedundancyOneTimeRecords");
        HashSet<String> needRestoreSigs = new HashSet<>();
        for (MSDKPopupConfig popupConfig : mergedConfigSet.popupConfigs) {
            if (popupConfig.frequency == MSDKPopupConfig.Frequency.ONCE) {
                if (!needRestoreSigs.contains(popupConfig.sig)) {
                    needRestoreSigs.add(popupConfig.sig);
                }
            }
        }
        // The merged set is never null here, but the assets set can be.
        if (assetsConfigSet != null) {
            for (MSDKPopupConfig popupConfig : assetsConfigSet.popupConfigs) {
                if (popupConfig.frequency == MSDKPopupConfig.Frequency.ONCE) {
                    if (!needRestoreSigs.contains(popupConfig.sig)) {
                        needRestoreSigs.add(popupConfig.sig);
                    }
                }
            }
        }
        MSDKPopupSpUtils.deleteAllItemsWithout(context, "MSDKPopupFrequencyOnce", needRestoreSigs);
    }

    /**
     * Resolves to files/popup/MSDKPopup.config inside the app's private files directory.
     */
    private File getMSDKPopupConfigFile() {
        return new File(context.getFilesDir(), String.format("%s%s%s", POPUP_CONFIG_DIR, File.separator, POPUP_CONFIG_FILENAME));
    }

    /**
     * onSucc does nothing, and onFail tries to repair failing configs. It runs on the update
     * thread through checkLegality.
     */
    private static class CheckPopupConfigCallback implements ICheckPopupConfigCallback {
        private Context context;

        public CheckPopupConfigCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSucc() {
        }

        @Override
        public void onFail(ArrayList<MSDKPopupConfig> invalidConfigs) {
            for (MSDKPopupConfig popup : invalidConfigs) {
                // Unlike the startup repair, this covers rich text, HTML and plugin content, and
                // it does not skip configs that come from assets.
                if (popup.contentType == MSDKPopupConfig.ContentType.RICH_TEXT
                        || popup.contentType == MSDKPopupConfig.ContentType.HTML
                        || popup.contentType == MSDKPopupConfig.ContentType.PLUGIN) {
                    HttpUtils.Response ret = MSDKPopupHttpUtils.doGet(Uri.parse(popup.uri));
                    if (ret != null
                            && ret.status == 200
                            && !TextUtils.isEmpty(ret.content)) {
                        String encryptContent = MSDKCryptUtils.encrypt(context, ret.content);
                        FileUtils.write(popup.getPopupFilePath(context), encryptContent.getBytes());
                    }
                    // Re-checked whether or not the download succeeded.
                    popup.checkLegality(context);
                }
            }
        }
    }
}
