/*
 * Runs as one Robolectric test that plays a game engine against GPMAgent, using a local
 * PerfSightServer, a faked Wi-Fi link and a game Activity, and calls the agent, reporter,
 * cloud-control and GEM classes in phases. ShadowGPMNativeHelper.calls collects the native calls
 * these Java calls make; printNative prints and empties it after each phase, so each block shows
 * only that phase's calls. Background results are awaited by polling shared static state (the COS
 * token, the captured frame, awaited native calls) in bounded loops. The server's requests and
 * ShadowMinoMex.reports are printed after the Activity is destroyed.
 */
package gpm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.minomex.qimei.TDMQimei;
import com.tencent.gcloud.gpm.gem.base.sys.SystemInfo;
import com.tencent.gcloud.gpm.gem.core.speed.SpeedTesters;
import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.gcloud.gpm.reporter.CosTokenManager;
import com.tencent.gcloud.gpm.reporter.RequestCosImp;
import com.tencent.gcloud.gpm.reporter.RequestImp;
import com.tencent.gcloud.gpm.standalonecc.CC;
import com.tencent.gcloud.gpm.standalonecc.CCFetcher;
import com.tencent.gcloud.gpm.standalonecc.HTTPCC;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.TDMInfoHelper;
import com.tencent.gcloud.gpm.utils.ScreenCapture;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import tdm.ShadowMinoMex;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part for the performance monitor: with the PerfSight stand-in server as upload
 * address and a loopback Wi-Fi, initContext with -DappId (default 1234) on the game's Activity, then
 * scenes with tags, events and step events, settings, device-class and information queries, a battery
 * change; then what libGPM asks of Java: PerfSight and COS uploads, cloud-control files, a Wi-Fi scan,
 * trace route, a screen capture, GEM figures and probes; last the Activity's lifecycle. It prints what
 * libGPM, TDM and the server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpmHost {
    /**
     * JUnitCore runs the test under the Robolectric runner so the class works as a plain program;
     * the process exits 0 only if every test passed, 1 otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(GpmHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints the native calls recorded since the previous call and then empties the list, which
     * groups the output per phase. Entries starting with nativeLogger( are left out of the output
     * but are still cleared. The list is locked while it is read and cleared, so writers that lock
     * the same list cannot add entries between the loop and clear().
     */
    private static void printNative(String title) {
        System.out.println("-- " + title);
        synchronized (ShadowGPMNativeHelper.calls) {
            for (String call : ShadowGPMNativeHelper.calls) {
                if (!call.startsWith("nativeLogger(")) {
                    System.out.println("   native " + call);
                }
            }
            ShadowGPMNativeHelper.calls.clear();
        }
    }

    /**
     * Creates or overwrites a file in the app's private files directory (mode 0 is MODE_PRIVATE)
     * holding the text's bytes in the default charset. It is used to stage the data files right
     * before each upload call.
     */
    private static void write(Application app, String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    /**
     * Only BSSID, centre frequency in MHz, signal level in dBm and a 20 MHz channel width are set;
     * every other field keeps ScanResult's default.
     */
    private static ScanResult scan(String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ;
        return result;
    }

    /** Wi-Fi connected as 127.0.0.1/30 (the host scan touches loopback only), with one overlapping neighbour. */
    private static void connectLoopbackWifi(Application app) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setLinkSpeed(300);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFCFFFFFF;
        shadowOf(wm).setDhcpInfo(dhcp);
        // The first entry has the connected BSSID, so it is the current access point; the second
        // sits 10 MHz away at 5190, so the two 20 MHz channels overlap.
        shadowOf(wm).setScanResults(Arrays.asList(scan("02:00:00:00:00:01", 5180, -50),
                scan("02:00:00:00:00:02", 5190, -70)));
        // Marks the Wi-Fi network as connected and available, so code that checks the network type
        // sees Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void run() throws Exception {
        // The same app id goes to TDMQimei, initContext and CCFetcher, so all of them see one id.
        String appId = System.getProperty("appId", "1234");
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the app's clock shows the real time
        PerfSightServer server = new PerfSightServer();
        // Entries in the local server's strategy map; the trace-route target is kept on loopback.
        server.strategy.put("fileName_1", "trace.zip");
        server.strategy.put("recordId_1", "rec-1");
        server.strategy.put("tr_task_target_1", "127.0.0.1");
        server.strategy.put("gem_detect_in_timeout", "1");
        // The cloud-control file body the server returns.
        server.ccFile = "[{\"priority\":1,\"sdk_version\":[839],\"config\":{\"fps_report\":1}}]";
        // Both the upload URL and the PERFSIGHT.CC_URL meta-data point at the local server, and
        // both are set before initContext runs.
        GPMAgent.SetPerfSightUploadURL(server.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PERFSIGHT.CC_URL", server.url());
        connectLoopbackWifi(app);

        // setup() takes the Activity through create, start and resume; the 100x100 SurfaceView
        // gives it a surface, and idling the main looper runs posted work before the agent is
        // used.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        game.get().setContentView(new SurfaceView(game.get()), new FrameLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        GPMAgent agent = GPMAgent.getInstance();

        Map<String, Object> qimeiConfigs = new HashMap<>();
        qimeiConfigs.put(TDMQimei.AppID, appId);
        TDMQimei.GetInstance().Init(qimeiConfigs); // TDM's part: the Qimei bridge gets the game's app id
        GPMAgent.startUpFinish();
        // initContext is called twice with the same arguments, so the output shows what a repeated
        // init returns.
        System.out.println("initContext(" + appId + ") = " + agent.initContext(game.get(), appId, "unity", true, 0));
        System.out.println("initContext again = " + agent.initContext(game.get(), appId, "unity", true, 0));
        System.out.println("device id " + agent.getSDKDefinedDeviceID() + ", SDK " + agent.getSDKVersion());
        System.out.println("Qimei that TDMInfoHelper got from TDM = " + new TDMInfoHelper().mQIMEI);
        // Waits until ShadowGPMNativeHelper has seen the named native call or the given limit
        // passes; the time sync is awaited after the start-up time.
        ShadowGPMNativeHelper.await("postStartUpTime", 5000);
        ShadowGPMNativeHelper.await("syncServerTime", 10000);
        // Polls at most 200 times with 20 ms sleeps, about 4 s, and stops as soon as a token is
        // present; the token is read again when the upload phase prints its validity.
        for (int i = 0; i < 200 && CosTokenManager.getInstance().getTokenBean() == null; i++) {
            Thread.sleep(20); // the COS token comes in just after the time sync
        }
        printNative("init, with the PerfSight sync");

        // These setters run after the init block was printed and cleared, so the next block holds
        // only what they pass to native code.
        agent.setOpenId("player-1");
        agent.setQulaity(2, 1);
        agent.setVersionIden("1.0.7");
        agent.setTargetFramerate(60);
        agent.setDefinedDeviceClass(2);
        agent.syncServerTime(1700000000L);
        agent.setEngineMetaInfo(1, "2022.3", 2, "ARM", "Mali-G76 MC10", "OpenGL ES 3.2", 512, 1, 8, 1, 0);
        printNative("settings");

        // Scenes go load, load completed, pause, continue, finish, then a second load opens the
        // next scene. Two beginTag calls are followed by one endTag, while the ext tag is begun
        // and ended by name.
        agent.markLevelLoad("Lobby");
        agent.markLevelLoadCompleted();
        agent.beginTag("shop");
        agent.beginTag("dialog");
        agent.endTag();
        agent.beginExtTag("download");
        agent.endExtTag("download");
        agent.markLevelPause();
        agent.markLevelContinue();
        agent.postEvent(7, "NA");
        agent.postEvent(8, "gold=10");
        agent.postCoordinates(1, 2, 3, 0, 90, 0);
        // The same map is sent as custom game params and as the parameters of the named event.
        Map<String, String> params = new HashMap<>();
        params.put("mode", "ranked");
        agent.addCustomParamsInGame(params);
        agent.postEvent("match_start", params);
        agent.saveFps(58.5f, 60, 30, 100, 90, 10, 0, 1, 0, 0, "60|58|30");
        agent.markLevelFin();
        agent.markLevelLoad("Battle");
        printNative("scenes, tags and events");

        // Step events are enabled first; the two login steps differ in step number and in the last
        // flag, and a custom JSON param is attached between them.
        agent.enableApmStepEvent();
        agent.postStepEvent("login", 1, 0, 0, "connected", "", false, false);
        agent.addCustomParamsInStepEvent("login", "{\"channel\":\"wechat\"}");
        agent.postStepEvent("login", 2, 0, 0, "signed in", "", false, true);
        printNative("step events");

        // The three DCLS checks take a vendor and GPU name; the second is the Sync variant, and
        // the third also takes its own JSON config inline.
        System.out.println("checkDCLSByQcc(quality, qualcomm, Adreno (TM) 640) = "
                + agent.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
        System.out.println("checkDCLSByQccSync(quality, ARM, Mali-G76 MC10) = "
                + agent.checkDCLSByQccSync("quality", "ARM", "Mali-G76 MC10"));
        System.out.println("checkDCLSByString(quality, ..., PowerVR Rogue GE8320) = " + agent.checkDCLSByString(
                "quality", "Imagination Technologies", "PowerVR Rogue GE8320",
                "{\"configs\":{\"quality\":{\"classes\":[1,2],\"gpus\":{\"powervr\":{\"ge\":[8300]}}}}}"));

        // Battery extras follow BatteryManager units: level 80 of scale 100, 4200 mV, and
        // temperature 310 in tenths of a degree, i.e. 31.0 °C. A sticky broadcast stays available
        // to receivers registered later, and idling delivers it to those already registered.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        // Codes 3 and 5 are labelled voltage and battery temperature in the output; code 6 is
        // printed under its number.
        System.out.println("getApmInfo(voltage) = " + agent.getApmInfo(3, true) + ", getApmInfo(battery temperature) = "
                + agent.getApmInfo(5, true) + ", getApmInfo(6) = " + agent.getApmInfo(6, true));
        System.out.println("free disk KiB = " + agent.getDiskStorageAvailableSizeInKiB()
                + ", getErrorMsg(130) = " + agent.getErrorMsg(130));
        printNative("queries and battery");

        // getTokenBean() here relies on the token the polling loop after init waited for.
        System.out.println("upload list from the server = " + Arrays.toString(RequestImp.GetUploadFileName())
                + ", COS token valid = " + CosTokenManager.getInstance().getTokenBean().isValid());
        // Each data file is written just before the call that uploads it.
        write(app, "perfsight_report", "scene data");
        System.out.println("reportByPerfSight(scene data) = " + RequestImp.reportByPerfSight(0));
        write(app, "perfsight_bin_report", "binary data");
        System.out.println("report2Cos(binary data) = " + RequestCosImp.report2Cos(2));
        // After the server revokes its token, the bin file is written again and report2Cos called
        // again, so the output shows the result with a token the server no longer accepts.
        server.revokeToken();
        write(app, "perfsight_bin_report", "binary data");
        System.out.println("report2Cos with a revoked token = " + RequestCosImp.report2Cos(2));

        // CCFetcher runs directly on this thread; CC and HTTPCC then init the native cloud-control
        // strategy from the app's standalone files, with a network report between them.
        new CCFetcher(app, appId).run();
        new CC(new DeviceInfoHelper(app, "1.0")).initNativeCCStrategyByStandalone(app);
        RequestImp.reportNetWorkByPerfSight(false);
        new HTTPCC().initNativeCCStrategyByStandalone(app);
        printNative("PerfSight and COS uploads, cloud-control files");

        // scanWifiInfo asks for a scan; the results-available broadcast with EXTRA_RESULTS_UPDATED
        // true and the idle let receivers read the two results set in connectLoopbackWifi.
        agent.scanWifiInfo();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The target is loopback, so no packets leave the host.
        agent.TraceRoute("127.0.0.1");
        // Each round moves the main looper's clock 20 ms and sleeps 10 ms of real time, up to 200
        // rounds (4 s simulated, about 2 s real), ending once the shadow holds a captured frame.
        ScreenCapture.captureNextFrame(80, 2);
        for (int i = 0; i < 200 && ShadowGPMNativeHelper.screenCapture == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        printNative("Wi-Fi scan, trace route and screen capture");

        // These figures are read straight from SystemInfo, not through the agent.
        System.out.println("GEM figures: cores " + SystemInfo.getNumberOfCores() + ", screen "
                + SystemInfo.getScreenResolution(app) + ", CPU " + SystemInfo.getTotalCPURate() + "%, memory "
                + SystemInfo.getAvailableMemory(app) + "/" + SystemInfo.getTotalMemory(app) + " MB");
        System.out.println("TCP delay to the server = " + SpeedTesters.createTcpSpeedTester()
                .getDelay(InetAddress.getByName("127.0.0.1"), Integer.parseInt(server.url().replaceAll(".*:", "")), 1000) + " ms");
        agent.detectInTimeout();
        agent.postStepEvent("pay", 1, 0, 0, "opened", "", false, false);
        // Pause, stop and destroy run in order; the 500 ms sleep gives work started by them time
        // to reach the native shadow before printing.
        game.pause().stop().destroy();
        Thread.sleep(500);
        printNative("lifecycle");

        System.out.println("-- requests the PerfSight server received");
        // Lists each request the server saw with method, path and body size, then stops the
        // server.
        for (PerfSightServer.Request request : server.requests) {
            System.out.println("   " + request.method + " " + request.path + " (" + request.body.length + " bytes)");
        }
        server.stop();

        System.out.println("-- TDM events from GEM");
        // ShadowMinoMex.reports holds the TDM events recorded over the whole run and is not
        // cleared here.
        for (ShadowMinoMex.Report report : ShadowMinoMex.reports) {
            System.out.println("   " + report);
        }
    }
}
