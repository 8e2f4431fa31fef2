/*
 * Loads recording defaults from the record_config.cfg asset into a Properties object once per
 * process and exposes them through typed getters. Each public getter ends up in
 * getProperty(String), which calls init() first, so the file is read lazily on the first lookup
 * from any thread. Values are strings converted by StringUtils.transStringToSafe with a
 * caller-supplied or fixed fallback. A key missing from the file reaches the typed getters as an
 * empty string.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;
import android.graphics.PointF;

import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.StringUtils;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DefaultSettings {
    private static final String TAG = "PSR DefaultSettings";

    // 用于读取默认录制参数的文件名
    private static final String RECORD_CONFIG_FILE_NAME = "record_config.cfg";

    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    // 默认的录制参数配置
    private static final String KEY_FREE_RECORD_MIN_DURATION = "FreeRecordMinDuration";
    private static final String KEY_HIGHEST_BITRATE = "HighestBitrate";
    private static final String KEY_NORMAL_BITRATE = "NormalBitrate";
    private static final String KEY_LOW_BITRATE = "LowBitrate";
    private static final String KEY_Reuse_SR_Permission = "ReuseScreenRecordPermission";
    private static final String KEY_SUPPORTED_GALLERY = "IsSupportGallery";
    private static final String KEY_SUPPORTED_INTERRUPT = "IsSupportRecordPauseAndRestart";
    private static final String KEY_ENABLE_MATER_MASK = "EnableWaterMask";

    private static final String KEY_SUPPORTED_MUSIC_IN_GAME = "IsSupportGameInnerMusic";
    private static final String KEY_MUSIC_ENGINE_IN_GAME = "GameInnerMusicEngine";
    private static final String KEY_BGM_AUDIO_COUNT = "BgmAudioCount";
    private static final String KEY_SUPPORTED_MEDIA_KEY_PROFILE = "IsSupportMediaKeyProfile";
    private static final String showForceStopRecordWarn = "ShowForceStopRecordWarn";

    /**
     * Null until init() runs loadAssetProperties; while it is null, the two-argument String
     * getProperty returns null.
     */
    private Properties mAssetProperties;
    private Context mContext;
    /**
     * Eagerly created singleton; mContext is filled in later by init(), not by the constructor.
     */
    private static final DefaultSettings mInstance = new DefaultSettings();
    /**
     * Volatile so the unlocked check in init() sees the write made inside the synchronized block
     * by another thread.
     */
    private volatile boolean isInit;

    public static DefaultSettings getInstance() {
        return mInstance;
    }

    public void init() {

        // Fast path without locking once loading has finished; the flag is checked again under the
        // lock, so two racing callers load the file only once.
        if(isInit){
            return;
        }
        if (mContext == null) {
            mContext = SRCommon.getContext();
        }
        synchronized (this){
            if(!isInit){
                loadAssetProperties(mContext.getApplicationContext());
                isInit = true;
            }
        }
    }

    private void loadAssetProperties(Context context) {
        // The Properties object is created before the asset is opened, so a missing or unreadable
        // file leaves an empty but non-null set, and every lookup then falls back to its default.
        mAssetProperties = new Properties();

        InputStream in = null;
        try {
            in = context.getAssets().open(RECORD_CONFIG_FILE_NAME);
            // Reading through a UTF-8 reader keeps non-ASCII values intact; loading the raw stream
            // would make Properties.load decode it as ISO-8859-1.
            mAssetProperties.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
            // ignore exception
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "load asset properties close failed: " + e);
            }
        }
    }
    /**
     * 读取默认的属性值，从录播内部的默认配置文件 record_config.cfg 里面读取
     * @param key
     * @return
     */
    public String getProperty(String key) {
        init();
        // An absent key yields an empty string here, not null, because the empty default is passed
        // on.
        return getProperty(key, "");
    }

    /**
     * 读取配置项，找不到时返回默认值；配置未加载时返回 null
     * @param key
     * @param defaultVal
     * @return
     */
    public String getProperty(String key, String defaultVal) {
        if (null == mAssetProperties) {
            return null;
        }
        String value = mAssetProperties.getProperty(key);

        // On a miss the same Properties set is queried again and the result is logged before the
        // default is applied.
        if (value == null) {
            value = mAssetProperties.getProperty(key);
            LogUtil.i(TAG, "try read from assets debug config: [" + key + "=" + value + "]");
        }

        if (value == null) {
            value = defaultVal;
        }

        return value;
    }

    public int getProperty(String key, int defaultVal) {
        String value = getProperty(key);
        int result = StringUtils.transStringToSafe(value, defaultVal);

        return result;
    }

    public boolean getProperty(String key, boolean defaultVal) {
        String value = getProperty(key);
        // An empty value, which is what a missing key produces, returns defaultVal without
        // conversion; for example, an absent EnableWaterMask key gives true.
        boolean result = defaultVal;

        if (value != null && !value.isEmpty()) {
            result = StringUtils.transStringToSafe(value, defaultVal);
        }

        return result;
    }

    /**
     * 获取手动录制模式的默认按钮位置
     * 该点的范围是，x， y的范围都是[0， 1]
     */
    public PointF getDefaultManualRecorderPosition() {
        String xStr = getProperty("x");
        String yStr = getProperty("y");
        float x = StringUtils.transStringToSafe(xStr, 0.0f);
        float y = StringUtils.transStringToSafe(yStr, 0.0f);

        // The configured y is flipped before returning, so a stored y of 0.2 becomes 0.8 while x
        // is kept as is; both are meant to lie in [0, 1].
        return new PointF(x, 1 - y);
    }

    public boolean isShowForceStopRecordWarn() {
        String isShowStr = getProperty(showForceStopRecordWarn);
        // Falls back to 1, so the warning is shown unless the converted value is something other
        // than 1.
        int isShowInt = StringUtils.transStringToSafe(isShowStr, 1);
        return isShowInt == 1;
    }

    public boolean getSupportMusicInGame() {
        return getProperty(KEY_SUPPORTED_MUSIC_IN_GAME, false);
    }

    public String getMusicEngineInGame() {
        return getProperty(KEY_MUSIC_ENGINE_IN_GAME);
    }

    /**
     * 获取背景音播放器数量
     */
    public int getBGMAudioCount(int defaultCount){
        return getProperty(KEY_BGM_AUDIO_COUNT, defaultCount);
    }

    /**
     * 获取录制的最小时长
     * @param defaultVal
     * @return
     */
    public int getFreeRecordMinDuration(int defaultVal) {
        int duration = getProperty(KEY_FREE_RECORD_MIN_DURATION, defaultVal);

        // A converted value of 0 or less is replaced by defaultVal, so the minimum duration is
        // positive whenever defaultVal is.
        if (duration <= 0) {
            duration = defaultVal;
        }

        return duration;
    }

    /**
     * 获取录制的最高码率
     * @param defaultVal
     * @return
     */
    public int getHighBitRate(int defaultVal) {
        return getProperty(KEY_HIGHEST_BITRATE, defaultVal);
    }

    /**
     * 获取录制的普通码率
     * @param defaultVal
     * @return
     */
    public int getNormalBitRate(int defaultVal) {
        return getProperty(KEY_NORMAL_BITRATE, defaultVal);
    }

    /**
     * 获取录制的低码率
     * @param defaultVal
     * @return
     */
    public int getLowBitRate(int defaultVal) {
        return getProperty(KEY_LOW_BITRATE, defaultVal);
    }

    /**
     * 获取是否支持相册功能
     * @return
     */
    public boolean getSupportGallery() {
        return getProperty(KEY_SUPPORTED_GALLERY, false);
    }


    /**
     * 获取是否支持录屏暂停录制功能
     * @return
     */
    public boolean getSupportInterrupt() {
        return getProperty(KEY_SUPPORTED_INTERRUPT, false);
    }

    /**
     * 获取是否开启水印
     * @return
     */
    public boolean getEnableWaterMask(){ return getProperty(KEY_ENABLE_MATER_MASK, true); }

    /**
     * 获取是否支持 MediaKeyProfile
     */
    public boolean getSupportMediaKeyProfile() { return getProperty(KEY_SUPPORTED_MEDIA_KEY_PROFILE, true); }
}
