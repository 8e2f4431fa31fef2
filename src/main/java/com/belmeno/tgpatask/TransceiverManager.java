/*
 * Runs a singleton network-measurement manager on Android. It validates init arguments, loads a
 * cloud control config from a local file or an HTTPS POST, and, when that config enables tasks,
 * drives a queue of command tasks on one background worker thread. Other public entry points start
 * QoS requests, local ping monitoring, RTT and packet-loss probing over a list of IPs, and a
 * single-host bandwidth probe; each runs on its own short-lived thread that reports through
 * ReportBase and an optional callback. Shared state lives in instance fields: controlConfig gates
 * most features, mContext marks that init has happened, and signalPipeCallback receives QoS
 * notices. One of the init methods has to run first, since most other entry points return an error
 * code or do nothing until a context is stored or the config switches are on.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.local.IpInfoQuery;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.StringUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all of its state as mutable fields on the one instance returned by getInstance(); several
 * public fields are read and written from the worker threads started below.
 */
public class TransceiverManager {
    /**
     * 游戏openid
     */
    public String openid = "";

    /**
     * sdk/qosservice版本号
     */
    public String version = ConfigConsts.VERSION;

    /**
     * 游戏包名
     */
    public String appid = "";
    /**
     * xid
     */
    public String xid = "";

    /**
     * 网络协议类型
     */
    public String netprottype = "";

    /**
     * 网络类型1G/2G/3G/4G/WIFI
     */
    public String netaccesstype = "";
    /**
     * localDns4
     */
    public String localDns4 = null;

    public String localDns6 = null;

    public String localIp4 = null;

    public String localIp6 = null;

    public String randomUrl = null;


    /**
     * Stays null until initBase passes its checks; start, the detect methods and getCloudControl
     * treat null as not yet initialized.
     */
    private Context mContext = null;
    /**
     * Created lazily by startLocalMonitor and set back to null by stopLocalMonitor, so at most one
     * monitor is held at a time.
     */
    private PingMonitor pingMonitorInstance = null;
    /**
     * RTT探测域名
     */
    public String rttDomain = null;


    /**
     * RTT探测事件ID
     */
    public String rttEventId = "";

    /**
     * Cleared to false at the start of each accepted detectNetDelayInfo call and polled by its
     * worker on every 20 ms pass; when true, the worker stops all probes and returns without a
     * callback or a report.
     */
    private boolean isDetectDelayCancelFlag = false;//是否需要取消网络连通测速

    private final String tag = ConfigConsts.LOG_TAG;
    /**
     * Queue walked by the worker thread in start. Entries stay in the list after they run, and
     * only their status decides whether they are picked again; rebuildTaskList replaces the whole
     * contents.
     */
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>(); //任务队列
    /**
     * Wall-clock milliseconds that rebuildTaskList compares against its 10 second minimum gap; it
     * starts at 0, so the first rebuild is never throttled.
     */
    public long lastQueryTaskCloudTime = 0;
    /**
     * Default callback for the one-argument local task methods and for the QoS threads'
     * notifySystemInfo; while it is null, those notices are skipped.
     */
    public  VmpCallback  signalPipeCallback = null;
    private Thread mThread = null; //任务线程
    /**
     * volatile so that stop() clearing it is seen by the worker loop's condition on its next pass.
     */
    private volatile boolean runningFlag = false; //任务运行标识
    /**
     * Scene passed to each AutoInitTask and reported as initMethod; initBase overwrites it and
     * updateScene can change it later.
     */
    public String scene = SceneID.START.getSceneID();//sdk初始化的场景值
    private BaseConfig baseConfig = new BaseConfig();//基础配置
    /**
     * Filled by parseCloudConfig; its switches gate start, stop, the QoS methods and local
     * monitoring.
     */
    private ControlConfig controlConfig = new ControlConfig();//云控配置
    /**
     * Set only at the end of initInnerModule, so a second init skips reporting, thread-pool and
     * config setup.
     */
    private volatile boolean hasInitInnerModule = false;//初始化标识

    /**
     * Private so the instance comes only from the holder class; the RTT domain set here is what
     * detectNetDelayInfo resolves when the caller supplies no IPs.
     */
    private TransceiverManager() {
        rttDomain = "speed-test.example";
    }

    /**
     * Returns the live object, so callers see later changes made by parseCloudConfig.
     */
    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /**
     * 接口-获取SDK管理器
     *
     * @return SDK管理器对象
     */
    public static TransceiverManager getInstance() {
        // Returns the same object on every call; nothing in this class replaces or resets it.
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * 接口-设置任务配置
     *
     * @param jsonConfig json格式配置
     */
    public synchronized void setTaskConfig(String jsonConfig) {
        // Parses into the existing BaseConfig under the manager's lock, the same lock init and
        // initByXid hold while initBase calls setHost.
        this.baseConfig.parseJson(jsonConfig);
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }


    public void updateScene(String scene) {
        // Only changes the field; queued tasks keep the scene they were built with, while the next
        // AutoInitTask made by rebuildTaskList picks up the new value.
        this.scene = scene;
    }
    
    /**
     * 接口-开启DEBUG模式
     *
     */
    public void enableDebugMode(){
        // Level 2 is also what initBase sets when the debug log file exists on external storage.
        LogUtil.setLevel(2);
    }

    /**
     * 接口-初始化
     *
     * @param openid  登录帐号标识
     * @param domain  上报域名
     * @param context android应用上下文
     */
    public synchronized void init(String openid, String domain, Context context) {
        // Each failed check logs and returns before any state changes, so a bad call leaves an
        // earlier init intact.
        if (TextUtils.isEmpty(openid)) {
            Log.e(tag, "userid is null!");
            return;
        }
        if (TextUtils.isEmpty(domain)) {
            Log.e(tag, "domain is null!");
            return;
        }
        if (context == null) {
            Log.e(tag, "context is null!");
            return;
        }
        // The local variable shadows the field; initBase stores it into the field.
        String scene = SceneID.MAIN_UI.getSceneID();
        initBase(openid, "", domain, context, scene);
    }


    /**
     * 接口-通过xid初始化
     *
     * @param xid     xid
     * @param domain  上报域名
     * @param context android应用上下文
     */
    public synchronized void initByXid(String xid, String domain, Context context) {
        // Unlike init, this method does not check domain; initBase rejects a missing or short one.
        if (TextUtils.isEmpty(xid)) {
            Log.e(tag, "xid is null!");
            return;
        }
        if (context == null) {
            Log.e(tag, "context is null!");
            return;
        }
        // Assigned here as well as inside initBase, so the field holds the start scene even when
        // initBase returns early on a bad domain.
        this.scene = SceneID.START.getSceneID();
        String scene = SceneID.START.getSceneID();
        initBase("", xid, domain, context, scene);
    }

    /**
     * 接口-初始化(带场景值)
     *
     * @param openid  登录帐号标识
     * @param xid     xid
     * @param context android应用上下文
     * @param scene   当前场景值
     * @param domain  上报域名
     */
    public void initBase(String openid, String xid, String domain, Context context, String scene) {
        // Either identifier is enough; both being empty is the only rejected combination.
        if (TextUtils.isEmpty(openid) && TextUtils.isEmpty(xid)) {
            Log.e(tag, "userid is null!");
            return;
        }
        if (context == null) {
            Log.e(tag, "context is null!");
            return;
        }
        // Domains shorter than three characters, such as "ab", are rejected; the stored host later
        // builds the https URLs for the cloud config and QoS requests.
        if (TextUtils.isEmpty(domain) || domain.length() < 3) {
            Log.e(tag, "domain is invalid!");
            return;
        }

        // A non-empty xid under 32 characters passes the identifier check above yet is not stored,
        // so the field keeps its previous value.
        if (!TextUtils.isEmpty(xid) && xid.length() >= 32) {
            this.xid = xid;
        }

        if (!TextUtils.isEmpty(openid)) {
            this.openid = openid;
        }

        // Always true at this point, since the check above already returned on an empty domain.
        if (!TextUtils.isEmpty(domain)) {
            baseConfig.setHost(domain);
        }

        // The context has to be set before initInnerModule, which reads it for the file directory
        // and for the shared-preferences thread.
        mContext = context;
        AppUtil.init(mContext);
        this.scene = scene;
        this.appid = mContext.getPackageName();
        // Checks for the file <external files dir>/TGPA/Log/<DEBUG_LOG_FILE>; its presence alone
        // turns on verbose logging.
        String logFileDir = FileUtil.getExFileDir(mContext);
        String debugLogPath = String.format("%s/TGPA/Log/%s", logFileDir, ConfigConsts.DEBUG_LOG_FILE);
        if (LogUtil.checkDebugLogFile(debugLogPath)) {
            Log.d(tag, "found log file. logfile path: " + debugLogPath);
            LogUtil.setLevel(2);
        }
        // Runs its setup at most once per process; repeated init calls still update identifiers,
        // scene and host, but not the cloud config.
        initInnerModule();
        // Seeds the queue only while it is empty, so later init calls do not append a second
        // AutoInitTask; addTaskList(-1, ...) appends at the end.
        if (this.taskList.size() == 0) {
            HashMap<String, String> extend_info = new HashMap<>();
            TNetCommandTask autoInit = new AutoInitTask("sdk", 0, "sdk", extend_info, this.scene);
            addTaskList(-1, autoInit);
        }

        // When the config came from the local file, it is already parsed here; when it is fetched
        // over HTTP on another thread, this check can run before the response is parsed and then
        // skip starting.
        if (controlConfig != null && controlConfig.getTaskAvailable()) {
            // Delay is in seconds: 5 schedules start after 5000 ms, 0 starts now, and a negative
            // value leaves starting to a later caller.
            final int delay = controlConfig.getDelayStartTime();
            if (delay > 0) {
                // A fresh Timer per call; the task cancels it first so its thread ends after the
                // single run.
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        try {
                            LogUtil.debug("init task will exe after %d seconds", delay);
                            // Anything thrown by start is swallowed so the timer thread ends
                            // quietly.
                            TransceiverManager.this.start();
                        } catch (Throwable ignored) {
                        }
                    }
                };
                timer.schedule(task, delay * 1000L);
            } else if (delay == 0) {
                start();
            } else {
                LogUtil.debug("init task will exe after from login to lobby.");
            }
        }

        // Logs the xid and openid parameters, not the fields, so a short xid shows here even
        // though it was not stored.
        LogUtil.i(tag, String.format("init over. version=%s, url=%s, xid=%s, openid=%s, appid=%s, scene=%s", getVersion(), getBaseConfig().getHost(), xid, openid, appid, this.scene));

        // Reported on every call that passes validation, whether or not start was triggered.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("initMethod", this.scene);
        ReportBase.report("init", dataMap);

    }

    /**
     * 内部接口-初始化任务和配置，只会生效一次
     */
    private synchronized void initInnerModule() {
        // The lock plus this flag make setup happen once across init, initByXid and direct
        // initBase calls.
        if (hasInitInnerModule) {
            LogUtil.d(tag, "inner module has been inited, don't repeat!");
            return;
        }
        // Reporting and the thread pool are initialized before any config parsing or network fetch
        // in this method.
        ReportBase.getInstance().init();
        ThreadPoolManager.getInstance().init();
        initBuglyShareInfo();


        String logFileDir = FileUtil.getExFileDir(mContext);
        String cloudConParam = String.format("%s/%s", logFileDir, ConfigConsts.CLOUDCONTROLFILE);
        // A cached file on external storage wins over the network, so the HTTP fetch happens only
        // when that file is absent; a parse error from the file is swallowed, and no fetch follows
        // it.
        if (FileUtil.checkFileExsits(cloudConParam)) {
            try {
                LogUtil.i(ConfigConsts.LOG_TAG, "get tgpacloud config by local file success.");
                String oldContent = FileUtil.getStringFromFile(cloudConParam);
                parseCloudConfig(oldContent);
            } catch (Exception ignored) {

            }
        } else {
            getCloudControl();
        }
        // Set even when the file parse failed or the fetch is still running, so later inits never
        // retry.
        hasInitInnerModule = true;
    }

    /**
     * 内部接口-获取待执行的任务数量
     *
     * @return 待执行的任务数量
     */
    private int getUnExecuteTaskNum() {
        int total = 0;
        for (TNetCommandTask task : taskList) {
            if (task.status == TaskStatus.TODO.getKey()//待执行
                    || task.status == TaskStatus.DOING.getKey()//正在执行
                    || task.status == TaskStatus.REDO.getKey())//重新再执行
            {
                total++;
            }
        }
        return total;
    }

    /**
     * 接口-注册回调
     *
     * @param callback 回调
     */
    public synchronized void registerCallback(VmpCallback callback) {
        // Replaces any earlier callback; passing null turns off QoS notices and makes the
        // one-argument local task methods return early.
        signalPipeCallback = callback;
    }

    /**
     * 内部接口-重建任务列表
     */
    private void rebuildTaskList() {
        // A rebuild is allowed only when nothing is pending, the list holds at most 100 entries,
        // and at least 10 seconds have passed since lastQueryTaskCloudTime.
        int unExecuteTaskNum = getUnExecuteTaskNum();
        if (unExecuteTaskNum > 0) {
            LogUtil.d(tag, String.format(Locale.ENGLISH, "failed, unexecuteTaskNum(%d) is not 0", unExecuteTaskNum));
            return;
        }
        // A list of more than 100 entries is left as it is; for example, 101 finished tasks block
        // every rebuild.
        if (taskList.size() > 100) {
            LogUtil.d(tag, String.format(Locale.ENGLISH, "failed, tasklist size(%d) is too long", taskList.size()));
            return;
        }

        //最短10秒请求一次
        int minInterval = 10000;
        long nowTime = System.currentTimeMillis();
        // Example: last=1,000,000 and now=1,005,000 give 1,010,000 > 1,005,000, so the rebuild is
        // skipped until 5 more seconds pass.
        if (this.lastQueryTaskCloudTime + minInterval > nowTime) {
            LogUtil.d(tag,
                    String.format(Locale.ENGLISH, "failed, query too frequently; last is %d, current is %d, min is %d",
                            this.lastQueryTaskCloudTime,
                            nowTime,
                            minInterval));
            return;
        }
        HashMap<String, String> extend_info = new HashMap<>();
        // Finished tasks are dropped and replaced by one fresh AutoInitTask built with the current
        // scene; its status then decides whether the worker loop runs it.
        this.taskList.clear();
        TNetCommandTask autoInit = new AutoInitTask("sdk", 0, "sdk", extend_info, this.scene);
        taskList.add(autoInit);

        LogUtil.i(tag, "success");
    }

    /**
     * 接口-获取SDK版本
     *
     * @return 版本号
     */
    public String getVersion() {
        return ConfigConsts.VERSION;
    }

    /**
     * 接口-获取SDK版本号
     *
     * @return 版本号
     */
    public int getVersionCode() {
        return ConfigConsts.VERSIONCODE;
    }

    /**
     * 接口-终止VMP
     *
     * @return 终止结果
     */
    public synchronized int stop() {
        // Uses the same config switch as start; when tasks are disabled, the thread and monitors
        // are left as they are and -1 is returned.
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "sdkValidable is false");
            return -1;
        }

        // Cleared before the interrupt so the worker's while condition fails even if a running
        // task does not notice the interrupt.
        runningFlag = false;
        if (mThread == null) {
            LogUtil.e(tag, "任务线程并没有被开启");
        } else {
            try {
                if (mThread.isAlive()) {
                    // interrupt only asks the thread to stop, so the log right after can still
                    // report it alive.
                    mThread.interrupt();
                    LogUtil.e(tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
                } else {
                    LogUtil.e(tag, "任务线程已经自动退出");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogUtil.e(tag, String.format("任务线程终止异常:%s", ex.toString()));
                // Returns 1 before the unregister calls, so on this path the base-station and
                // network monitors stay registered.
                return 1;
            }
        }
        // These calls pair with the register calls in start.
        BaseStationManager.getInstance().unregister();
        NetworkChangeMonitor.getInstance().unregister();
        return 0;
    }


    /**
     * 接口-启动VMP
     *
     * @return 启动结果
     */
    public synchronized int start() {
        // When the config disables tasks, nothing is registered and no thread is created.
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "releaseTask关闭");
            return -1;
        }
        if (mThread != null) {
            LogUtil.e(tag, "mThread is not null; mThread.isAlive:" + mThread.isAlive());
        } else {
            LogUtil.e(tag, "mThread is null");
        }

        // Requires an earlier successful initBase, which sets mContext and seeds taskList; openid
        // and appid start as empty strings, so those checks fail only if a caller assigns null to
        // the public fields.
        if (taskList.size() == 0 || mContext == null || openid == null || appid == null) {
            LogUtil.e(tag, "please init first!");
            return -1;
        }
        // Location is refreshed and both monitors registered on every call that passes the checks,
        // even when a worker is already alive.
        LocationUtil.refreshLocation(mContext);
        BaseStationManager.getInstance().register();
        NetworkChangeMonitor.getInstance().register();
        try {
            // A live worker is kept and 0 returned; a finished or never-started one is replaced by
            // a new thread.
            if (mThread == null || !mThread.isAlive()) {
                // Set before the thread starts so the loop condition is true on its first check.
                runningFlag = true;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs first on the worker: when every task is finished and the throttle
                        // allows, it swaps in a fresh AutoInitTask; otherwise the existing pending
                        // tasks are run.
                        rebuildTaskList();
                        while (runningFlag && getUnExecuteTaskNum() > 0) {
                            for (TNetCommandTask task : taskList) {
                                if (task.status == TaskStatus.TODO.getKey()//待执行
                                        || task.status == TaskStatus.DOING.getKey()//正在执行
                                        || task.status == TaskStatus.REDO.getKey())//重新再执行
                                {
                                    // All three checks must pass for the task to execute, but the
                                    // result is reported and the cache entry removed either way.
                                    if (task.checkState() && task.checkExecuteNum() && task.checkPramaResult()) {
                                        task.executeTask();
                                    }
                                    task.reportResult();//上报结果
                                    TaskCacheManager.getInstance().delTask(String.valueOf(task.taskID));//从本地缓存删除
                                    // Refreshes netaccesstype and netprottype after each task, so
                                    // the next task and startQos read current values.
                                    refreshNetworkInfo();

                                    //一次循环只执行一个任务
                                    break;
                                }
                            }
                        }
                    }
                }, "tranceiverTask");

                // An exception escaping the loop ends the worker with only a log line; runningFlag
                // stays true, and the next start sees a dead thread and creates a new one.
                mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LogUtil.e(tag, String.format("任务线程运行出现异常:%s", e.toString()));
                    }
                });
                mThread.start();
                LogUtil.e(tag, "任务线程已经被开启" + mThread.getState().toString());
            }
        } catch (Exception ex) {
            // Reset so a failed thread start does not leave the flag claiming a running worker.
            runningFlag = false;
            LogUtil.e(tag, String.format("任务线程开启出现异常%s", ex.toString()));
            return -1;
        }

        return 0;
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * -1 appends; a positive code inserts at that index, and ArrayList throws
     * IndexOutOfBoundsException if it exceeds the size; 0 and other negative codes add nothing.
     * Example: with 2 tasks, code 2 appends and code 3 throws.
     */
    public synchronized void addTaskList(int actionCode, TNetCommandTask task) {
        if (actionCode == -1) {
            taskList.add(task);
        } else if (actionCode > 0) {
            taskList.add(actionCode, task);
        }
    }

    /**
     * Called after each worker task and before each QoS start; startQos compares netaccesstype
     * with "4G" and "5G".
     */
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(mContext);
        netprottype = NetUtil.getNetworkProtocol();
    }

    /**
     * 内部接口-获取云控配置
     */
    private void getCloudControl() {
        // Fetches only when a context exists and the config's SDK switch is still off; once a
        // parsed config reports the SDK available, no further fetch is made.
        if (mContext == null || controlConfig.getSDKAvailable()) {
            return;
        }

        // The POST runs on its own named thread, so initInnerModule returns and sets its flag
        // before the config arrives.
        Thread tThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(ConfigConsts.LOG_TAG, "get tgpacloud by http");
                    HttpUtil tHttp = new HttpUtil();
                    // 3 second connect and read timeouts bound the fetch.
                    tHttp.setmConnectTimeout(3000);
                    tHttp.setmReadTimeout(3000);
                    String pkgName = mContext.getPackageName();
                    String deviceManufacturer = android.os.Build.MANUFACTURER;
                    String deviceModel = ReportBase.getInstance().getModel();
                    String deviceRelease = android.os.Build.VERSION.RELEASE;
                    int deviceVersion = Build.VERSION.SDK_INT;
                    String deviceBrand = Build.BRAND;
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    String pkgVersion = info.versionName;
                    String deviceName = Build.DEVICE;
                    String uniqueIdentifier = openid;
                    String postUrl = String.format("https://%s/%s", getBaseConfig().getHost(), ConfigConsts.CLOUDCONTROL_LOCATION);
                    // Form body of key=value pairs joined with &, carrying the package name,
                    // device build fields, the package version and openid as open_id.
                    String postbody = "sdk_type=task&plat_type=Android" +
                            "&pkg_name=" + pkgName +
                            "&manufacturer=" + deviceManufacturer +
                            "&model=" + deviceModel +
                            "&os_version=" + deviceRelease +
                            "&os_sdk=" + deviceVersion +
                            "&brand=" + deviceBrand +
                            "&pkg_version=" + pkgVersion +
                            "&device=" + deviceName +
                            "&open_id=" + uniqueIdentifier;

                    // Exceptions from the package lookup or the request are printed and leave the
                    // config unchanged.
                    String controlRes = tHttp.postForm(postUrl, postbody);
                    parseCloudConfig(controlRes);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }, "tranceiverControl");
        tThread.start();
    }

    /**
     * 内部接口-解析下发的云控配置
     *
     * @param secPkgJson 云控配置
     */
    private void parseCloudConfig(String secPkgJson) {
        // A body that is not valid JSON is treated as Base64 AES ciphertext and decrypted with the
        // key from NativeManager; valid JSON is used as it is.
        if (!StringUtil.isJSONValid(secPkgJson)) {
            secPkgJson = AESUtil.decryptFromBase64(secPkgJson, NativeManager.getInstance().getKey());
        }
        // A null here, such as a decryption that returned null, skips the whole config step, task
        // cache init included.
        if (secPkgJson != null) {
            LogUtil.i(tag, String.format("controlRes=%s", secPkgJson));
            try {
                JSONObject tSDKObj = new JSONObject(secPkgJson);
                // parseJson's boolean only picks the log line; a failed parse still goes on to the
                // cache init below.
                if (this.controlConfig.parseJson(tSDKObj)) {
                    LogUtil.i(tag, "parse control config ok");
                } else {
                    LogUtil.i(tag, "parse control config fail");
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
            // The task cache follows the config's cache switch, whether it came from the file or
            // by HTTP.
            TaskCacheManager.getInstance().init();
            if (controlConfig.getTaskAvailable()) {
                LogUtil.i(tag, "start enq task");
            }
            // With QoS enabled, the QoS history is cleared each time a config is parsed.
            if (controlConfig.getQosAvailable()) {
                LogUtil.i(tag, "clear qos record");
                QosService.getInstance().clearHistoryQos();
            }
        } else {
            LogUtil.i(ConfigConsts.LOG_TAG, "controlRes is null");
        }
    }

    /**
     * 接口-执行本地探测任务
     *
     * @param data 探测任务参数
     */
    public void localTaskApi(String data) {
        // Uses the registered callback; without registerCallback, this logs and does nothing.
        localTaskApi(data, signalPipeCallback);
    }

    /**
     * 接口-执行本地探测任务
     *
     * @param data          探测任务参数
     * @param signalPipeCB 回调函数
     */
    public void localTaskApi(String data, VmpCallback signalPipeCB) {
        if (signalPipeCB == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        // Hands the raw data string and the callback to LocalTaskFactory, which does the parsing
        // and running.
        LocalTaskFactory.start2Execute(data, signalPipeCB);
    }

    /**
     * 接口-执行本地探测任务
     *
     * @param data 探测任务参数
     */
    public void localTaskTapd(String data) {
        // Behaves the same as localTaskApi; both overload pairs end in
        // LocalTaskFactory.start2Execute.
        localTaskTapd(data, signalPipeCallback);
    }

    /**
     * 接口-执行本地探测任务
     *
     * @param data          探测任务参数
     * @param signalPipeCB 回调函数
     */
    public void localTaskTapd(String data, VmpCallback signalPipeCB) {
        if (signalPipeCB == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        LocalTaskFactory.start2Execute(data, signalPipeCB);
    }

    /**
     * 接口-开始本地监控
     *
     * @param ip          监控主机ip
     * @param extendData  扩展数据
     * @param vmpCallback 回调函数
     * @return 0表示启动成功，其他表示失败
     */
    public int startLocalMonitor(String ip, String extendData, VmpCallback vmpCallback) {
        // Returns ERROR_CONFIG_FUNC_CLOSE's key while the switch is off, before any QoS or ping
        // work begins.
        if (!controlConfig.getLocalMonitorAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "localMonitor功能未打开");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        // startQos only spawns a thread after its own checks, so the monitor starts without
        // waiting for the QoS request.
        startQos(ip);
        // An existing monitor is reused, so a second call hands the new ip to the same
        // PingMonitor.
        if (pingMonitorInstance == null) {
            pingMonitorInstance = new PingMonitor();
        }
        return pingMonitorInstance.startMonitor(ip, extendData, vmpCallback);
    }

    /**
     * 接口-终止本地监控
     *
     * @return 0表示终止成功，其他表示失败
     */
    public int stopLocalMonitor() {
        // Cancels all QoS through stopQos before stopping the monitor.
        stopQos("");
        if (pingMonitorInstance != null) {
            int ret = pingMonitorInstance.stopMonitor();
            pingMonitorInstance = null;
            return ret;
        } else {
            // Without a running monitor, this returns the same code as a disabled feature.
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
    }

    /**
     * 内部接口- QoS开启
     *
     * @param endIp 监控对端ip
     */
    public void startQos(String endIp) {
        // Rejects null and strings under four characters, such as "1.1"; any longer string is
        // passed on without address validation.
        if (endIp == null || endIp.length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return;
        }
        // getInstance() returns this same singleton, so these calls read this object's config.
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return;
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos配置获取失败");
            return;
        }
        if (TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().isEmpty()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qosType为空");
            return;
        }
        // Refreshed right before the check so a switch between Wi-Fi and mobile data is seen; only
        // "4G" or "5G" lets the request go ahead.
        TransceiverManager.getInstance().refreshNetworkInfo();
        if (!TransceiverManager.getInstance().netaccesstype.equals("4G") &&
                !TransceiverManager.getInstance().netaccesstype.equals("5G")) {
            LogUtil.i(tag, "qosService功能无法开启，当前没有使用4G或者5G网络");
            return;
        }

        Thread tThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Read again on the new thread; all the checks above ran on the caller's thread.
                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                boolean result2Tart = true;
                // Q_CLOUD refreshes the token and proceeds whatever the result; CMCC proceeds with
                // no refresh; CTCC proceeds only when the refresh returns true; any other type
                // stops here.
                switch (qosType) {
                    case ConfigConsts.Q_CLOUD_QOS:
                        QosService.getInstance().refreshSecurityToken();
                        break;
                    case ConfigConsts.CMCC_QOS:
                        LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "]");
                        break;
                    case ConfigConsts.CTCC_QOS:
                        result2Tart = QosService.getInstance().refreshSecurityToken();
                        if (!result2Tart) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，当前没有使用电信4G网络");
                        } else {
                            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                        }
                        break;
                    default:
                        result2Tart = false;
                        LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qosType:[" + qosType + "] is incorrect");
                        break;
                }
                if (!result2Tart) {
                    return;
                }
                // Any existing QoS for this ip is cleared before a new one is requested.
                QosService.getInstance().clearQosByIp(endIp);

                ArrayList<String> netData = new ArrayList<>();
                HashMap<String, String> record = new HashMap<>();
                // The ping probe runs only when detection is on and both frequency and duration
                // are positive, which also keeps the division below away from zero.
                Boolean qosDetect = (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() &&
                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 &&
                        TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0);
                if (qosDetect) {
                    try {
                        // Example: duration 10000 and frequency 1000 give 10 pings; a duration
                        // shorter than the frequency gives 0 and skips the ping.
                        int pingCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() /
                                TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if (pingCount > 0) {
                            byte[] pingSendBuffer = "123456789012345678".getBytes();
                            // The native ping's result string is added to netData and sent with
                            // the QoS request; the timeout comes from the same QoS config.
                            String pingRes = NativeManager.getInstance().ping(endIp, pingSendBuffer, pingCount, TransceiverManager.getInstance().
                                    getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().
                                    getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(pingRes);
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                        LogUtil.e(tag, String.format("prepare netData error:%s", err.toString()));
                    }
                }
                ArrayList<String> ipList = new ArrayList<>();
                ipList.add(endIp);
                // record collects the fields for the qosInfo report; dbm and cid are sent empty
                // here.
                record.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                record.put("ip", ipList.toString());
                record.put("netData", netData.toString());
                record.put("dbm", "");
                record.put("cid", "");
                QosStrategyReq req = new QosStrategyReq(ipList, netData, null);
                HttpUtil tHttp = new HttpUtil();
                // 10 second timeouts, longer than the cloud-config fetch.
                tHttp.setmConnectTimeout(10000);
                tHttp.setmReadTimeout(10000);
                String postUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), ConfigConsts.START_QOS);
                String postbody = req.generatePostParam();
                String qosEnqRes = tHttp.post(postUrl, postbody);
                // A null response is reported with ERROR_HTTP_RESP_NULL, and nothing is applied.
                if (qosEnqRes == null) {
                    record.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.report("qosInfo", record);
                    LogUtil.e(tag, "enq qos server response is null");
                } else {
                    LogUtil.i(tag, "enq qos server response is " + qosEnqRes);
                    try {
                        int qosDuration = 0;
                        String qosUuid = "";
                        String qosTag = "";
                        ArrayList<String> referIpList = new ArrayList<>();
                        HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();//key:ip, value:instanceId

                        JSONObject jsonObj = new JSONObject(qosEnqRes);
                        // Fields are read only when code is 0 and data is present; otherwise the
                        // defaults stay (empty uuid and tag, duration 0), and the ip is still
                        // tagged with the empty uuid below.
                        if (jsonObj.has("code") &&
                                jsonObj.getInt("code") == 0 &&
                                jsonObj.has("data")) {
                            qosUuid = jsonObj.getJSONObject("data").getString("uuid");
                            qosTag = jsonObj.getJSONObject("data").getString("tag");
                            qosDuration = jsonObj.getJSONObject("data").getInt("qosDuration");//单位为秒
                            // Clamps to 1..3600 seconds: 0 or 7200 become 3600, while 90 stays 90.
                            if (qosDuration > 3600 || qosDuration < 1) {
                                qosDuration = 3600;
                            }

                            // Only IPv4 entries are kept; they go into the report but are not
                            // passed to QosService.
                            JSONArray referIp = jsonObj.getJSONObject("data").getJSONArray("referIp");
                            for (int i = 0; i < referIp.length(); i++) {
                                String activeIp = referIp.getString(i);
                                if(NetUtil.isIPv4(activeIp)){
                                    referIpList.add(activeIp);
                                }
                            }
                            // Copies each pair as ip to instance id; a value that fails to parse
                            // skips only that key.
                            JSONObject qosIpInstanceIdMapObj = jsonObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                            Iterator<String> keys = qosIpInstanceIdMapObj.keys();
                            while (keys.hasNext()) {
                                try {
                                    String key = keys.next();
                                    String value = qosIpInstanceIdMapObj.getString(key);
                                    qosIpInstanceIdMap.put(key, value);
                                } catch (JSONException txp) {
                                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("parse qosIpInstanceMap failed:%s", txp.toString()));
                                }
                            }

                        }

                        // The event id and tag are stored on QosService even when the server code
                        // was not 0.
                        record.put("qosUuid", qosUuid);
                        QosService.getInstance().setQosEventId(endIp, qosUuid);
                        QosService.getInstance().setQosEventTag(qosTag);
                        record.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                        record.put("qosDuration", String.valueOf(qosDuration));
                        record.put("qosReferIp", referIpList.toString());
                        record.put("qosTag", qosTag);
                        JSONObject retMsg = new JSONObject();//供外部业务获取qos消息
                        JSONObject qosInfoJson = new JSONObject();
                        try {
                            // The first fill uses start time 0 and an empty duration; these are
                            // overwritten below only when at least one ip becomes active.
                            qosInfoJson.put("qosState", QosService.getInstance().isQosByDevice());
                            qosInfoJson.put("qosStartUnixTimestamp", 0);
                            qosInfoJson.put("qosDuration", "");
                            qosInfoJson.put("qosTag", qosTag);
                            qosInfoJson.put("qosUuid", qosUuid);
                            retMsg.put("qosInfo", qosInfoJson);
                            // addQosInfo is called only with a non-empty map and a positive
                            // duration; when the server code is not 0, the map is empty and no QoS
                            // is added.
                            if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                                ArrayList<String> activeIpList = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                if (activeIpList!=null) {
                                    record.put("qosRes", activeIpList.toString());
                                }
                                if (activeIpList != null && activeIpList.size() >= 1) {

                                    qosInfoJson.put("qosState", QosService.getInstance().isQosByDevice());
                                    // Start time is in Unix seconds, matching the duration in
                                    // seconds.
                                    qosInfoJson.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000L);
                                    qosInfoJson.put("qosDuration", qosDuration);
                                    retMsg.put("qosInfo", qosInfoJson);

                                    // Only logs; nothing else depends on this match.
                                    if (activeIpList.size() == 1 && activeIpList.get(0).compareToIgnoreCase(endIp) == 0) {
                                        LogUtil.i(tag, "qosed ip has been monitored");
                                    }
                                } else {
                                    LogUtil.i(tag, "none ip has been qos");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogUtil.i(tag, "Exception:" + ex.toString());

                        }
                        // The notice goes out whether or not QoS became active, carrying the state
                        // read from QosService.
                        if (TransceiverManager.getInstance().signalPipeCallback != null) {
                            TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(retMsg.toString());
                        }
                        // Reported with the success code even when the server code was not 0 or no
                        // ip became active; only a JSON parse failure switches to
                        // ERROR_HTTP_RESP_INVALID.
                        record.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                        ReportBase.report("qosInfo", record);
                    } catch (JSONException err) {
                        err.printStackTrace();
                        LogUtil.i(tag, String.format("parse qos server response failed:%s", err.toString()));
                        record.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                        ReportBase.report("qosInfo", record);
                    }
                }
            }
        });
        tThread.start();
    }

    /**
     * 内部接口-QoS停止
     *
     * @param endIp 监控对端ip
     */
    public void stopQos(String endIp) {
        // Does nothing while QoS is off in the config.
        if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
            return;
        }
        Thread tThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Cancels every QoS entry, then sends the callback a qosInfo with zero start, zero
                // duration and empty tag and uuid.
                QosService.getInstance().cancelQosAll();
                if (TransceiverManager.getInstance().signalPipeCallback != null) {
                    JSONObject retMsg = new JSONObject();//供外部业务获取qos消息
                    JSONObject qosInfoJson = new JSONObject();
                    try {
                        qosInfoJson.put("qosState", QosService.getInstance().isQosByDevice());
                        qosInfoJson.put("qosStartUnixTimestamp", 0);
                        qosInfoJson.put("qosDuration", 0);
                        qosInfoJson.put("qosTag", "");
                        qosInfoJson.put("qosUuid", "");
                        retMsg.put("qosInfo", qosInfoJson);
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(retMsg.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(tag, "Exception:" + e.toString());
                    }
                }
            }
        });
        tThread.start();
    }

    /**
     * 接口-查询IP所属运营商和地域信息
     *
     * @param ip                 待查询IP
     * @param queryIpInfoCallBack 回调
     */
    public void queryIpInfo(String ip, VmpCallback queryIpInfoCallBack) {
        // Creates a new IpInfoQuery per call, so separate queries share no query object.
        IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip, queryIpInfoCallBack);
    }

    /**
     * 接口-探测RTT
     *
     * @param rawNetworkInfoParam 云游戏探测参数
     * @param networkInfoCallback 回调函数
     * @return 探测任务启动结果
     */
    public int detectNetDelayInfo(NetworkInfoParam rawNetworkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        // Checks only the context; the config switches play no part in probing.
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));
        ArrayList<String> ips = new ArrayList<>();
        //如果以ip的方式发送，以将其作为默认配置，否则，走域名网络
        if (rawNetworkInfoParam.getIps() != null && rawNetworkInfoParam.getIps().size() != 0) {
            ips = rawNetworkInfoParam.getIps();
        } else {
            LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]use inner url to start detect");
            // A null domain, or one under five characters, ends the call with
            // ERROR_DATA_INIT_INVALID.
            if (rttDomain != null && rttDomain.length() >= 5) {
                try {
                    LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s", this.rttDomain));
                    // A one-element array carries the result out of the anonymous Runnable, since
                    // the locals it captures must be effectively final.
                    final InetAddress[][] lookupResult = new InetAddress[1][];
                    final String lookupDomain = this.rttDomain;
                    Thread lookupThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                lookupResult[0] = InetAddress.getAllByName(lookupDomain);
                            } catch (Exception lookupExp) {
                                lookupExp.printStackTrace();
                            }
                        }
                    });
                    lookupThread.start();
                    // join blocks the caller until the DNS lookup finishes, so this method's
                    // return waits on resolution even though probing runs on a later thread.
                    lookupThread.join();
                    InetAddress[] allIpList = lookupResult[0];
                    // If the lookup fails, the list stays empty, and the 1-50 check below returns
                    // ERROR_PARAM_TASK_INVALID.
                    if (allIpList != null) {
                        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d", allIpList.length));
                        for (InetAddress inetAddress : allIpList) {
                            ips.add(inetAddress.getHostAddress());
                        }
                    } else {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]getAllByName size is null");
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else {
                LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please set rttDomain first");
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            }

        }
        // A new parameter object is built so the worker reads the resolved ip list rather than the
        // caller's empty one.
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder()
                .count(rawNetworkInfoParam.getCount())
                .size(rawNetworkInfoParam.getSize())
                .sotimeout(rawNetworkInfoParam.getSotimeout())
                .waittime(rawNetworkInfoParam.getWaittime())
                .localSessionId(rawNetworkInfoParam.getLocalSessionId())
                .duration(rawNetworkInfoParam.getDuration())
                .ips(ips).build();
        // Enforced ranges: 1-50 ips, size 32-1000, count 0-20000, waittime 2000-100000 ms and
        // sotimeout 1-1500. The first field out of range returns ERROR_PARAM_TASK_INVALID before
        // any thread starts.
        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getWaittime() > 100000 || networkInfoParam.getWaittime() < 2000) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Reset on each accepted call, so a cancel raised for an earlier run is forgotten once a
        // new run starts.
        this.isDetectDelayCancelFlag = false;
        Thread taskThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                HashMap<String, String> detectMsg = new HashMap<>();
                String eventId = networkInfoParam.getLocalSessionId();
                // The shared rttEventId field is overwritten by each run, so overlapping runs
                // leave the last one's id.
                TransceiverManager.getInstance().rttEventId = eventId;
                detectMsg.put("event_id", eventId);
                detectMsg.put("event_type", eventType);
                detectMsg.put("client_type", "INET4");
                detectMsg.put("client_iptype", "4");
                detectMsg.put("client_addr", "");//根据探测结果填入客户端IP
                detectMsg.put("network_type", NetUtil.getNetworkState(getAppContext()));

                detectMsg.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsg.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsg.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsg.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectMsg.put("method", "udp");
                // icmpAvailable is a static flag; once detectDelayAndPkgLossInfo sets it true,
                // this method reports icmp as well.
                if (NetworkInfo.icmpAvailable) {
                    detectMsg.put("method", "icmp");
                }

                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();
                ArrayList<String> resultMsg = new ArrayList<>();
                StringBuilder infoMsg = new StringBuilder("");
                boolean callbackDone = false;

                long eventTotalBeginTime = System.currentTimeMillis();
                int netFlag = ErrorCode.SUCCESS.getKey();
                try {
                    for (String item : networkInfoParam.getIps()) {
                        // One NetworkInfo per ip, and all of them are started before the wait loop
                        // begins.
                        NetworkInfo info = new NetworkInfo(item, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        info.startDelayDetect();
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo]startDetect " + item);
                        networkInfoList.add(info);
                    }
                    // Polls every 20 ms for at most count*100 passes. Count 0 skips the wait and
                    // goes straight to the callback; count 10 allows up to 1000 passes, about 20
                    // s, though the waittime check can end it sooner.
                    for (int j = 0; j < networkInfoParam.getCount() * 100; j++) {
                        if (isDetectDelayCancelFlag) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                            for (NetworkInfo item : networkInfoList) {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            return;
                        }
                        // Stops 200 ms before waittime: with waittime 2000, the probes are stopped
                        // once 1800 ms have passed, and the callback gets the partial results.
                        if ((System.currentTimeMillis() - eventTotalBeginTime + 200) >= networkInfoParam.getWaittime()) {
                            //超过的最大的等待时间
                            for (NetworkInfo item : networkInfoList) {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", item.getIp()));
                                item.stopDelayDetect();
                            }
                            if (networkInfoCallback != null && !isDetectDelayCancelFlag) {
                                LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] beyond waittime,but task is not be cancel, do callback anyway");
                                networkInfoCallback.notifyDelayInfo(networkInfoList);
                                callbackDone = true;
                            }
                            LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task");
                            break;
                        } else {
                            int currentfinishDetectCount = 0;
                            // Counts finished items up to the first unfinished one, so the count
                            // equals the list size only when every probe has finished.
                            for (NetworkInfo item : networkInfoList) {
                                if (item.isFinishDetect()) {
                                    currentfinishDetectCount++;
                                } else {
                                    break;
                                }
                            }
                            if (currentfinishDetectCount == networkInfoList.size()) {
                                break;
                            }
                        }
                        SystemClock.sleep(20);
                    }
                    // A cancel that lands after the loop still suppresses the callback and the
                    // report.
                    if (isDetectDelayCancelFlag) {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                        return;
                    }
                    if (networkInfoCallback != null) {
                        // callbackDone keeps the timeout path and the normal path from both
                        // calling back.
                        if (!callbackDone) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal");
                            networkInfoCallback.notifyDelayInfo(networkInfoList);
                        }
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] no callback");
                    }

                    for (NetworkInfo item : networkInfoList) {
                        resultMsg.add(item.generateResult());
                        // client_addr takes the last item whose client ip is longer than 7
                        // characters; shorter values, such as an empty string, leave it unchanged.
                        if (item.getClientIp().length() > 7) {
                            detectMsg.put("client_addr", item.getClientIp());
                        }
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] client_addr:" + item.getClientIp());
                        infoMsg.append(item.generateDetail());
                    }
                } catch (Exception e) {
                    // Any exception during probing or the callback marks the event
                    // ERROR_STATUS_UNSUPPORT, but the report below is still sent.
                    netFlag = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }

                long eventTotalEndTime = System.currentTimeMillis();

                try {
                    // Cell and location fields are sent empty here, whereas
                    // detectDelayAndPkgLossInfo fills cid and dbm from the base station.
                    detectMsg.put("cid", "");
                    detectMsg.put("dbm", "");
                    detectMsg.put("wifi", "");
                    detectMsg.put("lbs", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                detectMsg.put("detail", infoMsg.toString());
                detectMsg.put("result", resultMsg.toString());
                detectMsg.put("event_code", String.valueOf(netFlag));
                detectMsg.put("event_total_time", String.valueOf(eventTotalEndTime - eventTotalBeginTime));
                LogUtil.i("ENQSDK", String.format("[detectNetDelayInfo]detectResult:%s", detectMsg.toString()));
                // The report is sent on every path except cancellation.
                ReportBase.report(eventType, detectMsg);
            }
        });
        taskThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 接口-探测丢包
     *
     * @param rawNetworkInfoParam 探测参数
     * @param networkInfoCallback 回调函数
     * @return 探测任务启动结果
     */
    public int detectDelayAndPkgLossInfo(NetworkInfoParam rawNetworkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        LogUtil.i(tag, String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", rawNetworkInfoParam.getLocalSessionId()));
        // Same copy and ranges as detectNetDelayInfo, minus the waittime check; the caller must
        // supply IPs, since this method has no domain fallback.
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder()
                .count(rawNetworkInfoParam.getCount())
                .size(rawNetworkInfoParam.getSize())
                .sotimeout(rawNetworkInfoParam.getSotimeout())
                .waittime(rawNetworkInfoParam.getWaittime())
                .localSessionId(rawNetworkInfoParam.getLocalSessionId())
                .duration(rawNetworkInfoParam.getDuration())
                .ips(rawNetworkInfoParam.getIps()).build();
        if (networkInfoParam.getIps().size() > 50 || networkInfoParam.getIps().size() == 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Static flags set before the thread starts; nothing in this class resets them, so this
        // run and later RTT probes report icmp.
        NetworkInfo.icmpAvailable = true;
        NetworkInfo.lossDetectAvailable = true;

        Thread taskThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                HashMap<String, String> detectMsg = new HashMap<>();

                String eventId = networkInfoParam.getLocalSessionId();
                TransceiverManager.getInstance().rttEventId = eventId;
                detectMsg.put("event_id", eventId);
                detectMsg.put("event_type", eventType);
                detectMsg.put("client_type", "INET4");
                detectMsg.put("client_iptype", "4");
                detectMsg.put("client_addr", "");//根据探测结果填入客户端IP
                detectMsg.put("network_type", NetUtil.getNetworkState(getAppContext()));

                detectMsg.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsg.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsg.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsg.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectMsg.put("method", "udp");
                if (NetworkInfo.icmpAvailable) {
                    detectMsg.put("method", "icmp");
                }

                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();
                long eventTotalBeginTime = System.currentTimeMillis();
                int netFlag = ErrorCode.SUCCESS.getKey();
                try {
                    for (String item : networkInfoParam.getIps()) {
                        NetworkInfo info = new NetworkInfo(item, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        info.startDelayDetect();
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo]startDetect " + item);
                        networkInfoList.add(info);
                    }
                    // No waittime cap: polls up to count*1000 times at 20 ms, so count 10 allows
                    // about 200 s; count 0 skips the wait.
                    for (int j = 0; j < networkInfoParam.getCount() * 1000; j++) {
                        int currentfinishDetectCount = 0;
                        for (NetworkInfo item : networkInfoList) {
                            if (item.isFinishDetect()) {
                                currentfinishDetectCount++;
                            } else {
                                break;
                            }
                        }
                        if (currentfinishDetectCount == networkInfoList.size()) {
                            break;
                        }
                        SystemClock.sleep(20);
                    }
                    //任务结束是一定回调，不为回调设置等待时间
                    if (networkInfoCallback != null) {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(networkInfoList);
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo] no callback");
                    }
                } catch (Exception e) {
                    netFlag = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }

                long eventTotalEndTime = System.currentTimeMillis();

                try {
                    // If the base-station lookup throws, the catch leaves cid, dbm, wifi and lbs
                    // out of the report.
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");
                    detectMsg.put("cid", cid);
                    detectMsg.put("dbm", dbm);
                    detectMsg.put("wifi", "");
                    detectMsg.put("lbs", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Detail and result are sent empty; per-ip data reaches only the callback.
                detectMsg.put("detail", "");
                detectMsg.put("result", "");
                detectMsg.put("event_code", String.valueOf(netFlag));
                detectMsg.put("event_total_time", String.valueOf(eventTotalEndTime - eventTotalBeginTime));
                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s", detectMsg.toString()));
                ReportBase.report(eventType, detectMsg);
            }
        });
        taskThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 接口-探测带宽
     *
     * @param networkInfoParam    探测参数
     * @param networkInfoCallback 回调函数
     * @return 探测任务启动结果
     */
    public int detectBandwidthInfo(NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // Exactly one ip is required, and duration must be 1-30000 ms, so 30001 is rejected; size,
        // count and sotimeout are not range-checked here.
        if (networkInfoParam.getIps().size() != 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (networkInfoParam.getDuration() > 30000 || networkInfoParam.getDuration() < 1) {
            LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        Thread taskThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String eventType = "detect";
                HashMap<String, String> detectMsg = new HashMap<>();
                // Uses a fresh UUID and leaves rttEventId untouched, unlike the two RTT methods.
                String eventId = CosSigUtil.getUUID();
                detectMsg.put("event_id", eventId);
                detectMsg.put("event_type", eventType);
                detectMsg.put("client_type", "INET4");
                detectMsg.put("client_iptype", "4");
                detectMsg.put("client_addr", "");//根据探测结果填入客户端IP
                detectMsg.put("network_type", NetUtil.getNetworkState(getAppContext()));

                detectMsg.put("size", String.valueOf(networkInfoParam.getSize()));
                detectMsg.put("count", String.valueOf(networkInfoParam.getCount()));
                detectMsg.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectMsg.put("method", "http");
                long eventTotalBeginTime = System.currentTimeMillis();
                int netFlag = ErrorCode.SUCCESS.getKey();
                JSONObject callBackInfoJSON = new JSONObject();
                JSONObject callBackDataInfoJSON = new JSONObject();
                try {
                    // Default callback payload: result true, message OK, bandwidth 0.0; a failure
                    // below flips result and message but leaves bandwidth at 0.0.
                    callBackInfoJSON.put("result", true);
                    callBackInfoJSON.put("message", "OK");
                    callBackDataInfoJSON.put("bandwidth", 0.0);
                    callBackInfoJSON.put("data", callBackDataInfoJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]generate callbackResult error:" + e.toString());
                }

                try {
                    NetworkInfo info = new NetworkInfo(networkInfoParam.getIps().get(0), networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s", info.getIp()));
                    info.startBandwidthDetect();
                    // The probe runs for duration plus 50 ms (1000 gives 1050 ms), and 50 ms more
                    // pass after stopping before the average is read.
                    SystemClock.sleep(networkInfoParam.getDuration() + 50);
                    info.stopBandwidthDetect();
                    SystemClock.sleep(50);
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s", info.getIp()));
                    callBackDataInfoJSON.put("bandwidth", info.getAvgBandwidth());
                    detectMsg.put("detail", String.valueOf(info.getAvgBandwidth()));
                    detectMsg.put("result", String.valueOf(info.getAvgBandwidth()));

                } catch (Exception e) {
                    netFlag = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + e.toString());
                    try {
                        callBackInfoJSON.put("result", false);
                        callBackInfoJSON.put("message", "detect error:" + e.toString());
                    } catch (JSONException callBackException) {
                        callBackException.printStackTrace();
                    }
                }
                // The callback gets the JSON string on success and on failure alike.
                if (networkInfoCallback != null) {
                    networkInfoCallback.notifyBandwidth(callBackInfoJSON.toString());
                } else {
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:" + networkInfoParam.getIps().toString());
                }
                long eventTotalEndTime = System.currentTimeMillis();

                detectMsg.put("event_code", String.valueOf(netFlag));
                detectMsg.put("event_total_time", String.valueOf(eventTotalEndTime - eventTotalBeginTime));
                ReportBase.report(eventType, detectMsg);
            }
        });
        taskThread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * 内部接口-尝试写入Bugly共享文件，读不处理
     */
    private void initBuglyShareInfo() {
        // initInnerModule calls this after initBase has stored the context.
        if (getAppContext() == null) {
            LogUtil.i(tag, "please init first");
            return;
        }
        Thread buglyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // apply() writes asynchronously, so the commit may finish after this thread logs
                    // success.
                    SharedPreferences settings = getAppContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // Writes the SDK version under the key ConfigConsts.BUGLYSDKID to a private
                    // preferences file; nothing in this class reads it back.
                    editor.putString(ConfigConsts.BUGLYSDKID, ConfigConsts.VERSION);
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                } catch (Exception err) {
                    err.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }
            }
        }, "transceiverBuglyShared");
        buglyThread.start();
    }

    /**
     * Holder class: the JVM creates INSTANCE once, when getInstance first touches this class, and
     * class initialization makes that creation safe under concurrent first calls.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }
}
