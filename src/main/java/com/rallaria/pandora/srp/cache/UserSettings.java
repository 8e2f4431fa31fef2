/*
 * Holds user-supplied recording settings in a process-wide, in-memory SparseArray keyed by the int
 * constants below; nothing is written to disk. Callers store values with the put overloads and
 * read them back with typed getters. A getter returns the caller's default, or an empty string,
 * when the key is absent or holds a different boxed type. Storing a key again replaces its earlier
 * value.
 */
package com.rallaria.pandora.srp.cache;

import android.util.SparseArray;

public class UserSettings {
    public static final int KEY_QUALITY_FLAG = 100001;
    public static final int KEY_VIDEO_PATH = 100002;
    public static final int KEY_AUDIO_SOURCE_TYPE = 100003;
    public static final int KEY_BGM_MIX_ENABLE = 100004;
    public static final int KEY_LOCK_POSITION = 100005;
    public static final int KEY_POSITION_X = 100006;
    public static final int KEY_POSITION_Y = 100007;
    public static final int KEY_OPEN_AUDIO = 100008;
    public static final int KEY_OPEN_VIDEO_DELETE = 100009;
    public static final int KEY_OPEN_RED_DOT = 100010;
    public static final int KEY_NEW_UPLOAD_VIDEO_ID = 100011;

    /**
     * A String key, so it cannot be used with the int-keyed put and get methods of this class.
     */
    public static final String MOMENT_VIDEO_SHARE_CLOSE_KEY = "moment_video_share_close_key";//开关：是否跳过分享操作

    public static final int KEY_OPEN_MOMENT_NEW_LABEL = 100012;
    public static final int KEY_OPEN_MANUAL_NEW_LABEL = 100013;
    public static final int KEY_OPEN_UPLOAD_DONE_LABEL = 100014;
    public static final int KEY_COMMON_CONFIG_INFO = 100015;
    public static final int KEY_COVER_WIDTH = 100016;
    public static final int KEY_COVER_HEIGHT = 100017;
    public static final int KEY_WATER_MARK_SRC = 100018;
    public static final int KEY_WATER_MARK_X = 100019;
    public static final int KEY_WATER_MARK_Y = 100020;
    public static final int KEY_HIGH_PERFORMANCE = 100021;    // 是否为高性能设备
    public static final int KEY_ORIENTATION_SUPPORT = 100022; // 设置是否支持横竖屏
    public static final int KEY_ACTIVITY_LAYER_SUPPORT = 100023; // 设置支持苹果自定义图层
    public static final int KEY_CODEC_PROFILE_HIGH_SUPPORT = 100024; // 编码是否支持高Profile
    public static final int KEY_CODEC_FRAME_RATE = 100025; // 编码帧率
    public static final int KEY_REUSE_PROJECTION_PERM = 100026; // 是否支持复用获取投屏截屏权限
    public static final int KEY_SYSTEM_AUDIO = 100027; // 是否支持系统音
    public static final int KEY_AUTO_PROFILE_LEVEL = 100028; // 是否开启自动profile匹配
    public static final int KEY_USE_SCREEN_MAX_SIZE = 100029; // 自适应分辨率
    public static final int KEY_SET_KEYPROFILE = 100030;

    /**
     * Keys are grouped in separate numeric ranges and must stay distinct across all groups, since
     * they share one SparseArray.
     */
    public static final int KEY_SHARE_RENDER_CONTEXT = 102201; // 渲染上下文是否共享
    public static final int KEY_CAPTURE_TEXTURE_ID = 102202; // 纹理id

    public static final int KEY_CST_QUALITY = 101100;//画质
    public static final int KEY_CST_BITRATE = 101200;//码率



    public static final int KEY_RESET_SCREEN_WIDTH = 101204; // 录制视频宽
    public static final int KEY_RESET_SCREEN_HEIGHT = 101205; // 录制视频高

    public static final int KEY_CAPTURE_TEXTURE_WIDTH = 103204; // 纹理宽
    public static final int KEY_CAPTURE_TEXTURE_HEIGHT = 103205; // 纹理高
    public static final int KEY_GAME_COLOR_SPACE = 103206; // 游戏色彩空间类型
    public static final int KEY_CAPTURE_TEXTURE_FLIP_Y = 103207; // Y轴翻转
    public static final int KEY_CAPTURE_TEXTURE_FORMAT = 103208; // 纹理格式
    public static final int KEY_COVER_COMPRESSION = 103209; // 封面是否需要压缩
    public static final int KEY_CHECK_SCREEN_SIZE = 103210; // 检测屏幕尺寸
    public static final int KEY_GAME_RENDER_API = 103202; // 游戏渲染API类型

    public static final int KEY_SCALE_RECORD_DIALOG_X = 103211; // 录制弹框缩放比例X
    public static final int KEY_SCALE_RECORD_DIALOG_Y = 103212; // 录制弹框缩放比例Y

    /**
     * Values keep the boxed type chosen by the put overload, and that type decides which getter
     * can read them back.
     */
    private static SparseArray<Object> mUserSettingCache = new SparseArray<>();

    /**
     * The overload is chosen at compile time: put(key, 720) stores an Integer, so getLong(key, 0L)
     * on it returns 0 rather than 720.
     */
    public static void put(int key, int val) {
        mUserSettingCache.put(key, val);
    }

    public static void put(int key, long val) {
        mUserSettingCache.put(key, val);
    }

    public static void put(int key, boolean val) {
        mUserSettingCache.put(key, val);
    }

    public static void put(int key, float val) {
        mUserSettingCache.put(key, val);
    }

    public static void put(int key, String val) {
        mUserSettingCache.put(key, val);
    }

    /**
     * Catches types without their own overload, such as a double literal: put(key, 1.5) stores a
     * Double, and getFloat then returns its default.
     */
    public static void put(int key, Object val) {
        mUserSettingCache.put(key, val);
    }

    /**
     * Returns null when the key was never stored.
     */
    public static Object getObject(int key) {
        return mUserSettingCache.get(key);
    }

    public static boolean getBoolean(int key, boolean defaultVal) {
        Object object = mUserSettingCache.get(key);
        // The instanceof test rejects both absent keys and values of another boxed type, returning
        // defaultVal instead of throwing ClassCastException.
        if (object == null || !(object instanceof Boolean)) {
            return defaultVal;
        }
        return (Boolean) mUserSettingCache.get(key);
    }

    public static float getFloat(int key, float defaultVal) {
        Object object = mUserSettingCache.get(key);
        // A Float written through put(int, float) passes; an Integer stored under the same key
        // gives defaultVal, with no numeric widening.
        if (object == null || !(object instanceof Float)) {
            return defaultVal;
        }
        return (Float) mUserSettingCache.get(key);
    }

    public static int getInt(int key, int defaultVal) {
        Object object = mUserSettingCache.get(key);
        // Only an Integer matches; a Long stored through put(int, long) or put(int, Object) falls
        // back to defaultVal.
        if (object == null || !(object instanceof Integer)) {
            return defaultVal;
        }
        return (Integer) mUserSettingCache.get(key);
    }

    public static long getLong(int key, long defaultVal) {
        Object object = mUserSettingCache.get(key);
        if (object == null || !(object instanceof Long)) {
            return defaultVal;
        }
        return (Long) mUserSettingCache.get(key);
    }

    public static String getString(int key) {
        Object object = mUserSettingCache.get(key);
        // Returns an empty string, never null, when the key is absent or holds a non-String value.
        if (object == null || !(object instanceof String)) {
            return "";
        }
        return (String) mUserSettingCache.get(key);
    }
}
