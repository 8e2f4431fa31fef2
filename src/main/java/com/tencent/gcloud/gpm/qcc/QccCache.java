/*
 * Stores Qcc results as ints in the private preferences file "apm_qcc_cache_sp". Values go under
 * caller-supplied keys, and a version number goes under the fixed key "apm_qcc_cache_version" in
 * the same file. Writes use commit, so the write finishes before the method returns. Reads report
 * a missing value as -111111 and a missing version as 0.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class QccCache {
    /*
     * 存取QCC结果对应的缓存
     */
    private Context mContext;

    public QccCache(Context context) {
        super();
        mContext = context;
    }

    /**
     * Returns without writing when the context or key is null. A caller key equal to
     * "apm_qcc_cache_version" would overwrite the stored version, because both kinds of entry
     * share one file.
     */
    public void writeQccValueCache(String key, int value) {
        if (mContext == null) {
            return;
        }

        if (key == null) {
            return;
        }

        SharedPreferences settings = mContext.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor == null) {
                return;
            }
            editor.putInt(key, value);
            editor.commit();
            GPMLogger.d("writeQualityCache");
        } else {
            GPMLogger.e("writeQualityCache error");
        }
    }
    public void writeQccVersionCache(int value) {
        if (mContext == null) {
            return;
        }

        SharedPreferences settings = mContext.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("apm_qcc_cache_version", value);
            editor.commit();
            GPMLogger.d("writeQualityCache");
        } else {
            GPMLogger.e("writeQualityCache error");
        }
    }

    /**
     * Returns -111111 when there is no context, no preferences, or no entry for the key, so a
     * caller cannot tell these cases apart.
     */
    public int readQccValueCache(String key) {
        if (mContext == null) {
            return -111111;
        }
        SharedPreferences settings = mContext.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (settings == null) {
            return -111111;
        }
        return settings.getInt(key, -111111);
    }
    /**
     * Returns 0 when the context or preferences are missing, or when no version has been written
     * yet.
     */
    public int readQccVersionCache() {
        if (mContext == null) {
            return 0;
        }
        SharedPreferences settings = mContext.getSharedPreferences("apm_qcc_cache_sp", Context.MODE_PRIVATE);
        if (settings == null) {
            return 0;
        }
        return settings.getInt("apm_qcc_cache_version", 0);
    }
}
