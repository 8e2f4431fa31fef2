/*
 * Collects game-experience data and sends it through MinoMex.reportEvent under TDM_SRC_ID.
 * initContext must succeed first: it creates the report thread, whose handler doubles as the
 * readiness flag, and wires LoginEventRecorder to report funnels as gem_step_<category>. Scene
 * state (name, start, load time, saved FPS fields) is guarded by the instance lock from
 * markLevelLoad until markLevelFin sends one gem_scene event. Custom game params persist across
 * scenes. report stamps the identity fields from setOpenId and setServerInfo onto every event.
 */
package com.tencent.gcloud.gpm.gem;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.minomex.tdm.MinoMex;
import com.tencent.gcloud.gpm.gem.base.sys.NetworkUtils;
import com.tencent.gcloud.gpm.gem.core.login.LoginEventRecorder;
import com.tencent.gcloud.gpm.gem.core.speed.ISpeedTester;
import com.tencent.gcloud.gpm.gem.core.speed.SpeedTesters;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import org.json.JSONObject;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * GEM, the game-experience module: it reports each scene (load time, length, the frame rates the
 * game saved, its custom parameters), the game's own events, login funnels (through
 * LoginEventRecorder) and timeout probes as TDM events. Every report carries the app id, open id,
 * session and server.
 */
public class GemModule extends GPMModuleTemplate {
    /** GEM's TDM source id. */
    public static final int TDM_SRC_ID = 2002;
    /**
     * Port and timeout for the TCP delay probe to the first local DNS server.
     */
    private static final int DNS_PORT = 53;
    private static final int PROBE_TIMEOUT_MS = 1000;

    private Handler mReportHandler;
    private String mOpenId = "";
    private String mZoneId = "";
    private String mRoomId = "";
    private String mSceneName = null;
    private long mSceneStart = 0;
    /**
     * -1 means loading has not completed in the current scene. It stays -1 in the report if
     * markLevelLoadCompleted never ran.
     */
    private long mLoadTime = -1;
    private final Map<String, String> mSceneFps = new HashMap<>();
    private final Map<String, String> mGameParams = new HashMap<>();

    public GemModule(String moduleName, String appId, CCStrategyTemplate ccStrategy, TDMReportExecStatusHelper reportHelper,
                     SessionState sessionState, DeviceInfoHelper deviceInfoHelper) {
        super(moduleName, appId, ccStrategy, reportHelper, sessionState, deviceInfoHelper);
    }

    @Override
    public int initContext(String appId, String engine, boolean debug) {
        // Returns -1 on a repeat init. Returns 10003 when cloud control disables the module; no
        // thread is created then, and every path that checks ready() stays off.
        if (mReportHandler != null) {
            return -1;
        }
        if (!mCCStrategyTemplate.checkModuleEnabled()) {
            GPMLogger.e("GEM disabled by CC Strategy");
            return 10003;
        }
        HandlerThread thread = new HandlerThread("GEM-report");
        thread.setDaemon(true);
        thread.start();
        mReportHandler = new Handler(thread.getLooper());
        LoginEventRecorder.init(mReportHandler, new LoginEventRecorder.ReportHints() {
            @Override
            public void needReport(String eventCategory, Map<String, String> info) {
                // Empty funnel maps are not reported.
                if (!info.isEmpty()) {
                    report("gem_step_" + eventCategory, info);
                }
            }
        });
        return 0;
    }

    private boolean ready() {
        return mReportHandler != null;
    }

    private synchronized void report(String eventName, Map<String, String> params) {
        // Copies the params so the caller's map is not modified. The common fields are put last,
        // so they replace any same-named caller keys.
        Map<String, String> event = new HashMap<>(params);
        event.put("appId", mAppId);
        event.put("openId", mOpenId);
        event.put("sessionId", mSessionState.getSessionId());
        event.put("zoneId", mZoneId);
        event.put("roomId", mRoomId);
        GPMLogger.d("GEM report " + eventName + " " + event);
        try {
            // Any throwable from the reporting library is logged and swallowed.
            MinoMex.getInstance().reportEvent(TDM_SRC_ID, eventName, event);
        } catch (Throwable e) {
            GPMLogger.e("GEM report failed: " + e);
        }
    }

    /** A JSON object of strings, or else one "params" entry holding the text. */
    private static Map<String, String> parseParams(String params) {
        Map<String, String> map = new HashMap<>();
        try {
            // Any parse failure adds a single params entry holding the raw text: "abc" yields
            // {params=abc}, and null yields {params=null}.
            JSONObject json = new JSONObject(params);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            map.put("params", String.valueOf(params));
        }
        return map;
    }

    @Override
    public void setOpenId(String openId) {
        if (openId != null) {
            mOpenId = openId;
        }
    }

    @Override
    public void setServerInfo(String zoneId, String roomId) {
        // String.valueOf stores a null as the text "null" rather than keeping the old value.
        mZoneId = String.valueOf(zoneId);
        mRoomId = String.valueOf(roomId);
    }

    @Override
    public synchronized void markLevelLoad(String sceneName) {
        // Ignored until initContext has succeeded.
        if (!ready() || sceneName == null) {
            return;
        }
        // Loading a new scene while one is open reports the open one first, with its duration up
        // to now.
        if (mSceneName != null) {
            markLevelFin();
        }
        mSceneName = sceneName;
        mSceneStart = SystemClock.elapsedRealtime();
        mLoadTime = -1;
        mSceneFps.clear();
    }

    @Override
    public synchronized void markLevelLoadCompleted() {
        // Only the first completion in a scene is recorded.
        if (mSceneName != null && mLoadTime < 0) {
            mLoadTime = SystemClock.elapsedRealtime() - mSceneStart;
        }
    }

    @Override
    public synchronized void saveFps(float avg, int max, int min, int totalTimes, int highTimes, int lowTimes,
                                     int customTimes, int numOfLowFps1, int numOfLowFps2, int numOfLowFps3, String fpsDots) {
        // FPS saved outside a scene is dropped; a later save in the same scene overwrites the
        // earlier values.
        if (mSceneName == null) {
            return;
        }
        mSceneFps.put("fpsAvg", String.valueOf(avg));
        mSceneFps.put("fpsMax", String.valueOf(max));
        mSceneFps.put("fpsMin", String.valueOf(min));
        mSceneFps.put("fpsTimes", totalTimes + "_" + highTimes + "_" + lowTimes + "_" + customTimes);
        mSceneFps.put("lowFps", numOfLowFps1 + "_" + numOfLowFps2 + "_" + numOfLowFps3);
        mSceneFps.put("fpsDots", String.valueOf(fpsDots));
    }

    @Override
    public synchronized void saveGpuInfo(String gpuModel) {
        mGameParams.put("gpu", String.valueOf(gpuModel));
    }

    @Override
    public synchronized void markLevelFin() {
        if (mSceneName == null) {
            return;
        }
        // Game params go in first, then FPS fields, then the scene fields, so on a key clash the
        // later one wins.
        Map<String, String> scene = new HashMap<>(mGameParams);
        scene.putAll(mSceneFps);
        scene.put("scene", mSceneName);
        scene.put("loadTime", String.valueOf(mLoadTime));
        scene.put("duration", String.valueOf(SystemClock.elapsedRealtime() - mSceneStart));
        // Cleared before reporting, so a repeat call reports nothing.
        mSceneName = null;
        report("gem_scene", scene);
    }

    @Override
    public synchronized void addCustomParamsInGame(Map<String, String> params) {
        if (params != null) {
            mGameParams.putAll(params);
        }
    }

    @Override
    public void addCustomParamsInGame(String params) {
        addCustomParamsInGame(parseParams(params));
    }

    @Override
    public void postEvent(String eventName, Map<String, String> eventParams) {
        if (ready() && eventName != null) {
            // A null params map becomes an empty one; events are ignored before init or when the
            // name is null.
            report(eventName, eventParams == null ? new HashMap<String, String>() : eventParams);
        }
    }

    @Override
    public void postEvent(String eventName, String eventParams) {
        postEvent(eventName, parseParams(eventParams));
    }

    /**
     * Status 0 is a step that succeeded; the message carries the code.
     */
    @Override
    public void postStepEvent(String category, int stepId, int status, int code, String msg, String extraKey,
                              boolean authorize, boolean finish) {
        if (ready()) {
            // Joins code and message as code:msg, so 3 and "timeout" give "3:timeout".
            LoginEventRecorder.record(category, stepId, status == 0, finish, code + ":" + msg, authorize);
        }
    }

    @Override
    public void addCustomParamsInStepEvent(String category, Map<String, String> params) {
        if (params != null) {
            // Hands the recorder a copy, not the caller's map.
            LoginEventRecorder.addCustomParams(category, new HashMap<>(params));
        }
    }

    @Override
    public void addCustomParamsInStepEvent(String category, String params) {
        addCustomParamsInStepEvent(category, parseParams(params));
    }

    /**
     * After a game timeout: the gateway ping, the local DNS servers and the TCP delay to the first
     * of them, reported on the report thread.
     */
    @Override
    public void detectInTimeout() {
        if (!ready()) {
            return;
        }
        mReportHandler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> probe = new HashMap<>();
                probe.put("gateway", String.valueOf(NetworkUtils.pingGateway(mContext)));
                String dns = NetworkUtils.getLocalDnsServers(mContext);
                probe.put(NetworkUtils.LOCAL_DNS_KEY, dns);
                // Only the first comma-separated DNS address is probed, over TCP on port 53 with a
                // 1000 ms timeout. A lookup or probe error leaves out dnsDelay, but the gateway
                // and DNS entries are still reported.
                if (!dns.isEmpty()) {
                    ISpeedTester tester = SpeedTesters.createTcpSpeedTester();
                    try {
                        probe.put("dnsDelay", String.valueOf(tester.getDelay(
                                InetAddress.getByName(dns.split(",")[0]), DNS_PORT, PROBE_TIMEOUT_MS)));
                    } catch (Exception e) {
                        GPMLogger.w("detectInTimeout: " + e.getMessage());
                    } finally {
                        // The tester is released even when the probe throws.
                        tester.release();
                    }
                }
                report("gem_timeout_detect", probe);
            }
        });
    }
}
