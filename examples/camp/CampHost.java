/*
 * Drives the Camp open API, the G6 bridge, the Qimei network receiver and the download callback
 * dispatcher from a Robolectric activity, and prints what each reports. run() first opens the Camp
 * app while its package is absent and then after a shadow install. It sends a message, answers it
 * through CampAgentActivity and prints the Beacon events. Next it switches the active network
 * through Wi-Fi, cellular and none, and after each switch waits for the receiver's listener and
 * for its pass to end. Last, it dispatches a started status, three progress statuses and a
 * completed status for one download.
 */
package camp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.calnenex.g6base.G6JNIBridge;
import com.epicgames.ue4.GameActivity;
import com.tencent.beacon.event.open.BeaconReport;
import com.tencent.gamehelper.open.CampAgentActivity;
import com.tencent.gamehelper.open.CampCallback;
import com.tencent.gamehelper.open.CampLog;
import com.tencent.gamehelper.open.CampMessage;
import com.tencent.gamehelper.open.CampMessageType;
import com.tencent.gamehelper.open.CampOpenAPI;
import com.tencent.gamehelper.open.Config;
import com.tencent.gamehelper.open.ILogger;
import com.tencent.gamehelper.open.OpenInnerBrowserHandlerBridge;
import com.tencent.gamehelper.open.SDKActivityManager;
import com.tencent.gamehelper.open.utils.QueryParamsUtils;
import com.tencent.tdm.qimei.network.NetworkChangeReceiver;
import com.tencent.tdm.qimei.network.NetworkListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.core.CallbackDispatcher;
import com.tencent.tkd.downloader.core.TaskRecord;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import small.ShadowG6JNIBridge;
import small.ShadowOpenInnerBrowserHandlerBridge;

/**
 * Does the game's part for the Camp SDK, the G6 network bridge, the Qimei network receiver and the
 * TKD download callbacks: opens the Camp app at -Dschema (default smobagamehelper://team?id=1) for
 * app -DappId (default ngr-app) while it is absent and then installed, sends it a share message and
 * takes its result through the trampoline, reports the network type and a change of it, and
 * dispatches the statuses of downloading -Dfile (default patch.zip), printing each.
 */
@RunWith(RobolectricTestRunner.class)
public class CampHost {
    public static void main(String[] args) {
        // Each failure's stack trace goes to stderr before the exit. The exit code is 0 on success
        // and 1 otherwise.
        Result result = JUnitCore.runClasses(CampHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * openCamp and sendMessage both get this callback, so every result prints the same way.
     */
    private static final CampCallback PRINT = new CampCallback() {
        @Override
        public void onSuccess() {
            System.out.println("  CampCallback.onSuccess");
        }

        @Override
        public void onFail(int code, String msg) {
            System.out.println("  CampCallback.onFail(" + code + ", " + msg + ")");
        }
    };

    @Test
    public void run() throws Exception {
        String appId = System.getProperty("appId", "ngr-app");
        String schema = System.getProperty("schema", "smobagamehelper://team?id=1");
        // setup() takes the activity through create, start and resume. The same activity is passed
        // to camp.init below.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Registers block counts for the data directory, so StatFs on it has numbers to report
        // during the SDK's work.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16_000_000, 8_000_000, 8_000_000);

        // Only the d and e messages print, and e prints with or without a throwable. The i
        // messages and d messages with a throwable are dropped.
        CampLog.setImpl(new ILogger() {
            public void i(String tag, String msg) { }
            public void i(String tag, String msg, Throwable tr) { }
            public void d(String tag, String msg) { System.out.println("  [camp] " + msg); }
            public void d(String tag, String msg, Throwable tr) { }
            public void e(String tag, String msg) { System.out.println("  [camp error] " + msg); }
            public void e(String tag, String msg, Throwable tr) { System.out.println("  [camp error] " + msg + ": " + tr); }
        });
        CampOpenAPI camp = CampOpenAPI.instance;
        camp.init(() -> game, game);
        camp.registerApp(appId);
        camp.setConfig(new Config.Builder().setSign("qimei36-of-this-device").setOAID("").setUid("player-1")
                .setGameDiskSize("4096").build());

        System.out.println("openCamp(" + schema + ") without the Camp app:");
        // The Camp package is not installed at this point. Each URL the in-game browser bridge
        // opens is recorded in ShadowOpenInnerBrowserHandlerBridge.opened.
        camp.openCamp(schema, "lobby", new OpenInnerBrowserHandlerBridge(1), PRINT);
        if (ShadowOpenInnerBrowserHandlerBridge.opened.isEmpty()) {
            System.out.println("  the in-game browser was not opened");
        } else {
            // The first two characters of the recorded entry are dropped, and the rest is printed
            // and passed to decryptData.
            String landing = ShadowOpenInnerBrowserHandlerBridge.opened.get(0).substring(2);
            System.out.println("  in-game browser opens " + landing);
            System.out.println("  its ca_data reads " + QueryParamsUtils.decryptData(landing));
        }

        // Installs a package with the Camp name and metadata version 1 in the shadow package
        // manager, so the second openCamp finds it installed.
        PackageInfo campApp = new PackageInfo();
        campApp.packageName = CampOpenAPI.CAMP_PACKAGE;
        campApp.applicationInfo = new ApplicationInfo();
        campApp.applicationInfo.packageName = CampOpenAPI.CAMP_PACKAGE;
        campApp.applicationInfo.metaData = new Bundle();
        campApp.applicationInfo.metaData.putInt(CampOpenAPI.CAMP_META_VERSION, 1);
        shadowOf(game.getPackageManager()).installPackage(campApp);
        System.out.println("openCamp(" + schema + ") with the Camp app installed:");
        // No browser bridge is passed this time. The started intent is read from the shadow
        // activity.
        camp.openCamp(schema, "lobby", null, PRINT);
        System.out.println("  started " + shadowOf(game).getNextStartedActivity());

        CampMessage message = new CampMessage();
        message.type = CampMessageType.TYPE_NGR_TEAM;
        message.title = "Join my team";
        message.uri = schema;
        System.out.println("sendMessage(" + message.title + "):");
        camp.sendMessage(message, PRINT);
        // getNextStartedActivity removes the intent it returns. The openCamp intent was taken
        // above, so this reads the one sendMessage started.
        Intent entry = shadowOf(game).getNextStartedActivity();
        System.out.println("  started " + entry.getComponent().flattenToShortString() + " with "
                + entry.getParcelableExtra(CampOpenAPI.EXTRA_DATA));
        System.out.println("the Camp app answers through CampAgentActivity (result_code 0):");
        // The trampoline is built with result_code 0 in its intent, and create() runs only its
        // onCreate.
        ActivityController<CampAgentActivity> agent = Robolectric.buildActivity(CampAgentActivity.class,
                new Intent().putExtra(CampOpenAPI.RESULT_CODE, 0)).create();
        System.out.println("  trampoline finishing: " + agent.get().isFinishing() + ", current activity: "
                + SDKActivityManager.getCurrentActivity().getClass().getSimpleName());
        for (Object event : BeaconReport.getInstance().reported) {
            System.out.println("Beacon " + event);
        }

        ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
        System.out.println("G6JNIBridge.initialize = " + G6JNIBridge.getInstance().initialize(game));
        NetworkChangeReceiver qimei = NetworkChangeReceiver.getInstance();
        // The receiver gets the shadow ConnectivityManager and is registered for
        // CONNECTIVITY_ACTION, and it is marked as registered before it listens.
        qimei.connectivityManager = cm;
        game.getApplicationContext().registerReceiver(qimei, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        NetworkChangeReceiver.setRegistered(qimei, true);
        // A one-element array lets the anonymous listener reach a latch that is replaced on each
        // pass. Each network change gets a fresh latch of 1.
        final CountDownLatch[] heard = {null};
        qimei.listeners.put(new NetworkListener() {
            public void onConnected() {
                System.out.println("  Qimei listener: onConnected");
                heard[0].countDown();
            }

            public void onDisconnected() {
                System.out.println("  Qimei listener: onDisconnected");
                heard[0].countDown();
            }
        }, "example");
        // Each row is {legacy type, transport}. The -1 row means no network: the active info is
        // set to null and no capabilities are set.
        int[][] networks = {{ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI},
                {ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR}, {-1, 0}};
        for (int[] network : networks) {
            // TYPE_WIFI is 1, so the label compares with 1 and calls any other non-negative type
            // cellular.
            System.out.println("network becomes " + (network[0] < 0 ? "none" : network[0] == 1 ? "Wi-Fi" : "cellular") + ":");
            if (network[0] < 0) {
                shadowOf(cm).setActiveNetworkInfo(null);
            } else {
                shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        network[0], 0, true, NetworkInfo.State.CONNECTED));
                NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
                shadowOf(caps).addTransportType(network[1]);
                shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            }
            heard[0] = new CountDownLatch(1);
            game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Waits at most 5 s for onConnected or onDisconnected. await returns false on timeout,
            // and the pass goes on either way.
            heard[0].await(5, TimeUnit.SECONDS);
            // The receiver's pass ends just after its listeners; a broadcast before that is dropped.
            for (long end = System.currentTimeMillis() + 5000; qimei.running && System.currentTimeMillis() < end; ) {
                Thread.sleep(1);
            }
            // ShadowG6JNIBridge.states builds up across passes, so each print shows every state
            // received so far.
            System.out.println("  G6 native side got states " + ShadowG6JNIBridge.states);
        }
        G6JNIBridge.getInstance().onDestroy();

        CallbackDispatcher downloads = CallbackDispatcher.getInstance();
        CountDownLatch completed = new CountDownLatch(1);
        // Printing the thread name shows which thread each status arrives on. The latch opens only
        // on COMPLETED.
        downloads.addListener((status, info) -> {
            System.out.println("  " + Thread.currentThread().getName() + ": " + status + " task " + info.taskId
                    + " " + info.fileName + " " + info.progress + "%");
            if (status == DownloadStatus.COMPLETED) {
                completed.countDown();
            }
        });
        // One TaskRecord is reused for every call, and only downloadedBytes changes between the
        // progress statuses.
        TaskRecord task = new TaskRecord();
        task.taskId = 1;
        task.fileName = System.getProperty("file", "patch.zip");
        task.totalBytes = 1_000_000;
        System.out.println("download statuses of " + task.fileName + ":");
        downloads.dispatchStatus(DownloadStatus.STARTED, task);
        // downloadedBytes is set before each PROGRESS dispatch, to 370,000, 740,000 and then
        // 1,000,000 of the 1,000,000 total.
        for (long done : new long[]{370_000, 740_000, 1_000_000}) {
            task.downloadedBytes = done;
            downloads.dispatchStatus(DownloadStatus.PROGRESS, task);
        }
        downloads.dispatchStatus(DownloadStatus.COMPLETED, task);
        // Waits up to 5 s for COMPLETED, so the test does not end before the listener prints.
        completed.await(5, TimeUnit.SECONDS);
    }
}
