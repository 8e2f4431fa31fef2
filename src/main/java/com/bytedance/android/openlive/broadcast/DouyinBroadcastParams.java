/*
 * Public configuration fields with defaults: debug off, pause in background, plugin auto-download,
 * default plugin path, and OAID and Android ID collection enabled. versionCode is final and fixed
 * from BuildConfig.
 */
package com.bytedance.android.openlive.broadcast;

public class DouyinBroadcastParams {

    /**
     * 版本号
     */
    final public int versionCode = BuildConfig.TT_VERSION_CODE;
    /**
     * 是否为debug模式
     */
    public boolean isDebug = false;

    /**
     * 后台暂停，默认进行后台暂停
     */
    public boolean pauseWhenAppBackground = true;

    /**
     * 是否自动下载开播插件，默认true
     */
    public boolean autoFetchPlugin = true;

    /**
     * 开播插件地址的根目录，默认null
     */
    public String pluginPath = null;

    /**
     * 是否关闭OA ID获取。
     */
    public boolean disableOAId = false;

    /**
     * 是否关闭安卓ID获取。
     */
    public boolean disableAndroidId = false;

    /**
     * Both stay null unless the caller sets them.
     */
    public String appId = null;
    public String appName = null;
}
