/*
 * Sends the game's local commands through localTaskApi and localTaskTapd: log upload, custom pipe,
 * ping and UDP probes, DNS check, QoS start and stop, and the tapd upload and queries. Each
 * command string comes from Enq.command, and its answer arrives asynchronously on one Enq.Callback
 * whose messages are awaited by predicate. Request bodies the server received are then read back
 * from Enq.server to check what was sent. QoS state lives in the .enq file under ENQSDK in the
 * external files directory, which tests seed and read directly. Tests that depend on the network
 * type set it through the Robolectric connectivity shadow before sending.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.Enq;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import belmeno.EnqServer;
import belmeno.ProbeServers;
import belmeno.ShadowRealSleepSystemClock;

/** The local commands of localTaskApi/localTaskTapd, each to loopback and the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRealSleepSystemClock.class)
public class LocalTasksTest {
    private final TransceiverManager manager = TransceiverManager.getInstance();
    /**
     * One callback serves the whole test; tests clear its messages between commands so an await
     * cannot match an earlier answer.
     */
    private final Enq.Callback cb = new Enq.Callback();
    private String ext;

    @Before
    public void setUp() throws Exception {
        Enq.reset();
        ext = FileUtil.getExFileDir(Enq.app());
    }

    /**
     * Initialises with the given config, sends one start command and waits up to 15 seconds for
     * the localTaskApi answer, returning its parsed body.
     */
    private JSONObject send(String cfg, String cmd, JSONObject param) throws Exception {
        Enq.init(cfg);
        manager.localTaskApi(Enq.command("localTask", cmd, "start", param), cb);
        JSONObject message = cb.await(m -> m.has("localTaskApi"), 15_000);
        assertNotNull(message);
        return Enq.Callback.api(message);
    }

    /**
     * Makes the shadowed ConnectivityManager report a connected network of the given type and
     * subtype.
     */
    private static void network(int type, int subtype) {
        ConnectivityManager cm = Enq.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void badJsonAndClosedSwitchesAreRefusedToTheGame() throws Exception {
        // With the local-task switch off, it sends malformed JSON, a localTask command and a
        // command of another kind; each answer is found by its code and fields, not by arrival
        // order.
        Enq.init(Enq.CFG.replace("\"transceiverLocalTask\":true", "\"transceiverLocalTask\":false"));
        manager.localTaskApi("{bad", cb);
        manager.localTaskApi(Enq.command("localTask", "customepipe", "start", new JSONObject().put("cmdId", "ab")), cb);
        manager.localTaskApi(Enq.command("other", "customepipe", "start", new JSONObject()), cb);
        // The malformed input comes back with its raw text as param; the other 101 answer is told
        // apart from it by type UNKNOWN and a different param.
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optInt("code") == 101 && Enq.Callback.api(m).optString("param").equals("{bad"), 3000));
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optInt("code") == 103, 3000));
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optInt("code") == 101 && Enq.Callback.api(m).optString("type").equals("UNKNOWN")
                && !Enq.Callback.api(m).optString("param").equals("{bad"), 3000));
    }

    @Test
    public void aLogFileIsUploadedWithTheTokenFromTheBackEnd() throws Exception {
        FileUtil.saveFile(ext + "/game.log", "log line");
        JSONObject api = send(Enq.CFG, "log", new JSONObject().put("filename", ext + "/game.log"));
        assertEquals(0, api.getInt("code"));
        // The PUT to /cos/game.log must carry "auth-" plus the md5 sent to the token endpoint, and
        // that md5 must be the file's own.
        EnqServer.Request put = Enq.server().await("/cos/game.log", 1, 1000);
        String md5 = new JSONObject(Enq.server().received("/enq/getfiletoken").get(0).text()).getString("md5");
        assertEquals("auth-" + md5, put.authorization);
        assertEquals(CosSigUtil.getFileMD5(ext + "/game.log"), md5);
    }

    @Test
    public void aFileOfAnotherAppIsNotUploaded() throws Exception {
        // /etc/hostname lies outside the app's directory, so it is refused with 306 before any
        // token is requested.
        JSONObject api = send(Enq.CFG, "log", new JSONObject().put("filename", "/etc/hostname"));
        assertEquals(306, api.getInt("code"));
        assertTrue(Enq.server().received("/enq/getfiletoken").isEmpty());
    }

    @Test
    public void theCustomPipeSendsItsFieldsAndReturnsTheAnswer() throws Exception {
        // The pipe must forward cmdId with ostype android, and the result field echoes the cmdId
        // back as a JSON string.
        JSONObject api = send(Enq.CFG, "customepipe", new JSONObject().put("cmdId", "ab").put("level", "3"));
        JSONObject body = new JSONObject(Enq.server().received("/enq/custompipe").get(0).text());
        assertEquals("ab", body.getString("cmdId"));
        assertEquals("android", body.getString("ostype"));
        assertEquals("ab", new JSONObject(api.getJSONObject("data").getString("result")).getString("cmdId"));
        // Clears the earlier answer so the next await sees only the reply for cmdId "a", which is
        // refused with 101 where "ab" was accepted.
        cb.messages.clear();
        manager.localTaskApi(Enq.command("localTask", "customepipe", "start", new JSONObject().put("cmdId", "a")), cb);
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optInt("code") == 101, 3000));
    }

    @Test
    public void pingAndUdpProbesCountTheirReplies() throws Exception {
        // Three pings to loopback must all be answered.
        JSONObject ping = send(Enq.CFG, "ping", new JSONObject().put("host", "127.0.0.1").put("count", 3));
        assertEquals("3", ping.getJSONObject("data").getString("rece_pkg"));
        cb.messages.clear();
        try (ProbeServers.UdpResponder udp = new ProbeServers.UdpResponder(0)) {
            // The UDP probe sends "hello" three times; the responder counts three datagrams and
            // the reported loss rate is "0".
            manager.localTaskApi(Enq.command("localTask", "udp", "start", new JSONObject().put("host", "127.0.0.1")
                    .put("port", udp.port()).put("count", 3).put("content", "hello")), cb);
            JSONObject data = Enq.Callback.api(cb.await(m -> m.has("localTaskApi"), 10_000)).getJSONObject("data");
            assertEquals("3", data.getString("rece_pkg"));
            assertEquals("0", data.getString("pkg_loss_rate"));
            assertEquals(3, udp.received.get());
        }
    }

    @Test
    public void theDnsCheckResolvesAUniqueSubDomainOfTheLdnsDomain() throws Exception {
        JSONObject api = send(Enq.CFG, "dns", new JSONObject());
        // No resolver here answers a random name: the failure names the sub-domain that was asked.
        assertEquals(701, api.getInt("code"));
        // The pattern needs a label of 32 lowercase hex characters before .localhost, between the
        // colons of the failure message.
        assertTrue(api.getString("msg"), api.getString("msg").matches(".*: [0-9a-f]{32}\\.localhost: .*"));
    }

    @Test
    public void qosStartsOn4gKeepsARecordAndStops() throws Exception {
        // An LTE mobile network is the case where QoS may start; the callback is registered before
        // the command is sent.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        manager.registerCallback(cb);
        JSONObject api = send(Enq.CFG, "qos", new JSONObject().put("ip", "127.0.0.1"));
        assertEquals("0", api.getString("code"));
        assertTrue(api.getJSONObject("data").getBoolean("qosState"));
        // Starting QoS writes the ip and a correlationId to .enq; stopping must later send that
        // correlationId as the instanceId to /enq/stopQos.
        JSONArray record = new JSONObject(FileUtil.getStringFromFile(ext + "/ENQSDK/.enq")).getJSONObject("qos").getJSONArray("record");
        assertEquals("127.0.0.1", record.getJSONObject(0).getString("ip"));
        cb.messages.clear();
        manager.localTaskApi(Enq.command("localTask", "qos", "stop", new JSONObject().put("ip", "127.0.0.1")), cb);
        // optBoolean defaults to true, so a message without qosState is not taken as stopped.
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optJSONObject("data") != null && !Enq.Callback.api(m).optJSONObject("data").optBoolean("qosState", true), 10_000));
        assertEquals(record.getJSONObject(0).getString("correlationId"),
                new JSONObject(Enq.server().await("/enq/stopQos", 1, 1000).text()).getJSONArray("instanceId").getString(0));
    }

    @Test
    public void qosIsRefusedOffMobileData() throws Exception {
        // WiFi is not mobile data, so QoS is refused with 605 and no startQos request is sent.
        network(ConnectivityManager.TYPE_WIFI, 0);
        manager.registerCallback(cb);
        JSONObject api = send(Enq.CFG, "qos", new JSONObject().put("ip", "127.0.0.1"));
        assertEquals("605", api.getString("code"));
        assertTrue(Enq.server().received("/enq/startQos").isEmpty());
    }

    @Test
    public void qosIsRefusedWhileItsCloudSwitchIsOff() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // With the QoS cloud switch off, the command gets 103 even on LTE.
        JSONObject api = send(Enq.CFG.replace("\"transceiverQos\":true", "\"transceiverQos\":false"), "qos",
                new JSONObject().put("ip", "127.0.0.1"));
        assertEquals("103", api.getString("code"));
        assertTrue(Enq.server().received("/enq/startQos").isEmpty());
    }

    @Test
    public void unexpiredQosOfAnEarlierLaunchIsCancelledAtInit() throws Exception {
        // endTimeStamp is in seconds: the first record ends 600 seconds from now, the second at 1,
        // long past.
        long future = System.currentTimeMillis() / 1000 + 600;
        FileUtil.saveFile(ext + "/ENQSDK/.enq", "{\"qos\":{\"record\":[{\"ip\":\"1.2.3.4\",\"correlationId\":\"c\",\"qosType\":\"cmcc4G\","
                + "\"endTimeStamp\":" + future + "},{\"ip\":\"1.2.3.5\",\"correlationId\":\"old\",\"qosType\":\"cmcc4G\",\"endTimeStamp\":1}]}}");
        Enq.init(Enq.CFG);
        // Init stops only the unexpired record, so the body lists just "c", exactly one stopQos is
        // sent, and the file is then rewritten as {}.
        JSONObject body = new JSONObject(Enq.server().await("/enq/stopQos", 1, 5000).text());
        assertEquals("[\"c\"]", body.getJSONArray("instanceId").toString());
        Enq.await(() -> "{}".equals(FileUtil.getStringFromFile(ext + "/ENQSDK/.enq")), 5000);
        assertEquals(1, Enq.server().received("/enq/stopQos").size());
        assertEquals("{}", FileUtil.getStringFromFile(ext + "/ENQSDK/.enq"));
    }

    @Test
    public void tapdUploadsTheLogsReportsSealedAndShowsAToast() throws Exception {
        FileUtil.saveFile(ext + "/tapd.log", "tapd log");
        Enq.init(Enq.CFG);
        JSONObject command = new JSONObject(Enq.command("localTask", "tapd", "start", new JSONObject().put("apkVersion", "1")
                .put("resVersion", "1").put("pipelineName", "p").put("buildID", "7").put("testerName", "t")
                .put("testerAccount", "a").put("openID", "u1")));
        // logPath goes into the built command's param as a JSON array of paths.
        command.getJSONObject("param").put("logPath", new JSONArray().put(ext + "/tapd.log"));
        manager.localTaskTapd(command.toString(), cb);
        assertEquals("0", Enq.Callback.api(cb.await(m -> m.has("localTaskApi"), 15_000)).getString("code"));
        // One token request on the /task path, then a report_data upload named
        // ENQ_localTaskApiTapd whose encrypted_key is over 100 characters long.
        assertEquals(1, Enq.server().received("/task/getfiletoken").size());
        JSONObject report = new JSONObject(Enq.server().await("/task/report_data", 1, 10_000).text());
        assertEquals("ENQ_localTaskApiTapd", report.getString("event_name"));
        assertTrue(report.getString("encrypted_key").length() > 100);
        // The toast goes through the main looper, so the looper is idled before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("tapd result: 0"));
    }

    @Test
    public void tapdQueriesReturnTheServersData() throws Exception {
        Enq.init(Enq.CFG);
        manager.localTaskApi(Enq.command("localTask", "tapdoption", "start", new JSONObject()), cb);
        // Answers to the two queries are told apart by their cmd field.
        JSONObject option = Enq.Callback.api(cb.await(m -> "tapdoption".equals(Enq.Callback.api(m).optString("cmd")), 10_000));
        assertEquals("com.ngr.game", option.getJSONObject("data").getString("appid"));
        manager.localTaskApi(Enq.command("localTask", "tapdtemp", "start", new JSONObject().put("testerName", "t")), cb);
        JSONObject temp = Enq.Callback.api(cb.await(m -> "tapdtemp".equals(Enq.Callback.api(m).optString("cmd")), 10_000));
        assertEquals("bug", temp.getJSONArray("param").getJSONObject(0).getString("template"));
        // The same template query without testerName is answered with 504.
        manager.localTaskApi(Enq.command("localTask", "tapdtemp", "start", new JSONObject()), cb);
        assertNotNull(cb.await(m -> Enq.Callback.api(m).optInt("code") == 504, 3000));
    }

    @Test
    public void aTapdTemplateQueryTellsTheGameWhenTheBackEndIsDown() throws Exception {
        Enq.init(Enq.CFG);
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the task host at a closed port, so the template query cannot connect and the game
        // gets code -1.
        manager.setTaskConfig(new JSONObject().put("host", "https://localhost:" + closedPort).toString());
        manager.localTaskApi(Enq.command("localTask", "tapdtemp", "start", new JSONObject().put("testerName", "t")), cb);
        assertNotNull(cb.await(m -> "tapdtemp".equals(Enq.Callback.api(m).optString("cmd"))
                && Enq.Callback.api(m).optInt("code") == -1, 15_000));
    }
}
