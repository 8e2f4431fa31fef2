/*
 * Robolectric tests of TransceiverManager against Enq's local back end, with Enq.reset before each
 * test so every case starts from a first launch. They cover fetching the cloud config, reading an
 * encrypted config file instead, rejecting an unreadable config, the debug-log switch file, host
 * and whitelist parsing, recording network changes while the worker runs, and which upload targets
 * are refused.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import belmeno.ShadowNativeManager;

@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    /**
     * Enq.reset changes fields on this same singleton instead of replacing it, so this reference
     * stays valid after reset.
     */
    private final TransceiverManager manager = TransceiverManager.getInstance();

    @Before
    public void setUp() throws Exception {
        Enq.reset();
    }

    @Test
    public void initFetchesTheCloudConfigAndReportsInit() throws Exception {
        Enq.init(Enq.CFG);
        assertTrue(manager.getControlConfig().getTaskAvailable());
        // The body of the cloud-control request must start with these form fields in this order.
        assertTrue(Enq.server().await("/cloudctrl/cloud_ctrl", 1, 1000).text()
                .startsWith("sdk_type=task&plat_type=Android&pkg_name=com.ngr.game&"));
        assertNotNull(Enq.awaitReport("ENQ_init", m -> "main_ui".equals(m.get("initMethod")) && "u1".equals(m.get("open_id")), 5000));
    }

    @Test
    public void anEncryptedConfigFileIsDecryptedWithTheNativeKeyAndNoFetchIsMade() throws Exception {
        String file = FileUtil.getExFileDir(Enq.app()) + "/TGPA/.tgpacloud";
        // The file holds CFG encrypted with the key that ShadowNativeManager hands out. Init must
        // fetch that key through getKey(), decrypt the file and make no request to the
        // cloud-control path.
        FileUtil.saveFile(file, AESUtil.encryptToBase64(Enq.CFG, ShadowNativeManager.KEY));
        Enq.pointAtThisMachine();
        manager.init("u1", Enq.server().host(), Enq.app());
        assertTrue(manager.getControlConfig().getQosAvailable());
        assertTrue(ShadowNativeManager.calls.contains("getKey()"));
        assertTrue(Enq.server().received("/cloudctrl/cloud_ctrl").isEmpty());
    }

    @Test
    public void aConfigThatIsNeitherJsonNorDecryptableLeavesEverythingOff() throws Exception {
        Enq.server().cloudConfig = "not a config";
        Enq.pointAtThisMachine();
        manager.init("u1", Enq.server().host(), Enq.app());
        Enq.server().await("/cloudctrl/cloud_ctrl", 1, 5000);
        // The sleep lets the manager handle the bad reply before the asserts; start then returns
        // -1 because the SDK stays unavailable.
        Thread.sleep(300);
        assertFalse(manager.getControlConfig().getSDKAvailable());
        assertEquals(-1, manager.start());
    }

    @Test
    public void theDebugLogFileTurnsOnDebugLines() throws Exception {
        File debugFile = new File(FileUtil.getExFileDir(Enq.app()) + "/TGPA/Log/vmpdebug.log");
        // Only the file's presence matters; it must exist before init runs.
        FileUtil.createFile(debugFile.getPath());
        ShadowLog.clear();
        Enq.init(Enq.CFG);
        // Enq.restart sets LogUtil to INFO, so a DEBUG version line shows that the file switched
        // debug logging on.
        assertTrue(ShadowLog.getLogsForTag("TGPATask").stream()
                .anyMatch(l -> l.type == android.util.Log.DEBUG && l.msg.startsWith("ENQ code version")));
    }

    @Test
    public void setTaskConfigSetsHostAndWhitelist() {
        manager.setTaskConfig("{\"host\":\"https://a.example\",\"whitelist\":[\"*.x.example\",\"127.0.0.1\"]}");
        assertEquals("a.example", manager.getBaseConfig().getHost());
        assertTrue(manager.getBaseConfig().checkDetectValidByWhiteList("q.x.example"));
        assertTrue(manager.getBaseConfig().checkDetectValidByWhiteList("127.0.0.1"));
        assertFalse(manager.getBaseConfig().checkDetectValidByWhiteList("x.example"));
        assertFalse(manager.getBaseConfig().checkDetectValidByWhiteList("127.0.0.2"));
    }

    @Test
    public void initWritesTheBuglySharedInfo() throws Exception {
        Enq.init(Enq.CFG);
        // The preference can appear after init returns, so the test waits for the key before
        // reading its value.
        Enq.await(() -> Enq.app().getSharedPreferences("BuglySdkInfos", 0).contains("YOUR_BUGLY_APP_ID"), 5000);
        assertEquals("1.3.5.4", Enq.app().getSharedPreferences("BuglySdkInfos", 0).getString("YOUR_BUGLY_APP_ID", null));
    }

    @Test
    public void networkChangesAreRecordedWhileTheWorkerRuns() throws Exception {
        Enq.init(Enq.CFG);
        assertEquals(0, manager.start());
        Enq.app().sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling the main looper delivers the broadcast to receivers before the wait starts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Enq.await(() -> !com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor.getInstance()
                .getNetworkChangeInfo(0, Long.MAX_VALUE).isEmpty(), 5000);
        // Each recorded change must read as a number followed by two space-separated fields and a
        // ";", with one entry or more.
        assertTrue(com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor.getInstance()
                .getNetworkChangeInfo(0, Long.MAX_VALUE).matches("([0-9]+ \\S* \\S+;)+"));
        assertEquals(0, manager.stop());
    }

    @Test
    public void cosUploadsGoOnlyToTheCosHostOfTheConfiguredApp() throws Exception {
        Enq.init(Enq.CFG);
        ReportBase report = ReportBase.getInstance();
        String zip = FileUtil.getExFileDir(Enq.app()) + "/up.zip";
        FileUtil.saveFile(zip, "zip");
        // The back end's own host and the two non-matching cloud hosts are each refused with 101,
        // and an unknown upload type gets 809.
        assertEquals(101, report.upload2Cos(zip, "k", Enq.server().host() + "/cos", "auth", "cos-put"));
        assertEquals(101, report.upload2Cos(zip, "k", "transceivertoolOTHER.cos.r.myqcloud.com", "auth", "cos-put"));
        assertEquals(101, report.upload2Cos(zip, "k", "transceivertoolYOUR_QCLOUD_APPID.cdn.r.myqcloud.com", "auth", "cos-put"));
        assertEquals(809, report.upload2Cos(zip, "k", "h", "auth", "ftp"));
        // Nothing must reach the back end's upload path, and the file must still be there after
        // the refusals.
        assertTrue(Enq.server().received("/cos/k").isEmpty() && new File(zip).exists());
        // With tdm-binary, an empty host and auth still give 0, and the file goes out as a binary
        // report named by the key "bin".
        assertEquals(0, report.upload2Cos(zip, "bin", "", "", "tdm-binary"));
        assertEquals("bin", Enq.binaries().get(0).eventName);
    }
}
