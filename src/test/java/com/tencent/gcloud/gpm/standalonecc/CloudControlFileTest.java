/*
 * Tests standalone cloud control. CC and HTTPCC read strategy files from app storage and post the
 * chosen key/value pairs to native code through postRemoteValue. CCFetcher downloads the strategy
 * file from the meta-data URL PERFSIGHT.CC_URL, which the tests point at local sockets. The
 * fetcher writes the cache file only after a whole download; a failed or cut-off download leaves
 * the old file untouched, or leaves no file if none existed.
 */
package com.tencent.gcloud.gpm.standalonecc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import gpm.PerfSightServer;
import gpm.ShadowGPMNativeHelper;

@RunWith(RobolectricTestRunner.class)
public class CloudControlFileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Native calls are recorded in static lists, so each test clears the ones left by earlier
        // tests.
        ShadowGPMNativeHelper.reset();
    }

    private void write(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    private void setCcUrl(String url) {
        // Changes the installed package's meta-data in place, which is where CCFetcher looks up
        // its URL.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PERFSIGHT.CC_URL", url);
    }

    @Test
    public void standaloneStrategiesPassTheirFiltersByPriority() throws Exception {
        // Strategies with a higher priority win per key: c=2 from priority 2 replaces c=1 from
        // priority 1. All three priority-9 entries fail a filter (gray 0, sdk_version 100,
        // manufacturer "other"), so a stays at 5.
        write("apm_standalone_cc", "[{\"priority\":1,\"sdk_version\":[839],\"config\":{\"a\":5,\"c\":1}},"
                + "{\"priority\":2,\"config\":{\"c\":2}},"
                + "{\"priority\":9,\"gray\":0,\"config\":{\"a\":7}},"
                + "{\"priority\":9,\"sdk_version\":[100],\"config\":{\"a\":8}},"
                + "{\"priority\":9,\"manu_whitelist\":[\"other\"],\"config\":{\"a\":9}}]");
        new CC(new DeviceInfoHelper(app, "1.0")).initNativeCCStrategyByStandalone(app);
        // Sorted because the order in which keys are posted is not fixed.
        Collections.sort(ShadowGPMNativeHelper.calls);
        assertEquals(Arrays.asList("postRemoteValue(a,5)", "postRemoteValue(c,2)"),
                ShadowGPMNativeHelper.callsOf("postRemoteValue"));
    }

    @Test
    public void aStrategyWhoseLaterFilterExcludesTheDeviceGivesNoValues() throws Exception {
        // The whitelist comes after config in the JSON, yet it still excludes the whole strategy.
        write("apm_standalone_cc", "[{\"config\":{\"a\":5},\"manu_whitelist\":[\"other\"]}]");
        new CC(new DeviceInfoHelper(app, "1.0")).initNativeCCStrategyByStandalone(app);
        assertEquals(Collections.emptyList(), ShadowGPMNativeHelper.callsOf("postRemoteValue"));
    }

    @Test
    public void httpStrategyPostsOnlyCloudControlKeys() throws Exception {
        // Only plain cloud-control keys get posted. Keys starting with fileName_ or
        // tr_task_target_ are left out.
        write("apm_standalone_cc_http", "{\"strategyMap\":{\"gem\":\"1\",\"fileName_x\":\"y\",\"tr_task_target_1\":\"z\"}}");
        new HTTPCC().initNativeCCStrategyByStandalone(app);
        assertEquals(Collections.singletonList("postRemoteValue(gem,1)"), ShadowGPMNativeHelper.callsOf("postRemoteValue"));
    }

    @Test
    public void aDownloadBrokenMidwayKeepsTheCachedConfig() throws Exception {
        write("apm_standalone_cc", "[{\"config\":{\"a\":1}}]");
        try (ServerSocket socket = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                try {
                    // Serves every connection the same way until the socket closes, which raises
                    // an exception and ends the thread.
                    while (true) {
                        try (Socket client = socket.accept()) {
                            client.getInputStream().read(new byte[4096]);
                            // Announces a 0x40-byte chunk, sends fewer bytes and closes, so the
                            // body is cut off partway.
                            client.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                                    + "40\r\n[{\"config\":").getBytes());
                        }
                    }
                } catch (Exception closed) {
                }
            });
            server.start();
            setCcUrl("http://127.0.0.1:" + socket.getLocalPort());
            // run() fetches on the calling thread, so the file can be checked as soon as it
            // returns.
            new CCFetcher(app, "1234").run();
        }
        assertEquals("[{\"config\":{\"a\":1}}]", new String(FileUtil.readFile2Bytes(app.getFileStreamPath("apm_standalone_cc"))));
    }

    @Test
    public void fetcherStoresTheServersFileAndKeepsNoneWhenUnreachable() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The port is closed again before the fetch, so the connection is refused.
            setCcUrl("http://127.0.0.1:" + socket.getLocalPort());
        }
        new CCFetcher(app, "1234").run();
        assertFalse(FileUtil.checkFileExists(app, "apm_standalone_cc"));

        PerfSightServer server = new PerfSightServer();
        try {
            server.ccFile = "[{\"config\":{\"a\":1}}]";
            setCcUrl(server.url());
            // asynFetch returns at once, and the loop polls the cache file for up to 200 × 50 ms =
            // 10 s.
            new CCFetcher(app, "1234").asynFetch();
            String stored = null;
            for (int i = 0; i < 200 && !server.ccFile.equals(stored); i++) {
                Thread.sleep(50);
                byte[] bytes = FileUtil.readFile2Bytes(app.getFileStreamPath("apm_standalone_cc"));
                stored = bytes == null ? null : new String(bytes);
            }
            assertEquals(server.ccFile, stored);
            // The request path is built from the app id given to the fetcher.
            assertEquals("/1234_new_json", server.requests.get(0).path);
        } finally {
            server.stop();
        }
    }
}
