/*
 * Runs the SDK's task manager end to end inside a Robolectric JUnit test and prints what happens.
 * run() takes the application and its external files dir, takes and resets the back end from Enq,
 * and opens four local probe servers. It then calls init, serverTasks, localCommands,
 * monitorsAndDetections, restart and startupReport in that order; each step sets the back end's
 * task list or config, or sends commands, and prints the outcome. The manager fetches the back
 * end's cloudConfig and tasks, so each step writes them before it calls init or start. flush keeps
 * two counters across all steps, so each TDM report and each back-end request prints once.
 */
package belmeno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belmeno.mgpa.gradish.StartupReporter;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.tgpatask.Enq;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.minomex.tdm.MinoMex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tdm.ShadowMinoMex;

/**
 * Does the game's part for the network task SDK (com.belmeno): inits it with -Dopenid (default
 * player1) against the stand-in back end on 127.0.0.1, runs a task list with one task of each
 * type against -Dtarget (default 127.0.0.1), sends each local command, starts and stops each
 * monitor and detection, then restarts with the config encrypted on file and the task cache, and
 * sends mgpa's startup report. Prints each callback, each report and what the back end received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepSystemClock.class)
public class BelmenoHost {
    /**
     * One manager object serves every step; restart() stops it and calls init again on the same
     * reference.
     */
    private final TransceiverManager manager = TransceiverManager.getInstance();
    /**
     * The host for every ping, trace, probe, monitor and detection. It is read once, when the test
     * object is made.
     */
    private final String target = System.getProperty("target", "127.0.0.1");
    /**
     * The index of the first entry in ShadowMinoMex.reports that flush has not printed. It only
     * grows, so an entry never prints twice.
     */
    private int printedReports = 0;
    /**
     * The same kind of index into server.requests, advanced only by flush.
     */
    private int printedRequests = 0;
    /**
     * Set in run() before any step. The steps write its tasks and cloudConfig and read its logged
     * requests through it.
     */
    private EnqServer server;
    /**
     * The app's external files dir. The log files, the encrypted config and the apk are all
     * written under it.
     */
    private String ext;

    /**
     * The exit code is 0 only when every test in the class passed, and 1 otherwise, so a script
     * can check the run.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(BelmenoHost.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Registered with the manager in run() and also passed to queryIpInfo, so both print with the
     * same prefix.
     */
    private final VmpCallback callback = json -> System.out.println("  callback: " + json);

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ext = FileUtil.getExFileDir(app);
        // The back end is taken first and then reset, and both happen before the SDK is first
        // used.
        server = Enq.server();
        Enq.reset();
        MinoMex.getInstance().initialize();
        // try-with-resources closes all four servers after startupReport, even when a step throws.
        // The UDP responder on port 0 and the TCP echo take free ports, which the steps receive
        // through udp.port() and tcp.port(). The delay and download servers use the fixed ports
        // named in ProbeServers.
        try (ProbeServers.UdpResponder delayServer = new ProbeServers.UdpResponder(ProbeServers.DELAY_PORT);
             ProbeServers.UdpResponder udp = new ProbeServers.UdpResponder(0);
             ProbeServers.TcpEcho tcp = new ProbeServers.TcpEcho();
             ProbeServers.DownloadServer download = new ProbeServers.DownloadServer(ProbeServers.BANDWIDTH_PORT)) {
            section("init (config fetched from the back end)");
            // The config goes onto the back end before init, which fetches it.
            server.cloudConfig = Enq.CFG;
            manager.registerCallback(callback);
            // The task config is set before init. It points the v6 host at the same back end and
            // the ldns domain at localhost.
            manager.setTaskConfig(new JSONObject().put("v6Host", server.host()).put("ldnsDomain", "localhost").toString());
            manager.init(System.getProperty("openid", "player1"), server.host(), app);
            // waitFor does not throw on timeout. After 5 s the run goes on and prints whatever the
            // control config holds at that moment.
            waitFor(() -> manager.getControlConfig().getSDKAvailable(), 5000);
            System.out.println("  task available " + manager.getControlConfig().getTaskAvailable() + ", local tasks "
                    + manager.getControlConfig().getLocalTaskFuncList() + ", monitors " + manager.getControlConfig().getLocalMonitorFuncList());
            flush(500);

            // restart() stops the manager, so all live work runs before it, and the startup report
            // comes last.
            serverTasks(udp.port(), tcp.port());
            localCommands(udp.port());
            monitorsAndDetections(udp.port());
            restart();
            startupReport(app);
        }
    }

    /**
     * Serves eight tasks, ids 1 to 8, one of each type, and starts the manager so it runs them.
     * Afterwards it switches the active network to LTE and prints what NetworkChangeMonitor
     * recorded.
     */
    private void serverTasks(int udpPort, int tcpPort) throws Exception {
        section("server tasks, one of each type");
        // Task 7 names this file as its logPath, so the file must exist before start().
        FileUtil.saveFile(ext + "/logs/game.log", "a game log line");
        // Writes part0.log to part2.log into one directory, which task 8 names as its logPath.
        for (int i = 0; i < 3; i++) {
            FileUtil.saveFile(ext + "/v2/part" + i + ".log", "part " + i);
        }
        // start() pulls these from the back end. task() wraps each msg as {taskID, name, msg}; for
        // example, task(3, a boce msg) gets the name "boce-3". The UDP and TCP boce tasks use the
        // free ports of the local servers.
        server.tasks = new JSONArray()
                .put(task(1, new JSONObject().put("type", "ping").put("host", target).put("method", "native").put("count", 3)))
                .put(task(2, new JSONObject().put("type", "tracert").put("host", target).put("method", 6)))
                .put(task(3, new JSONObject().put("type", "boce").put("method", "UDP").put("host", target).put("port", udpPort).put("count", 3)))
                .put(task(4, new JSONObject().put("type", "boce").put("method", "TCP").put("host", target).put("port", tcpPort).put("count", 3)))
                .put(task(5, new JSONObject().put("type", "http").put("method", "get").put("md5", "0123456789abcdef0123456789abcdef")
                        .put("url", "https://" + server.host() + "/files/game.bin").put("rangeStart", 0).put("rangeEnd", 99).put("headInfo", "{}")))
                .put(task(6, new JSONObject().put("type", "syslog").put("authCode", "s").put("url", "u").put("destName", "syslog.zip").put("duration", 1)))
                .put(task(7, new JSONObject().put("type", "log").put("logPath", ext + "/logs/game.log").put("authCode", "x")
                        .put("authCodes", ";;x").put("url", "u").put("destName", "game.zip")))
                .put(task(8, new JSONObject().put("type", "logv2").put("logPath", ext + "/v2").put("authCodes", ";;a")
                        .put("url", "u").put("destName", "parts")));
        System.out.println("  start() = " + manager.start());
        // The wait ends when an ENQ_syslog report arrives whose threads_status is "done", or after
        // 30 s. eventInfo is checked for null before get is called.
        waitFor(() -> ShadowMinoMex.reports.stream().anyMatch(r -> "ENQ_syslog".equals(r.eventName)
                && r.eventInfo != null && "done".equals(r.eventInfo.get("threads_status"))), 30_000);
        flush(1000);
        section("network change while the worker runs");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Makes the active network a connected mobile network of type LTE. The broadcast below
        // then lets the receivers the SDK registered see the change.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Robolectric delivers the broadcast only when the main looper is idled here. The sleep
        // then gives background threads time to record the change.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        System.out.println("  network changes: " + NetworkChangeMonitor.getInstance().getNetworkChangeInfo(0, Long.MAX_VALUE));
    }

    /**
     * Sends each local command through localTaskApi, then a tapd command through localTaskTapd,
     * and waits for a report upload to reach the back end. It then prints the latest toast and
     * stops the qos task.
     */
    private void localCommands(int udpPort) throws Exception {
        section("local commands");
        // The commands are built by Enq.command from a kind, a name, an action and a param object.
        // The last entry is a string that is not valid JSON, and the loop sends it like the
        // others.
        String[] commands = {
                Enq.command("localTask", "log", "start", new JSONObject().put("filename", ext + "/logs/game.log")),
                Enq.command("localTask", "dns", "start", new JSONObject()),
                Enq.command("localTask", "customepipe", "start", new JSONObject().put("cmdId", "ab").put("level", "3")),
                Enq.command("localTask", "ping", "start", new JSONObject().put("host", target).put("count", 3)),
                Enq.command("localTask", "udp", "start", new JSONObject().put("host", target).put("port", udpPort).put("count", 3).put("content", "hello")),
                Enq.command("localTask", "qos", "start", new JSONObject().put("ip", target)),
                Enq.command("localTask", "tapdoption", "start", new JSONObject()),
                Enq.command("localTask", "tapdtemp", "start", new JSONObject().put("testerName", "tester")),
                "{bad json",
        };
        // The commands go out in array order with no wait between them.
        for (String command : commands) {
            System.out.println("  localTaskApi(" + command + ")");
            manager.localTaskApi(command);
        }
        // The tapd command is parsed back into a JSONObject so that a JSON array can be set as
        // logPath inside its param before it is sent.
        JSONObject tapd = new JSONObject(Enq.command("localTask", "tapd", "start", new JSONObject().put("apkVersion", "1.0")
                .put("resVersion", "1").put("pipelineName", "p").put("buildID", "7").put("testerName", "tester")
                .put("testerAccount", "t@example").put("openID", "player1")));
        tapd.getJSONObject("param").put("logPath", new JSONArray().put(ext + "/logs/game.log"));
        System.out.println("  localTaskTapd(" + tapd + ")");
        manager.localTaskTapd(tapd.toString());
        // Waits up to 30 s for the first request to /task/report_data.
        waitFor(() -> !server.received("/task/report_data").isEmpty(), 30_000);
        Thread.sleep(500);
        // Idling runs anything posted to the main looper, such as a toast, before the latest toast
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        // Stops the qos task started in the loop above, using the same ip.
        manager.localTaskApi(Enq.command("localTask", "qos", "stop", new JSONObject().put("ip", target)));
        flush(1500);
    }

    /**
     * Starts and stops two local monitors and a ping monitor, then runs three detections and an IP
     * query, with sleeps between them so their callbacks can print.
     */
    private void monitorsAndDetections(int udpPort) throws Exception {
        section("monitors");
        // The ipList string joins its entries with ';'; here it holds one host:port entry and one
        // bare host.
        manager.localTaskApi(Enq.command("localMonitor", "ping", "start", new JSONObject().put("freq", 300).put("size", 32)
                .put("ipList", target + ":" + udpPort + ";" + target)));
        // The monitor runs for this sleep, then the stop command below ends it with an empty
        // ipList.
        Thread.sleep(1000);
        manager.localTaskApi(Enq.command("localMonitor", "ping", "stop", new JSONObject().put("freq", 300).put("size", 32).put("ipList", "")));
        manager.localTaskApi(Enq.command("localMonitor", "udp", "start", new JSONObject().put("host", target).put("port", udpPort)
                .put("content", "hi").put("count", 2).put("freq", 300)));
        Thread.sleep(800);
        manager.localTaskApi(Enq.command("localMonitor", "udp", "stop", new JSONObject().put("host", target).put("port", udpPort).put("content", "hi")));
        // startLocalMonitor takes its own callback, so its output prints as "ping monitor" rather
        // than through the shared callback.
        System.out.println("  startLocalMonitor = " + manager.startLocalMonitor(target, "round-1", json -> System.out.println("  ping monitor: " + json)));
        Thread.sleep(2500);
        System.out.println("  stopLocalMonitor = " + manager.stopLocalMonitor());
        flush(800);

        section("detections and IP info");
        // Prints each delay result and each bandwidth answer. The SDK's NetworkInfo is written
        // with its full name because android.net.NetworkInfo is imported.
        NetworkInfoCallback detections = new NetworkInfoCallback() {
            @Override
            public void notifyDelayInfo(ArrayList<com.belmeno.tgpatask.transceivertool.local.NetworkInfo> list) {
                for (com.belmeno.tgpatask.transceivertool.local.NetworkInfo info : list) {
                    System.out.println("  delay info: " + info.generateResult() + " (avg delay " + info.getAvgDelay() + ", loss " + info.getAvgLoss() + ")");
                }
            }

            @Override
            public void notifyBandwidth(String json) {
                System.out.println("  bandwidth: " + json);
            }
        };
        ArrayList<String> ips = new ArrayList<>();
        ips.add(target);
        // All three detections use this one param. The 2500 ms sleeps after the first two calls
        // outlast its waittime of 2000; the sleep after the bandwidth call is 1000.
        NetworkInfoParam param = new NetworkInfoParam.Builder().ips(ips).count(3).size(32).waittime(2000).sotimeout(200)
                .duration(500).localSessionId("session-1").build();
        System.out.println("  detectNetDelayInfo = " + manager.detectNetDelayInfo(param, detections));
        Thread.sleep(2500);
        System.out.println("  detectDelayAndPkgLossInfo = " + manager.detectDelayAndPkgLossInfo(param, detections));
        Thread.sleep(2500);
        System.out.println("  detectBandwidthInfo = " + manager.detectBandwidthInfo(param, detections));
        Thread.sleep(1000);
        // Uses the shared callback, so the answer prints as "callback".
        manager.queryIpInfo(target, callback);
        flush(1000);
    }

    /**
     * Shows two restarts. In the first, the game stops while task 20 runs and its task cache is
     * printed. In the second, the config is read from the encrypted file and the back end's fetch
     * count is compared.
     */
    private void restart() throws Exception {
        section("restart: cached task and encrypted config on file");
        // Stops the first session before the file is written and init is called again.
        manager.stop();
        String file = ext + "/TGPA/.tgpacloud";
        // Enq.CFG is encrypted with ShadowNativeManager.KEY, and the Base64 text goes to
        // ext/TGPA/.tgpacloud. The last init below prints whether the back end was asked for the
        // config again.
        FileUtil.saveFile(file, AESUtil.encryptToBase64(Enq.CFG, ShadowNativeManager.KEY));
        System.out.println("  wrote " + file + " (" + FileUtil.getFileSize(file) + " bytes, AES with the native key)");
        // The socket is bound but never read, so task 20's UDP probe gets no reply while this
        // block runs. The socket closes when the block ends.
        try (DatagramSocket silent = new DatagramSocket(0)) {
            Enq.restart();
            server.tasks = new JSONArray()
                    .put(task(20, new JSONObject().put("type", "boce").put("method", "UDP").put("host", target)
                            .put("port", silent.getLocalPort()).put("count", 2).put("timeout", 1500)))
                    .put(task(21, new JSONObject().put("type", "ping").put("host", target).put("method", "native").put("taskType", "1")));
            manager.setTaskConfig(new JSONObject().put("v6Host", server.host()).put("ldnsDomain", "localhost").toString());
            manager.init(System.getProperty("openid", "player1"), server.host(), RuntimeEnvironment.getApplication());
            manager.start();
            // Waits until the enqTaskList preferences hold any entry, which marks that a task has
            // been cached.
            waitFor(() -> !RuntimeEnvironment.getApplication().getSharedPreferences("enqTaskList", 0).getAll().isEmpty(), 10_000);
            // Java evaluates string concatenation left to right, so the cached keys are read
            // before stop() runs.
            System.out.println("  the game stops while task 20 runs; cached: "
                    + RuntimeEnvironment.getApplication().getSharedPreferences("enqTaskList", 0).getAll().keySet()
                    + ", stop() = " + manager.stop());
            // 3500 ms is more than count 2 times timeout 1500, which is 3000 ms, so the socket
            // stays open that long.
            Thread.sleep(3500);
        }
        Enq.restart();
        // The back end now serves no tasks. Any ping report for task 21 awaited below therefore
        // does not come from this fetch.
        server.tasks = new JSONArray();
        // The number of cloud_ctrl fetches before this init. The print below tells whether init
        // fetched the config again.
        int fetches = server.received("/cloudctrl/cloud_ctrl").size();
        manager.setTaskConfig(new JSONObject().put("v6Host", server.host()).put("ldnsDomain", "localhost").toString());
        manager.init(System.getProperty("openid", "player1"), server.host(), RuntimeEnvironment.getApplication());
        System.out.println("  config from the file: task available " + manager.getControlConfig().getTaskAvailable()
                + ", fetched again: " + (server.received("/cloudctrl/cloud_ctrl").size() > fetches));
        System.out.println("  start() = " + manager.start());
        // Waits up to 10 s for an ENQ_ping report whose taskid is "21".
        waitFor(() -> ShadowMinoMex.reports.stream().anyMatch(r -> "ENQ_ping".equals(r.eventName)
                && "21".equals(r.eventInfo.get("taskid"))), 10_000);
        flush(500);
        System.out.println("  cache after the run: " + RuntimeEnvironment.getApplication().getSharedPreferences("enqTaskList", 0).getAll().keySet());
        manager.stop();
    }

    /**
     * Writes an APK whose signing block carries one mark and points the app's sourceDir at it.
     * Then it inits AppUtil, starts the startup report and waits for isReported.
     */
    private void startupReport(Application app) throws Exception {
        section("mgpa startup report");
        Map<Integer, String> marks = new HashMap<>();
        // The mark's id is used as it stands. Its text is -Dhash, or a default text when the
        // property is not set.
        marks.put(0x6f636b62, System.getProperty("hash", "hash-of-this-build"));
        File apk = SignedApk.write(new File(ext, "game.apk"), marks);
        // sourceDir is set before AppUtil.init, so code that reads the app's source path from then
        // on finds the written file.
        app.getApplicationInfo().sourceDir = apk.getPath();
        AppUtil.init(app);
        StartupReporter.startReport();
        waitFor(StartupReporter::isReported, 5000);
        flush(300);
    }

    /**
     * Wraps msg as {taskID: id, name: type-id, msg}. For example, id 4 with type "boce" gets the
     * name "boce-4". getString throws if msg has no type.
     */
    private static JSONObject task(long id, JSONObject msg) throws Exception {
        return new JSONObject().put("taskID", id).put("name", msg.getString("type") + "-" + id).put("msg", msg);
    }

    private static void section(String title) {
        System.out.println("== " + title);
    }

    /** Prints the reports TDM and the requests the back end received since the last call. */
    private void flush(long waitMs) throws Exception {
        // The sleep comes first so that work started just before can report. Each loop then starts
        // at its saved index, so only new entries print.
        Thread.sleep(waitMs);
        // Holds each list's lock while walking it, because SDK threads may add entries meanwhile.
        synchronized (ShadowMinoMex.reports) {
            for (; printedReports < ShadowMinoMex.reports.size(); printedReports++) {
                System.out.println("  report " + ShadowMinoMex.reports.get(printedReports));
            }
        }
        synchronized (server.requests) {
            for (; printedRequests < server.requests.size(); printedRequests++) {
                System.out.println("  back end got " + server.requests.get(printedRequests));
            }
        }
    }

    /**
     * Polls every 50 ms until the condition holds or timeoutMs has passed, and returns either way
     * without saying which happened. For example, a timeout of 5000 allows about 100 polls.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
