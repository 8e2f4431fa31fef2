/*
 * Drives the PerfSight reporting path against a local PerfSightServer, with native calls recorded
 * by ShadowGPMNativeHelper. Initialising the agent sends a networking request, which yields the
 * strategy values, the upload file names, trace-route rules and a server time sync. After that the
 * COS token arrives. Reports then read files from app storage and either POST them to the perf
 * endpoint or PUT them to COS with the token. The upload URL is a static setting that has to be
 * set before init and cleared after each test.
 */
package com.tencent.gcloud.gpm.reporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Instant;

import gpm.PerfSightServer;
import gpm.ShadowGPMNativeHelper;

// The JDK's TLS takes in the stand-in's trust store whenever it is set; Conscrypt keeps the first it saw.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class PerfSightUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PerfSightServer server;

    @Before
    public void start() throws Exception {
        ShadowGPMNativeHelper.reset();
        server = new PerfSightServer();
        // RequestImp and RequestCosImp keep a static instance, so nulling it by reflection gives
        // each test a fresh one. Without this, a later test would reuse the server URL and state
        // of an earlier one.
        for (Class<?> singleton : new Class<?>[]{RequestImp.class, RequestCosImp.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stop() {
        server.stop();
        // Clears the static URL so the next test does not start with this test's stopped server.
        GPMAgent.SetPerfSightUploadURL("");
    }

    private void init(String url) {
        // The URL is set first, because initContext sends its first request to whatever URL is
        // configured at that moment.
        GPMAgent.SetPerfSightUploadURL(url);
        new GPMAgent().initContext(app, "1234", "unity", false, 2);
    }

    /** The token comes in just after the time sync. */
    private void awaitToken() throws InterruptedException {
        // Polls for up to 500 × 20 ms = 10 s. On timeout it returns quietly, and the caller's next
        // assertion fails instead.
        for (int i = 0; i < 500; i++) {
            CosTokenBean token = CosTokenManager.getInstance().getTokenBean();
            if (token != null && token.domain.equals(server.cosDomain())) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void initSyncsWithTheServerAndReportsGoUp() throws Exception {
        // These strategy entries come back in the networking response. The fileName_ and recordId_
        // keys give the upload names and tr_task_target_1 gives a trace-route target.
        server.strategy.put("fileName_a", "f.zip");
        server.strategy.put("recordId_a", "r1");
        server.strategy.put("tr_task_target_1", "127.0.0.1");
        init(server.url());
        String sync = ShadowGPMNativeHelper.await("syncServerTime(", 10000);
        assertNotNull(sync);
        // The test expects the recorded sync call to end with the argument 2.
        assertTrue(sync.endsWith(",2)"));
        // The pair comes back as record id first, then file name.
        assertArrayEquals(new String[]{"r1", "f.zip"}, RequestImp.GetUploadFileName());
        awaitToken();
        assertTrue(CosTokenManager.getInstance().getTokenBean().isValid());
        assertEquals("PostTraceRouteTaskRules(127.0.0.1,,-1,true)", ShadowGPMNativeHelper.callsOf("PostTraceRouteTaskRules").get(0));
        // The first request the server saw is the networking call made during init, which carries
        // the app id and SDK version as headers.
        PerfSightServer.Request networking = server.requests.get(0);
        assertEquals("1234", networking.headers.get("appId"));
        assertEquals("839", networking.headers.get("sdkVersion"));

        writeFile("perfsight_report", "scene data");
        // Posts the whole file as the body and deletes it once it has been sent.
        assertTrue(RequestImp.reportByPerfSight(0));
        PerfSightServer.Request perf = server.requests.get(server.requests.size() - 1);
        assertEquals("/apmApi/android/perf", perf.path);
        assertEquals("scene data", new String(perf.body));
        assertFalse(app.getFileStreamPath("perfsight_report").exists());
    }

    @Test
    public void aRedirectIsFollowedOnce() throws Exception {
        init(server.url() + "/old");
        assertNotNull(ShadowGPMNativeHelper.await("syncServerTime(", 10000));
        // The first request hits the configured /old prefix, and the second goes to the root path.
        // The test expects exactly two networking requests in this order.
        assertEquals("/old/apmApi/android/networking", server.requests.get(0).path);
        assertEquals("/apmApi/android/networking", server.requests.get(1).path);
    }

    @Test
    public void anUnreachableServerGivesNoReport() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GPMAgent.SetPerfSightUploadURL("http://127.0.0.1:" + closedPort);
        // initOnce is called without the GPMAgent init, so no time sync or token takes place.
        RequestImp.initOnce(app, "1234", "u", new com.tencent.gcloud.gpm.utils.DeviceInfoHelper(app, "1.0"));
        writeFile("perfsight_report", "scene data");
        // A failed connection makes the report return false for both indexes tried.
        assertFalse(RequestImp.reportByPerfSight(0));
        assertFalse(RequestImp.reportByPerfSight(9));
    }

    @Test
    public void anAppWithoutMetaDataStartsWithoutReporting() throws Exception {
        // With no meta-data on the application, init still completes, but reporting stays off.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        RequestImp.initOnce(app, "1234", "u", new com.tencent.gcloud.gpm.utils.DeviceInfoHelper(app, "1.0"));
        writeFile("perfsight_report", "scene data");
        assertFalse(RequestImp.reportByPerfSight(0));
    }

    @Test
    public void cosUploadIsSignedAndARefusedTokenFails() throws Exception {
        // COS checks the signing time against its clock: the app's clock shows the real time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        init(server.url());
        assertNotNull(ShadowGPMNativeHelper.await("syncServerTime(", 10000));
        awaitToken();
        writeFile("perfsight_bin_report", "binary data");
        // Uploads with the token fetched after the time sync. The request must be a PUT whose body
        // is the file's bytes.
        assertTrue(RequestCosImp.report2Cos(2));
        PerfSightServer.Request put = server.requests.get(server.requests.size() - 1);
        assertEquals("PUT", put.method);
        assertEquals("binary data", new String(put.body));
        // The native side is told the object's path on the COS domain the server handed out.
        assertTrue(ShadowGPMNativeHelper.callsOf("setCosFilePath").get(0).startsWith("setCosFilePath(https://" + server.cosDomain() + "/"));

        // Once the server refuses the token, the next COS upload returns false.
        server.revokeToken();
        writeFile("perfsight_report", "scene data");
        assertFalse(RequestCosImp.report2Cos(3));
    }
}
