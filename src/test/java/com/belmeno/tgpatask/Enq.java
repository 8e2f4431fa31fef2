package com.belmeno.tgpatask;

import android.app.Application;

import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.minomex.tdm.MinoMex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import belmeno.EnqServer;
import tdm.ShadowMinoMex;

/**
 * Test fixture of the network task SDK: one stand-in back end for the JVM, the singletons set
 * back to a first launch before each test (they live across tests in Robolectric's sandbox), the
 * cloud configs, and waits on reports and callbacks.
 */
public final class Enq {
    private static EnqServer server;

    /** Every switch on, with each function of the task, local task and monitor lists. */
    public static final String CFG = "{\"ret\":0,\"data\":{\"switch\":{\"transceiver\":true,\"transceiverTask\":true,"
            + "\"transceiverLocalTask\":true,\"transceiverLocalMonitor\":true,\"transceiverQos\":true,"
            + "\"transceiverNetChange\":true,\"transceiverTaskCache\":true,\"transceiverLocalTaskShowToast\":true},"
            + "\"config\":{\"taskTaskConfig\":{\"func\":[\"ping\",\"tracert\",\"boce\",\"http\",\"syslog\",\"log\",\"logv2\"],"
            + "\"delayTime\":-1},\"taskCache\":{\"taskStorageTime\":3600},"
            + "\"taskLocalTaskConfig\":{\"func\":[\"log\",\"dns\",\"customepipe\",\"ping\",\"udp\",\"qos\"]},"
            + "\"taskLocalMonitorConfig\":{\"func\":[\"ping\",\"udp\"]},\"qos\":{\"qosType\":\"cmcc4G\",\"detect\":false}}}}";

    private Enq() {
    }

    public static synchronized EnqServer server() throws Exception {
        if (server == null) {
            server = new EnqServer();
        }
        server.trust();
        return server;
    }

    /** The app as it is after a fresh launch: no init, default configs, empty queues and sinks. */
    public static void reset() throws Exception {
        restart();
        app().getSharedPreferences("enqTaskList", 0).edit().clear().commit();
        new java.io.File(app().getExternalFilesDir(null), "TGPA/.tgpacloud").delete();
        new java.io.File(app().getExternalFilesDir(null), "TGPA/Log/vmpdebug.log").delete();
        server().requests.clear();
        server().cloudConfig = null;
        server().tasks = new JSONArray();
        ShadowMinoMex.reports.clear();
    }

    /**
     * The SDK's singletons as a new process of the game has them (their state lives on in this
     * JVM); the app's files and preferences stay.
     */
    public static void restart() throws Exception {
        TransceiverManager manager = TransceiverManager.getInstance();
        manager.stop();
        set(manager, "runningFlag", false);
        set(manager, "controlConfig", new ControlConfig());
        set(manager, "baseConfig", new BaseConfig());
        set(manager, "hasInitInnerModule", false);
        set(manager, "mThread", null);
        ((List<?>) get(manager, "taskList")).clear();
        manager.signalPipeCallback = null;
        manager.lastQueryTaskCloudTime = 0;
        manager.rttDomain = "speed-test.example";
        set(TaskCacheManager.getInstance(), "cacheAvailable", false);
        LogUtil.setLevel(android.util.Log.INFO);
        MinoMex.getInstance().initialize();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Inits the SDK against the stand-in back end, which hands out cfg, and waits for the config. */
    public static void init(String cfg) throws Exception {
        server().cloudConfig = cfg;
        pointAtThisMachine();
        TransceiverManager.getInstance().init("u1", server().host(), app());
        long end = System.currentTimeMillis() + 10_000;
        while (!TransceiverManager.getInstance().getControlConfig().getSDKAvailable() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** The v6 host and the ldns domain that the SDK names are set to this machine. */
    public static void pointAtThisMachine() throws Exception {
        TransceiverManager.getInstance().setTaskConfig(new JSONObject().put("v6Host", server().host())
                .put("ldnsDomain", "localhost").toString());
    }

    /** Waits up to timeoutMs for the condition to hold. */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for the n-th TDM event of this name (1-based) and returns its map, or null. */
    public static Map<String, String> awaitReport(String eventName, Predicate<Map<String, String>> match, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            synchronized (ShadowMinoMex.reports) {
                for (ShadowMinoMex.Report report : ShadowMinoMex.reports) {
                    if (eventName.equals(report.eventName) && report.eventInfo != null && match.test(report.eventInfo)) {
                        return report.eventInfo;
                    }
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The binary reports (TDM uploads) received so far. */
    public static List<ShadowMinoMex.Report> binaries() {
        List<ShadowMinoMex.Report> list = new ArrayList<>();
        synchronized (ShadowMinoMex.reports) {
            for (ShadowMinoMex.Report report : ShadowMinoMex.reports) {
                if (report.data != null) {
                    list.add(report);
                }
            }
        }
        return list;
    }

    /** A local task command as the game sends it. */
    public static String command(String type, String cmd, String action, JSONObject param) throws Exception {
        return new JSONObject().put("type", type).put("cmd", cmd).put("name", cmd + "-test").put("action", action)
                .put("param", param).toString();
    }

    /** The game's callback: keeps each message. */
    public static class Callback implements VmpCallback {
        public final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void notifySystemInfo(String json) {
            messages.add(json);
        }

        /** Waits for a message that parses to a JSON object the predicate accepts. */
        public JSONObject await(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            do {
                for (String message : messages) {
                    try {
                        JSONObject json = new JSONObject(message);
                        if (match.test(json)) {
                            return json;
                        }
                    } catch (Exception ignored) {
                        // not an object
                    }
                }
                Thread.sleep(20);
            } while (System.currentTimeMillis() < end);
            return null;
        }

        /** The localTaskApi object of a message, whether it came as an object or as text. */
        public static JSONObject api(JSONObject message) {
            Object value = message.opt("localTaskApi");
            try {
                return value instanceof JSONObject ? (JSONObject) value
                        : value == null ? null : new JSONObject(value.toString());
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
