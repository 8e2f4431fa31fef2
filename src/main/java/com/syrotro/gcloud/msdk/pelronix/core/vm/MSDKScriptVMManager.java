/*
 * Boots a script VM from the embedded library, loads its JavaScript modules and matching native
 * plugin libraries, and then drives the VM from a polling loop that also delivers queued messages.
 * startUp prepares the embedded library and its logging. loadVM creates the VM, runs loadModules
 * to load the core module, each other asset module and the verifier, and then ticks forever on the
 * calling thread. Outgoing messages pass through two concurrent queues: cacheMessage holds those
 * sent before libraries finish loading, and messages holds later ones; the loop drains both, in
 * that order. Events from the VM, including a fixed load-finished text, are forwarded to an
 * IMSDKVMListener on the main thread.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tdm.MSDKTDMNativeProxy;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKWare;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;
import com.pelronix.embedded.EPxLogGroupType;
import com.pelronix.embedded.EPxLogLevelType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxLogListener;
import com.pelronix.embedded.IPxVmListener;
import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxLog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MSDKScriptVMManager {
    /**
     * Guards both startUp and loadVM; loadVM keeps holding it for as long as its tick loop runs.
     */
    private static Object initLock = new Object();
    /**
     * Set only by loadVM after modules are loaded; both entry points use it for double-checked
     * locking, so once it is true startUp and loadVM return at once.
     */
    private static volatile boolean vmInited = false;
    /**
     * Created inside loadVM; sendAsyncMessage reads it from other threads to pick a queue, hence
     * volatile.
     */
    private static volatile MSDKPxVmWrapper vm;
    private static String MODULE_DIR = "msdkpix";
    /**
     * Core module's asset name; it is loaded first and skipped when the folder listing reaches it.
     */
    private static String MODULE_CORE = "MSDKPIXCore";
    /**
     * Text the VM sends through OnMessage once all modules are loaded; it is compared with equals,
     * so any other text is treated as an ordinary message.
     */
    private static final String MODULE_LOAD_FINISH_MAGIC = "All msdk js are loaded";
    /**
     * Messages sent before the VM exists or before libraries finish loading; always flushed ahead
     * of messages.
     */
    private static ConcurrentLinkedQueue<String> cacheMessage = new ConcurrentLinkedQueue<>();
    /**
     * Messages accepted after loading; drained only by the tick loop.
     */
    private static ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<>();

    /**
     * Prepares the embedded library; its body runs only while vmInited is false, so calls made
     * after loadVM has loaded the modules do nothing.
     */
    public static void startUp() {
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    // 初始化一些基础信息
                    MSDKPIXHotUpdateManager.initParams();

                    // 注册pixui VM库
                    if (!PxEmbedMgr.IsStartUp()) {
                        Activity activity = MSDKPlatform.getActivityCur();
                        // Without a current activity the embedded library is not started and the
                        // log listener is not registered.
                        if (null != activity) {
                            PxEmbedMgr.StartUp(activity, 0, PxVMUtils.getPixEncryptKey());

                        PxLog.AddLogListener(new IPxLogListener() {
                            @Override
                            public void LogOutPut(EPxLogGroupType eGroupType, EPxLogLevelType eLevelType, String msg) {
                                // Maps the library's log levels onto MSDKLog with an empty tag;
                                // levels not listed are dropped.
                                switch (eLevelType) {
                                    case EPxLogLevelLog:
                                        MSDKLog.d("", msg);
                                        break;
                                    case EPxLogLevelWarn:
                                        // Warnings about an add-on already being loaded are
                                        // dropped; all other warnings are logged.
                                        if (msg.contains("Try load addon already loaded")) {
                                            // 忽略重复加载插件的警告
                                        } else {
                                            MSDKLog.w("", msg);
                                        }
                                        break;
                                    case EPxLogLevelDebug:
                                        MSDKLog.d("", msg);
                                        break;
                                    case EPxLogLevelError:
                                        MSDKLog.e("", msg);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        }
                    }
                    // Java and JNI logging follow the debug flag each time this locked branch
                    // runs, even when the library was started elsewhere.
                    PxLog.EnableJavaLog(MSDKPIXINI.isDebug());
                    PxLog.EnableJniLog(MSDKPIXINI.isDebug());
                }
            }
        }
    }

    /**
     * Returns bare file names ending in ".so" from the app's native library directory; the list is
     * empty when there is no activity, the path is blank, the directory is missing, or an
     * exception is thrown.
     */
    public static ArrayList<String> scanSoFiles() {
        ArrayList<String> soFiles = new ArrayList<>();

        try {
            if (MSDKPlatform.getActivity() == null) {
                return soFiles;
            }
            String directoryPath = MSDKPlatform.getActivity().getApplicationInfo().nativeLibraryDir;

            if (directoryPath == null || directoryPath.trim().isEmpty()) {
                return soFiles;
            }
            File directory = new File(directoryPath);

            // 检查目录是否存在且是目录
            if (directory.exists() && directory.isDirectory()) {
                // 过滤 .so 文件
                File[] files = directory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        try {
                            // 只匹配以 .so 结尾的文件
                            return pathname.getName().endsWith(".so");
                        } catch (Exception e) {
                            // 记录异常堆栈信息
                            e.printStackTrace();
                            return false; // 返回 false 以避免因错误导致的误判
                        }
                    }
                });

                // 将文件名添加到数组
                if (files != null) {
                    for (File soFile : files) {
                        soFiles.add(soFile.getName());
                    }
                }
            }
        } catch (Exception e) {
            // 记录异常堆栈信息
            e.printStackTrace();
        }

        return soFiles; // 返回找到的 .so 文件名数组
    }

    /**
     * Loads at most one native library whose file name equals "lib" + jsPath + ".so", ignoring
     * case. Example: jsPath "MSDKPIXPay" gives "libMSDKPIXPay.so"; a listed "libmsdkpixpay.so"
     * matches, and cutting three characters from each end passes "msdkpixpay" to
     * System.loadLibrary. No match is only logged.
     */
    public static void loadSoFile(ArrayList<String> soFileArray, String jsPath) {
        try {
            // 构建完整的文件名，例如 libmsdkpixcommon.so
            String soFileName = "lib" + jsPath + ".so";

            // 遍历数组，检查是否包含特定的 .so 文件名
            for (String soFile : soFileArray) {
                if (soFile.equalsIgnoreCase(soFileName)) {
                    // 将文件名去掉 "lib" 和 ".so"，得到库名
                    String libraryName = soFile.substring("lib".length(), soFile.length() - ".so".length());

                    // 记录加载日志
                    Log.i("MSDKPIX", "Loading .so file : " + libraryName);

                    // 使用 System.loadLibrary 加载 .so 文件
                    System.loadLibrary(libraryName); // 注意需要去掉文件后缀
                    return; // 加载成功后退出
                }
            }

            // 如果未找到匹配的 .so 文件，记录错误日志
            Log.e("MSDKPIX", "SO file not found in the array: " + soFileName);
        } catch (Exception e) {
            // 捕获异常，记录错误堆栈信息
            Log.e("MSDKPIX", "Error loading .so file for path: " + jsPath, e);
        }
    }


    /**
     * Creates the VM, loads every module and never returns: the calling thread runs the tick loop
     * forever while holding initLock. Success is reported through OnMessage, failure through
     * OnLoadComplete.
     */
    public static void loadVM(final IMSDKVMListener listener) {
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    // 初始化虚拟机
                    vm = new MSDKPxVmWrapper();
                    vm.SetPxVmListener(new IPxVmListener() {
                        @Override
                        public void OnDestroy() {
                            MSDKLog.e("", "PixVM OnDestroy");
                        }

                        //外链相关回调
                        @Override
                        public int OnExternalOpen(String url, String name, String features, boolean isReplace, IPxExternOpenListener externOpenListener) {
                            // Only logs the request and returns 0; nothing is opened here.
                            MSDKLog.e("", "PixVM OnExternalOpen : " + url + ", " + name + ", " + features + ", " + isReplace);
                            return 0;
                        }

                        @Override
                        public void OnExternalClose() {
                            MSDKLog.e("", "PixVM OnExternalClose");
                        }

                        //JS加载完回调
                        @Override
                        public void OnLoadComplete(String msg, int code) {
                            MSDKLog.e("", "PixVM OnLoadComplete : " + code + ", " + msg);
                            // Only failures are reported here; success arrives later as
                            // MODULE_LOAD_FINISH_MAGIC in OnMessage. A null message is replaced
                            // with "create vm failed".
                            if (code != 0 && listener != null) {
                                listener.onVmInitComplete(false, msg == null ? "create vm failed" : msg);
                            }
                        }

                        @Override
                        public void OnInternalError(int errcode, String errmsg) {
                            MSDKLog.e("", "PixVM OnInternalError : " + errcode + ", " + errmsg);
                            try {
                                MSDKLog.e("", "PixVM OnInternalError : " + errcode + ", " + errmsg);
                                // Builds a report with the error code and message, tagged as
                                // coming from the core VM; any failure while reporting is caught
                                // and logged so the callback does not throw.
                                Map<String, String> logMap = new HashMap<String, String>();
                                logMap.put("type", "OnInternalError");
                                logMap.put("vm", "core");
                                logMap.put("code", String.valueOf(errcode));
                                logMap.put("msg", errmsg);
                                MSDKTDMNativeProxy.innerReportLog("OnInternalError", logMap);
                            } catch (Exception e) {
                                MSDKLog.e("", "PixVM report log error : " + e.getMessage());
                            }
                        }

                        //直连消息通道的回调
                        @Override
                        public void OnMessage(final String msg) {
                            // The load-finished text starts the post-load sequence: mark Java
                            // libraries as loaded, send the verify message to JS, report success
                            // on the main thread, run pending init callbacks, then flush messages
                            // cached during startup.
                            if (MODULE_LOAD_FINISH_MAGIC.equals(msg)) {
                                //jsb库加载完毕
                                MSDKPIXInit.jsDidLoadExtJavaLib();
                                MSDKPIXMessageUtils.sendMsgToJs("", "MSDKPIXVerify", null);
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onVmInitComplete(true, "success");
                                        }
                                    }
                                });
                                MSDKPIXInit.executeCallbacks();
                                sendCacheMessage();
                            } else {
                                // Any other text goes to the listener's onReceiveMessage on the
                                // main thread.
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onReceiveMessage(msg);
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // Init has to come before loadModules, which calls DoFile on this VM.
                    vm.Init(false, 0);
                    boolean isFaasUpdate = MSDKPIXINI.isPixFaasUpdate();
                    loadModules(isFaasUpdate);
                    // Set only after module loading, so startUp keeps running its body until this
                    // point; the hot-update VM is fetched only when isFaasUpdate is true.
                    vmInited = true;
                    MSDKPxVmWrapper hotUpdateVM = null;
                    if (isFaasUpdate) {
                        hotUpdateVM = MSDKPIXHotUpdateManager.getHotUpdateVM();
                    }
                    // 开启循环来处理消息
                    while (true) {
                        try {
                            vm.Tick();
                        } catch (Exception e) {
                            MSDKLog.e("", "PixVM tick failed : " + e.getMessage());
                        }

                        if (isFaasUpdate && hotUpdateVM != null) {
                            try {
                                //处理热更虚拟机
                                hotUpdateVM.Tick();
                            } catch (Exception e) {
                                MSDKLog.e("", "PixVM hotUpdateVM tick failed : " + e.getMessage());
                            }
                        }

                        //处理队列里面的消息
                        try {
                            // Nothing is sent until libraries are loaded; the cache is drained
                            // first so earlier messages reach the VM ahead of later ones, each
                            // addressed to this VM's own id.
                            if (MSDKPIXInit.isLoadLibDone()) {
                                String msg;
                                sendCacheMessage();
                                while ((msg = messages.poll()) != null) {
                                    vm.SendMessage(msg, vm.VmId(), 0);
                                }
                            }
                        } catch (Exception e) {
                            MSDKLog.e("", e.toString());
                        }

                        try {
                            // An interrupted sleep is logged and the loop simply continues.
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            MSDKLog.e("", "PixVM tick sleep error : " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds module URIs in load order, core first and then each other entry of the asset folder
     * in listing order, loads a matching native library for each entry, records plugin names, and
     * runs every module through DoFile before the verifier.
     */
    private static void loadModules(boolean isFaasUpdate) {
        // Needs a current activity to reach the AssetManager.
        Context context = MSDKPlatform.getActivityCur();
        AssetManager assets = context.getAssets();
        long t = System.currentTimeMillis();
        ArrayList<String> soFiles = scanSoFiles();
        Log.d("MSDKPIX", "loadModules: scan cost " + (System.currentTimeMillis() - t) + " ms" );
        ArrayList<String> modules = new ArrayList<>();
        String corePath = getModuleJSPath(isFaasUpdate, MODULE_CORE);
        modules.add(corePath);
        StringBuilder plugins = new StringBuilder();

        try {
            //加载初始化模块
            String[] files = assets.list(MODULE_DIR);
            if (null != files) {
                for (String file : files) {
                    if (MODULE_CORE.equals(file)) {
                        continue;
                    }

                    //加载SO
                    try {
                        loadSoFile(soFiles, file);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        String url = getModuleJSPath(isFaasUpdate, file);
                        modules.add(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // 获取最后一个“/”的索引
                        int lastSlashIndex = file.lastIndexOf("/");
                        String moduleName;
                        if (lastSlashIndex != -1) {
                            // 截取最后一个“/”之后的字符串，即文件名
                            moduleName = file.substring(lastSlashIndex + 1);
                        } else {
                            moduleName = file;
                        }
                        if (moduleName.startsWith("MSDKPIX")) {
                            moduleName = moduleName.substring("MSDKPIX".length());
                            if (!TextUtils.isEmpty(moduleName)) {
                                if (!TextUtils.isEmpty(plugins)) {
                                    plugins.append(",");
                                }
                                plugins.append(moduleName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                //保存模块信息
                MSDKWare.set("all_plugins", plugins.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //加载模块
        for (String moduleName : modules) {
            try {
                // A module that fails to load is logged and the remaining modules still load.
                vm.DoFile(moduleName, -1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The verifier runs after every module and has no catch of its own here.
        vm.DoFile("asset://verifier", -1);
    }

    private static String getModuleJSPath(boolean isFaasUpdate, String moduleName) {
        String baseUri = "asset://" + MODULE_DIR + "/" + moduleName;
        String result = baseUri;

        MSDKLog.d("", String.format("loadModule, uri: %s", result));
        if (isFaasUpdate) {
            try {
                // 热更
                String abPath = moduleName;
                if (moduleName.startsWith("MSDKPIX")) {
                    abPath = moduleName.substring("MSDKPIX".length());
                }
                String params = MSDKPIXHotUpdateManager.getHotUpdateParams(abPath, moduleName, result);
                String hotUpdateFilePath = MSDKPIXHotUpdateManager.HotUpdate(params, 1000);
                if (hotUpdateFilePath != null) {
                    hotUpdateFilePath = hotUpdateFilePath.trim();
                }
                if (!TextUtils.isEmpty(hotUpdateFilePath)) {
                    MSDKLog.d("", String.format("hot update params: %s, hotUpdateFileUri: %s", params, hotUpdateFilePath));
                    result = hotUpdateFilePath;
                } else {
                    MSDKLog.e("", "hot update uri is empty!");
                }
            } catch (Exception e) {
                MSDKLog.e("", "hot update failed!");
            }
        }
        return result;
    }

    /**
     * Messages go to the tick loop's queue only once the VM exists and libraries are loaded.
     * Anything earlier waits in cacheMessage until the load-finish message or the tick loop flushes it.
     */
    public static void sendAsyncMessage(String msg) {
        // ConcurrentLinkedQueue lets callers on any thread offer without locking.
        if (vm != null && MSDKPIXInit.isLoadLibDone()) {
            messages.offer(msg);
        } else {
            cacheMessage.offer(msg);
        }
    }

    /**
     * Drains every cached message into the VM; called from the load-finished callback and on each
     * tick once libraries are loaded, and it needs vm to be non-null.
     */
    private static void sendCacheMessage() {
        String msg;
        while ((msg = cacheMessage.poll()) != null) {
            vm.SendMessage(msg, vm.VmId(), 0);
        }
    }
}
