/*
 * Runs as a Robolectric test that plays the engine around the MSDK base on a GameActivity: it
 * starts the SDK, replays lifecycle and activity-result calls, then calls file, image, device-id,
 * sensitive, minors, HTTP DNS and TDM helpers and prints each result. A JS message handler
 * installed first prints every message the SDK sends to scripts. Asynchronous results are awaited
 * with a latch or a bounded poll. A SchemeActivity built from -Dlink shows which Activity a deep
 * link starts, and the game Activity is destroyed last.
 */
package msdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.epicgames.ue4.GameActivity;
import com.syrotro.gcloud.msdk.SchemeActivity;
import com.syrotro.gcloud.msdk.api.sensitive.MSDKSensitiveHelper;
import com.syrotro.gcloud.msdk.api.tools.MSDKTools;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.common.MSDKFile;
import com.syrotro.gcloud.msdk.pelronix.core.tdm.MSDKTDMNativeProxy;
import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.ImageTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKHttpDNS;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKWare;
import com.syrotro.gcloud.msdk.pelronix.core.sensitive.MSDKSensitive;
import com.syrotro.gcloud.msdk.tools.MSDKJSMinors;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import httpdns.HttpDnsServer;
import httpdns.ShadowGCloudCoreRemoteConfigProvider;
import tdm.ShadowMinoMex;

/**
 * Does the engine's part for the MSDK base: starts the SDK on the game activity (launch extra
 * -Dextra, default "from=example"), moves the activity through its lifecycle, reads the INI and
 * meta-data, and calls the tools the scripts call (files, images, device ids, the APK channel,
 * sensitive switches, minors mode, an HTTP DNS lookup of -Dname through the loopback HTTP-DNS
 * server, a TDM report, a deep link -Dlink), printing each result and each
 * message the SDK sends to its scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class MsdkHost {
    /**
     * Runs the test under JUnitCore so it works as a plain program; exit code 0 only on success.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(MsdkHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Installed before the Activity starts, so messages sent during initialize are printed
        // too.
        MSDKPIXMessageUtils.setJsMessageHandler(msg -> System.out.println("to JS: " + msg));
        // Split at the first '=' only: "from=example" gives key from and value example, and
        // "a=b=c" gives key a and value b=c.
        String[] extra = System.getProperty("extra", "from=example").split("=", 2);
        // setup() creates, starts and resumes the GameActivity with that extra in its launch
        // Intent before the SDK is initialized.
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
                new Intent().putExtra(extra[0], extra[1])).setup();
        System.out.println("initialize: " + MSDKPlatform.initialize(game.get()));
        System.out.println("INI: game id " + MSDKPIXINI.getGameID() + ", debug " + MSDKPIXINI.isDebug()
                + ", hot update " + MSDKPIXINI.isPixFaasUpdate());
        System.out.println("meta-data MSDK_GAME_ACTIVITY_CLASS_NAME: "
                + IT.Meta.readFromAppLN(game.get(), "MSDK_GAME_ACTIVITY_CLASS_NAME", ""));

        System.out.println("-- the script libraries load, so events now reach JS");
        // Marks the script libraries loaded and runs the callbacks queued until then, before
        // pause, resume and an activity result whose native hooks ShadowLifeCycleNative collects.
        MSDKPIXInit.jsDidLoadExtJavaLib();
        MSDKPIXInit.executeCallbacks();
        game.pause().resume();
        // Result code -1 is Activity.RESULT_OK.
        MSDKPlatform.onActivityResult(7, -1, new Intent());
        System.out.println("native lifecycle hooks: " + ShadowLifeCycleNative.calls);

        File dir = game.get().getFilesDir();
        String path = new File(dir, "example.txt").getPath();
        // The content is passed base64-encoded with flag 0 (Base64.DEFAULT, which ends in a
        // newline); the file sits in the Activity's files directory.
        System.out.println("writeFile: " + MSDKFile.writeFile(path, Base64.encodeToString("hello".getBytes(), 0))
                + ", readFile: " + MSDKFile.readFile(path, false));
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // The save finishes asynchronously; only onSuccess counts the latch down, so on error the
        // await runs out its full 10 s before the test moves on.
        CountDownLatch saved = new CountDownLatch(1);
        // The three lists match by position: one base64 image, the path to save it to, and a URL.
        ImageTools.convertBase64ToImage(new ArrayList<>(Arrays.asList(png)),
                new ArrayList<>(Arrays.asList(new File(dir, "img.png").getPath())),
                new ArrayList<>(Arrays.asList("https://img.example/a.png")), new ImageTools.IGetImagePathCallback() {
                    @Override
                    public void onSuccess(ArrayList<String> allPaths) {
                        System.out.println("image saved: " + allPaths);
                        saved.countDown();
                    }

                    @Override
                    public void onError(String message) {
                        System.out.println("image error: " + message);
                    }
                });
        saved.await(10, TimeUnit.SECONDS);
        // The query repeats key a, so the output shows how duplicate keys end up in the JSON.
        System.out.println("query of tencentmsdk://x?a=1&a=2&b=3: "
                + CommonTools.parseUriQuery2Json(Uri.parse("tencentmsdk://x?a=1&a=2&b=3")));

        System.out.println("-- sensitive info: the game hands in its own IMEI and lets the SDK read only the Android id");
        // IT.getIMEI and IT.getAndroidId are read only after all four switches are set.
        MSDKSensitive.setCouldCollectSensitiveInfo(true);
        MSDKWare.set("sensitive_could_collect", "true");
        MSDKWare.set("sensitive_json_info", "{\"Imei\":\"imei-from-game\"}");
        MSDKWare.set("sensitive_collect_cache", "{\"AndroidID\":true,\"Imei\":false}");
        System.out.println("collect: " + MSDKSensitiveHelper.getCollectSensitiveInfo("") + ", IMEI: " + IT.getIMEI(game.get())
                + ", Android id: " + IT.getAndroidId(game.get()));
        // The sign-enable flag read through MSDKTools is passed on to the channel id lookup.
        System.out.println("channel id: " + IT.getConfigChannelID("", false, MSDKTools.getConfig("MSDK_V2_SIGN_ENABLE", true))
                + ", sequence id: " + IT.createSequenceId());

        // Mode and flag are printed before turnOn, so they show the initial state.
        System.out.println("minors mode " + MSDKJSMinors.getMode() + ", enabled " + MSDKJSMinors.getEnabled());
        MSDKJSMinors.turnOn();

        // The server lives only for this lookup: its URL goes into the shadowed config before
        // resolve, and leaving the try block shuts it down.
        try (HttpDnsServer server = new HttpDnsServer(60)) {
            ShadowGCloudCoreRemoteConfigProvider.config.put(ConfigManager.KEY_DNS_SERVER, server.url());
            String name = System.getProperty("name", "localhost");
            System.out.println("HTTP DNS " + name + ": " + MSDKHttpDNS.resolve("", name));
        }

        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("from", "example");
        // TDM is initialized with the game Activity before the report; the loop then polls up to
        // 100 times at 10 ms, about 1 s, until ShadowMinoMex.reports is non-empty.
        MSDKTDMNativeProxy.initialize(game.get());
        MSDKTDMNativeProxy.innerReportLog("example log", extraInfo);
        for (int i = 0; i < 100 && ShadowMinoMex.reports.isEmpty(); i++) {
            Thread.sleep(10);
        }
        System.out.println("TDM received: " + ShadowMinoMex.reports);

        String link = System.getProperty("link", "tencentmsdk1://open?from=link");
        // The scheme Activity is only created; getNextStartedActivity returns the Intent it
        // started, or null if none, and isFinishing shows whether it closed itself.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();
        Intent started = shadowOf(scheme).getNextStartedActivity();
        System.out.println("deep link " + link + " started " + (started == null ? null
                : started.getComponent().getClassName() + " " + CommonTools.bundleToJson(started.getExtras()))
                + ", trampoline finishing: " + scheme.isFinishing());
        // The game Activity is torn down last, after every SDK call above.
        game.pause().stop().destroy();
    }
}
