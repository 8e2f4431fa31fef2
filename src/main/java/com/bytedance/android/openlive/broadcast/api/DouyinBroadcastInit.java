/*
 * Loads the broadcast plugin and reports its progress, success or failure to the host's
 * sdkInitCallback. init registers the services and sets up logging and device-id switches. It then
 * either fetches the plugin over the network or loads it from params.pluginPath. The plugin
 * framework answers through PluginInitCallbackImpl, which on success runs parameter setup on a
 * shared background thread. The static isLoading and isReady flags are the shared state: init sets
 * isLoading, onSuccess and onFailed clear it, and only onSuccess sets isReady. Every report goes
 * through CallbackRunnable, which delivers it on the main looper.
 */
package com.bytedance.android.openlive.broadcast.api;

import android.os.Looper;
import android.util.Log;

import com.apm.applog.AppLog;
import com.bytedance.android.dy.sdk.api.DSTools;
import com.bytedance.android.dy.sdk.api.log.DYLogger;
import com.bytedance.android.dy.sdk.platform.PluginInitCallback;
import com.bytedance.android.dy.sdk.platform.ZeusPlatformUtils;
import com.bytedance.android.openlive.broadcast.BroadcastLoadingDialog;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastCallback;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastConfig;
import com.bytedance.android.openlive.broadcast.DouyinBroadcastParams;
import com.bytedance.android.openlive.broadcast.stub.dsapi.BroadcastApiServiceManager;
import com.bytedance.apm.common.utility.NetworkUtils;
import com.volcengine.zeus.apm.AbsApm;
import com.volcengine.zeus.apm.ApmUtils;

import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 初始化相关
 */
public class DouyinBroadcastInit {

  public static final String BROADCAST_PLUGIN_PACKAGE_NAME = "com.byted.broadcast.lite";

  private static volatile boolean isLoading = false;
  private static volatile boolean isReady = false;

  public static void init(DouyinBroadcastConfig config) {
    // 设置ds的日志
    if (config.params.isDebug) {
      DYLogger.openDebugMode();
    }
    // The guard only blocks calls made while a load is in progress. Once onSuccess or onFailed
    // clears isLoading, calling init again starts a new load.
    if (isLoading) {
      return;
    }
    isLoading = true;
    // 初始化provider映射
    BroadcastApiServiceManager.init();
    // 设置上报
    DouyinBroadcastParams params = config.params;
    // None of these APM hooks reports anything; each one only writes an error-level log entry with
    // a stack trace attached.
    ApmUtils.register(new AbsApm() {
      @Override
      public void init() {
        Log.e("ds_broadcast_logcat", "ApmUtils init", new RuntimeException("debug info"));
      }

      @Override
      public String getDid() {
        Log.e("ds_broadcast_logcat", "ApmUtils getDid", new RuntimeException("debug info"));
        return "";
      }

      @Override
      public void reportError(String type, Throwable t) {
        Log.e("ds_broadcast_logcat", "ApmUtils reportError", new RuntimeException("debug info"));
      }

      @Override
      public void monitorEvent(String serviceName, JSONObject category,
          JSONObject metric, JSONObject extra) {
        Log.e("ds_broadcast_logcat", "ApmUtils monitorEvent " + serviceName,
            new RuntimeException("debug info"));
      }
    });
    // AppLog
    if (params.disableOAId) {
      AppLog.setOAIdEnabled(false);
    }
    if (params.disableAndroidId) {
      AppLog.setAndroidIdEnabled(false);
    }
    // ZeusPlatformUtils
    ZeusPlatformUtils.addCustomTag("host_version_name", String.valueOf(1312));
    ZeusPlatformUtils.addCustomTag("host_version_code", String.valueOf(1312));
    // 初始化插件
    boolean autoFetchPlugin = params.autoFetchPlugin;
    // If the plugin framework is not yet set up, it is set up with the auto-fetch choice.
    // Otherwise a fetch is requested explicitly, and only when auto-fetch is on.
    if (!ZeusPlatformUtils.hasInitZeus) {
      ZeusPlatformUtils
          .initZeus(config.application, autoFetchPlugin, BROADCAST_PLUGIN_PACKAGE_NAME);
    } else {
      if (autoFetchPlugin) {
        ZeusPlatformUtils.fetchPlugin(BROADCAST_PLUGIN_PACKAGE_NAME);
      }
    }
    PluginInitCallbackImpl callback = new PluginInitCallbackImpl(config);
    if (autoFetchPlugin) {
      // Without a network the load fails at once with code 1, and no state check is started, so no
      // plugin callback will follow.
      if (!NetworkUtils.isNetworkAvailable(config.application)) {
        onFailed(config, 1, "autoFetchPlugin:false");
        return;
      }
      onUpdate(config, 1000, "on plugin fetch..");
      ZeusPlatformUtils.checkPluginState(BROADCAST_PLUGIN_PACKAGE_NAME, callback);
    } else {
      onUpdate(config, 1000, "on plugin load..");
      ZeusPlatformUtils.checkLocalPluginState(BROADCAST_PLUGIN_PACKAGE_NAME, params.pluginPath,
          callback);
    }
  }

  public static boolean isLoading() {
    return isLoading;
  }

  public static boolean isReady() {
    return isReady;
  }

  /**
   * Both flags are set before the callback is queued, so isReady already reads true when the
   * host's onSuccess runs.
   */
  private static void onSuccess(DouyinBroadcastConfig config) {
    isLoading = false;
    isReady = true;
    BroadcastLoadingDialog.onInitializeSuccess();
    DouyinBroadcastCallback callback = config.sdkInitCallback;
    if (callback != null) {
      new CallbackRunnable(callback, CallbackRunnable.SUCCESS, 0, null).execute();
    }
  }

  private static void onUpdate(DouyinBroadcastConfig config, int code, String message) {
    DouyinBroadcastCallback callback = config.sdkInitCallback;
    if (callback != null) {
      new CallbackRunnable(callback, CallbackRunnable.UPDATE, code, message).execute();
    }
  }

  /**
   * isReady is not touched here, so a failing retry after an earlier success leaves it true.
   */
  private static void onFailed(DouyinBroadcastConfig config, int code, String message) {
    isLoading = false;
    BroadcastLoadingDialog.onInitializeFail();
    DouyinBroadcastCallback callback = config.sdkInitCallback;
    if (callback != null) {
      new CallbackRunnable(callback, CallbackRunnable.FAILED, code, message).execute();
    }
  }

  /**
   * Carries one report to the host callback; type selects which callback method run invokes.
   */
  private static class CallbackRunnable implements Runnable {

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int UPDATE = 2;

    private final DouyinBroadcastCallback callback;
    private final int type;
    private final int code;
    private final String message;

    public CallbackRunnable(DouyinBroadcastCallback callback, int type, int code, String message) {
      this.callback = callback;
      this.type = type;
      this.code = code;
      this.message = message;
    }

    /**
     * Runs at once when the current thread owns the main looper; otherwise it posts itself through
     * DSTools' main handler and runs later on that handler's thread.
     */
    public void execute() {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        run();
      } else {
        DSTools.getMainHandler().post(this);
      }
    }

    @Override
    public void run() {
      switch (type) {
        case SUCCESS:
          callback.onSuccess();
          break;
        case FAILED:
          callback.onFailed(code, message);
          break;
        case UPDATE:
          // isLoading is read when the runnable runs, not when it was created. An update posted
          // before onSuccess or onFailed but run after them is therefore discarded.
          if (isLoading) {
            callback.onUpdate(code, message);
          }
          break;
      }
    }
  }

  /**
   * 插件初始化完成后，初始化参数回调给外面
   */
  private static class ParamsInitCallback extends DouyinBroadcastCallback {

    /**
     * Shifts every code reported from parameter setup by 2000; for example, a failure code 3
     * reaches sdkInitCallback as 2003.
     */
    private final int codeOffset = 2000;
    private final DouyinBroadcastConfig config;

    private ParamsInitCallback(DouyinBroadcastConfig config) {
      super();
      this.config = config;
    }

    @Override
    public void onSuccess() {
      DouyinBroadcastInit.onSuccess(config);
    }

    @Override
    public void onUpdate(int code, String message) {
      DouyinBroadcastInit.onUpdate(config, code + codeOffset, message);
    }

    @Override
    public void onFailed(int code, String message) {
      DouyinBroadcastInit.onFailed(config, code + codeOffset, message);
    }
  }

  /**
   * 插件初始化回调，成功后在后台线程初始化参数
   */
  private static class PluginInitCallbackImpl implements PluginInitCallback, Runnable {

    /**
     * Threads are named with a counter starting at 1, made non-daemon and given maximum priority.
     * A stack size of 0 leaves the size to the platform default.
     */
    private static class DefaultThreadFactory implements ThreadFactory {

      private final ThreadGroup group;
      private final AtomicInteger threadNumber = new AtomicInteger(1);
      private static final String NAME_PREFIX = "tob_douyin_broadcast_thread_init";

      DefaultThreadFactory() {
        group = new ThreadGroup("tob_douyin_broadcast_group");
      }

      @Override
      public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r,
            NAME_PREFIX + threadNumber.getAndIncrement(),
            0);
        if (t.isDaemon()) {
          t.setDaemon(false);
        }
        if (t.getPriority() != Thread.MAX_PRIORITY) {
          t.setPriority(Thread.MAX_PRIORITY);
        }
        return t;
      }
    }

    /**
     * One static single-thread executor serves every PluginInitCallbackImpl, so parameter setups
     * from repeated init calls run one after another, away from the framework's callback thread.
     */
    private static final ScheduledExecutorService sExecutor = Executors
        .newSingleThreadScheduledExecutor(new DefaultThreadFactory());

    private final int codeOffset = 1000;
    private final DouyinBroadcastConfig config;

    private PluginInitCallbackImpl(DouyinBroadcastConfig config) {
      super();
      this.config = config;
    }

    @Override
    public void onPluginInitSuccess() {
      onUpdate(config, 1000, "on plugin init finished");
      sExecutor.execute(this);
    }

    @Override
    public void run() {
      onUpdate(config, 1000, "start init params");
      // Fails with code 1004 when the lookup returns no IBroadcastApi.
      IBroadcastApi broadcastApi = BroadcastApiServiceManager.getBroadcastApi();
      if (broadcastApi == null) {
        onFailed(config, 1004, "IBroadcastApi");
      } else {
        // prepare receives the ParamsInitCallback before broadcastApi.init reads config.params and
        // config.callbackMap. Whatever prepare sets up on config is therefore in place when the
        // plugin starts.
        config.prepare(new ParamsInitCallback(config));
        broadcastApi.init(config.params, config.callbackMap);
      }
    }

    @Override
    public void onPluginInitFailed(String msg) {
      // Plugin load failures pass the framework's message through unchanged, with code 1003.
      onFailed(config, 1003, msg);
    }
  }
}
