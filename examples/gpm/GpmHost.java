package gpm;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.minomex.tdm.MinoMex;
import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import tdm.ShadowMinoMex;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the engine's part for the performance monitor: initContext with -DappId (default 1234) on the
 * game's Activity, then scenes with tags, events and step events, settings, device-class and
 * information queries, a battery change and the Activity's lifecycle, printing what libGPM and TDM
 * received.
 */
@RunWith(RobolectricTestRunner.class)
public class GpmHost {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(GpmHost.class).wasSuccessful() ? 0 : 1);
    }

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

    @Test
    public void run() throws Exception {
        String appId = System.getProperty("appId", "1234");
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        GPMAgent agent = GPMAgent.getInstance();

        GPMAgent.startUpFinish();
        System.out.println("initContext(" + appId + ") = " + agent.initContext(game.get(), appId, "unity", true, 0));
        System.out.println("initContext again = " + agent.initContext(game.get(), appId, "unity", true, 0));
        System.out.println("device id " + agent.getSDKDefinedDeviceID() + ", SDK " + agent.getSDKVersion());
        ShadowGPMNativeHelper.await("postStartUpTime", 5000);
        printNative("init");

        agent.setOpenId("player-1");
        agent.setQulaity(2, 1);
        agent.setVersionIden("1.0.7");
        agent.setTargetFramerate(60);
        agent.setDefinedDeviceClass(2);
        agent.syncServerTime(1700000000L);
        agent.setEngineMetaInfo(1, "2022.3", 2, "ARM", "Mali-G76 MC10", "OpenGL ES 3.2", 512, 1, 8, 1, 0);
        printNative("settings");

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
        Map<String, String> params = new HashMap<>();
        params.put("mode", "ranked");
        agent.addCustomParamsInGame(params);
        agent.postEvent("match_start", params);
        agent.saveFps(58.5f, 60, 30, 100, 90, 10, 0, 1, 0, 0, "60|58|30");
        agent.markLevelFin();
        agent.markLevelLoad("Battle");
        printNative("scenes, tags and events");

        agent.enableApmStepEvent();
        agent.postStepEvent("login", 1, 0, 0, "connected", "", false, false);
        agent.addCustomParamsInStepEvent("login", "{\"channel\":\"wechat\"}");
        agent.postStepEvent("login", 2, 0, 0, "signed in", "", false, true);
        printNative("step events");

        System.out.println("checkDCLSByQcc(quality, qualcomm, Adreno (TM) 640) = "
                + agent.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
        System.out.println("checkDCLSByQccSync(quality, ARM, Mali-G76 MC10) = "
                + agent.checkDCLSByQccSync("quality", "ARM", "Mali-G76 MC10"));
        System.out.println("checkDCLSByString(quality, ..., PowerVR Rogue GE8320) = " + agent.checkDCLSByString(
                "quality", "Imagination Technologies", "PowerVR Rogue GE8320",
                "{\"configs\":{\"quality\":{\"classes\":[1,2],\"gpus\":{\"powervr\":{\"ge\":[8300]}}}}}"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getApmInfo(voltage) = " + agent.getApmInfo(3, true) + ", getApmInfo(battery temperature) = "
                + agent.getApmInfo(5, true) + ", getApmInfo(6) = " + agent.getApmInfo(6, true));
        System.out.println("free disk KiB = " + agent.getDiskStorageAvailableSizeInKiB()
                + ", getErrorMsg(130) = " + agent.getErrorMsg(130));
        game.pause().stop().destroy();
        printNative("queries, battery and lifecycle");

        System.out.println("-- TDM events from GEM");
        for (ShadowMinoMex.Report report : ShadowMinoMex.reports) {
            System.out.println("   " + report);
        }
    }
}
