/*
 * Runs server-issued tasks end to end: each test puts a JSON task list on the server object from
 * Enq, initialises with a config string and starts the manager. It then waits for each task's
 * report event, found by its task id and a non-empty event code. Tasks cover ping, tracert, UDP
 * and TCP probes, HTTP range fetches, log uploads and refusals, with loopback peers from
 * ProbeServers. Order matters: the task list is set before Enq.init and start, so the fetch after
 * start sees it. Uploaded binaries are read back through Enq.binaries and counted as zip entries.
 */
package com.belmeno.tgpatask.transceivertool.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.tgpatask.Enq;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Map;
import java.util.zip.ZipInputStream;

import belmeno.EnqServer;
import belmeno.ProbeServers;
import tdm.ShadowMinoMex;

/** The server-driven tasks: AutoInitTask fetches them, the worker runs and reports each one. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    /**
     * The manager is a singleton, so every test in the class works on the same instance and reads
     * its fields after a run.
     */
    private final TransceiverManager manager = TransceiverManager.getInstance();
    private String ext;

    @Before
    public void setUp() throws Exception {
        Enq.reset();
        // ext is the app's external files directory; upload tests write their logs inside it,
        // while the refusal test uses paths outside it or climbing out of it.
        ext = FileUtil.getExFileDir(Enq.app());
    }

    /**
     * Wraps a probe message as a server task; the name is the message type plus the id, so type
     * ping with id 1 gives "ping-1".
     */
    private static JSONObject task(long id, JSONObject msg) throws Exception {
        return new JSONObject().put("taskID", id).put("name", msg.getString("type") + "-" + id).put("msg", msg);
    }

    /**
     * Replaces the server's task list before init so the fetch after start sees exactly these
     * tasks; a call with no tasks leaves the list empty, as the cached-task test needs.
     */
    private void run(String cfg, JSONObject... tasks) throws Exception {
        Enq.server().tasks = new JSONArray();
        for (JSONObject task : tasks) {
            Enq.server().tasks.put(task);
        }
        Enq.init(cfg);
        // start must return 0 before any report is awaited.
        assertEquals(0, manager.start());
    }

    /**
     * Waits up to 20 seconds for an ENQ_<type> report whose taskid matches; a report of the same
     * task with an empty event_code does not end the wait.
     */
    private static Map<String, String> report(String type, long id) throws Exception {
        return Enq.awaitReport("ENQ_" + type, m -> String.valueOf(id).equals(m.get("taskid"))
                && !"".equals(m.get("event_code")), 20_000);
    }

    @Test
    public void probesOfLoopbackAreFetchedRunAndReported() throws Exception {
        // Port 0 lets the UDP responder take a free port; both servers close only after all four
        // reports have been awaited.
        try (ProbeServers.UdpResponder udp = new ProbeServers.UdpResponder(0); ProbeServers.TcpEcho tcp = new ProbeServers.TcpEcho()) {
            run(Enq.CFG,
                    task(1, new JSONObject().put("type", "ping").put("host", "127.0.0.1").put("method", "native").put("count", 3)),
                    task(2, new JSONObject().put("type", "tracert").put("host", "127.0.0.1").put("method", 6).put("count", 1)),
                    task(3, new JSONObject().put("type", "boce").put("method", "UDP").put("host", "127.0.0.1").put("port", udp.port()).put("count", 3)),
                    task(4, new JSONObject().put("type", "boce").put("method", "TCP").put("host", "127.0.0.1").put("port", tcp.port()).put("count", 2)));
            Map<String, String> ping = report("ping", 1);
            assertEquals("0", ping.get("event_code"));
            assertEquals("3", ping.get("send_pkg"));
            assertEquals("3", ping.get("rece_pkg"));
            // A tracert to loopback reaches its target at the first hop, so the trace begins with
            // hop 1 at 127.0.0.1.
            assertTrue(report("tracert", 2).get("trace_info").startsWith("1 127.0.0.1 "));
            assertEquals("3", report("boce", 3).get("rece_pkg"));
            Map<String, String> boceTcp = report("boce", 4);
            assertEquals("2", boceTcp.get("send_pkg"));
            assertEquals("2", boceTcp.get("rece_pkg"));
        }
        // Checked after the servers close: the run leaves loopback as the manager's local IPv4
        // address and a positive time for the last task query.
        assertEquals("127.0.0.1", manager.localIp4);
        assertTrue(manager.lastQueryTaskCloudTime > 0);
    }

    @Test
    public void anHttpRangeIsFetchedAndItsMd5Reported() throws Exception {
        // rangeStart 100 and rangeEnd 109 name an inclusive range of 10 bytes, which matches the
        // 10-byte array built below.
        run(Enq.CFG, task(5, new JSONObject().put("type", "http").put("method", "get").put("md5", "0123456789abcdef0123456789abcdef")
                .put("url", "https://" + Enq.server().host() + "/files/f").put("rangeStart", 100).put("rangeEnd", 109).put("headInfo", "{}")));
        // Rebuilds the expected body from EnqServer.fileByte at offsets 100 to 109, so its md5 can
        // be compared with the reported dst_md5.
        byte[] expected = new byte[10];
        for (int i = 0; i < 10; i++) {
            expected[i] = EnqServer.fileByte(100 + i);
        }
        Map<String, String> http = report("http", 5);
        // 206 is the HTTP Partial Content status, the answer to a range request.
        assertEquals("206", http.get("dst_httpcode"));
        assertEquals(CosSigUtil.md5(expected), http.get("dst_md5"));
    }

    @Test
    public void aPostThatCannotConnectReportsNoResponse() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so the POST below finds nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        run(Enq.CFG, task(9, new JSONObject().put("type", "http").put("method", "post").put("md5", "0123456789abcdef0123456789abcdef")
                .put("url", "http://127.0.0.1:" + closedPort + "/f").put("rangeStart", 0).put("rangeEnd", 9).put("headInfo", "{}")));
        // Report values are strings, so the error code's key is turned into a string before
        // comparing.
        assertEquals(String.valueOf(ErrorCode.ERROR_HTTP_RESP_NULL.getKey()), report("http", 9).get("event_code"));
    }

    @Test
    public void filesAreZippedAndUploadedThroughTdm() throws Exception {
        // Task 6 uploads one file, task 7 a directory of three files, and task 8 the system log
        // with duration 1.
        FileUtil.saveFile(ext + "/logs/a.txt", "first log");
        File v2 = new File(ext, "v2");
        for (int i = 0; i < 3; i++) {
            FileUtil.saveFile(new File(v2, "f" + i + ".log").getPath(), "log " + i);
        }
        run(Enq.CFG,
                task(6, new JSONObject().put("type", "log").put("logPath", ext + "/logs/a.txt").put("authCode", "x")
                        .put("authCodes", ";;x").put("url", "u").put("destName", "d.zip")),
                task(7, new JSONObject().put("type", "logv2").put("logPath", v2.getPath()).put("authCodes", ";;a;;b")
                        .put("url", "u").put("destName", "v2")),
                task(8, new JSONObject().put("type", "syslog").put("authCode", "s").put("url", "u").put("destName", "sys.zip")
                        .put("duration", 1)));
        assertEquals("0", report("log", 6).get("event_code"));
        // The syslog report is matched on threads_status done rather than through report().
        Map<String, String> sys = Enq.awaitReport("ENQ_syslog", m -> "done".equals(m.get("threads_status")), 20_000);
        assertNotNull(sys);
        // No logcat on a JVM host: the capture fails, and what was collected is still uploaded.
        assertTrue(sys.get("threads_result").contains("base:failed;"));
        ShadowMinoMex.Report log = null;
        ShadowMinoMex.Report sub = null;
        ShadowMinoMex.Report sysZip = null;
        // Keeps, for each wanted event name, the last upload that carries it.
        for (ShadowMinoMex.Report report : Enq.binaries()) {
            log = "d.zip".equals(report.eventName) ? report : log;
            // The logv2 directory is uploaded under destName plus a suffix, here v2_1, and its zip
            // must hold all three files.
            sub = "v2_1".equals(report.eventName) ? report : sub;
            sysZip = "sys.zip".equals(report.eventName) ? report : sysZip;
        }
        assertEquals(1, entries(log.data));
        assertEquals(3, entries(sub.data));
        assertNotNull(sysZip);
    }

    @Test
    public void aLogTaskOfTwoFilesUploadsEachWithOneOfItsTwoAuthCodes() throws Exception {
        File dir = new File(ext, "two");
        FileUtil.saveFile(new File(dir, "a.log").getPath(), "a");
        FileUtil.saveFile(new File(dir, "b.log").getPath(), "b");
        // Two files and two auth codes separated by ";;" should give two uploads, named two_1 and
        // two_2.
        run(Enq.CFG, task(17, new JSONObject().put("type", "log").put("logPath", dir.getPath()).put("authCode", "x")
                .put("authCodes", ";;a;;b").put("url", "u").put("destName", "two")));
        assertEquals("0", report("log", 17).get("event_code"));
        // Uploads can arrive after the report, so the test waits for at least two binaries before
        // counting them.
        Enq.await(() -> Enq.binaries().size() >= 2, 10_000);
        assertEquals(2, Enq.binaries().stream().filter(r -> r.eventName.matches("two_[12]")).count());
    }

    /**
     * Counts zip entries by calling getNextEntry until it returns null; the entry contents are not
     * read.
     */
    private static int entries(byte[] zip) throws Exception {
        int n = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void pathsOutsideTheAppAndUnlistedHostsAreRefused() throws Exception {
        manager.setTaskConfig("{\"whitelist\":[\"localhost\"]}");
        // Task 10 names a system file, task 11 climbs out of ext with "..", and task 12 has a
        // destName that climbs out; task 9 checks the host rule.
        run(Enq.CFG,
                task(9, new JSONObject().put("type", "ping").put("host", "127.0.0.1").put("method", "native")),
                task(10, new JSONObject().put("type", "log").put("logPath", "/etc/hostname").put("authCode", "x")
                        .put("authCodes", ";;x").put("url", "u").put("destName", "d.zip")),
                task(11, new JSONObject().put("type", "logv2").put("logPath", ext + "/../x").put("authCodes", ";;a")
                        .put("url", "u").put("destName", "v")),
                task(12, new JSONObject().put("type", "log").put("logPath", ext + "/a.txt").put("authCode", "x")
                        .put("authCodes", ";;x").put("url", "u").put("destName", "../../escape.zip")));
        // Written after start; task 12 is expected to end with a different code from the 306 of
        // tasks 10 and 11, whose paths lie outside ext.
        FileUtil.saveFile(ext + "/a.txt", "x");
        assertEquals("903", report("ping", 9).get("event_code"));
        assertEquals("306", report("log", 10).get("event_code"));
        assertEquals("306", report("logv2", 11).get("event_code"));
        assertEquals("101", report("log", 12).get("event_code"));
    }

    @Test
    public void aTaskMissingFromTheFuncListIsRefusedAndTheWorkerMovesOn() throws Exception {
        // Taking "ping" out of the config's function list leaves tracert allowed; task 14 still
        // reports, which shows the worker carries on after refusing task 13.
        run(Enq.CFG.replace("\"ping\",\"tracert\"", "\"tracert\""),
                task(13, new JSONObject().put("type", "ping").put("host", "127.0.0.1").put("method", "native")),
                task(14, new JSONObject().put("type", "tracert").put("host", "127.0.0.1").put("method", 6)));
        assertEquals("103", report("ping", 13).get("event_code"));
        assertNotNull(report("tracert", 14));
    }

    @Test
    public void cachedTasksOfAnEarlierLaunchRunUntilTheyExpire() throws Exception {
        // The tasks are cached under their ids in the enqTaskList preferences; task 15 is released
        // now and task 16 3601 seconds ago, one second over an hour.
        long now = System.currentTimeMillis();
        JSONObject fresh = task(15, new JSONObject().put("type", "ping").put("host", "127.0.0.1").put("method", "native")
                .put("taskType", "1")).put("releaseTime", now);
        JSONObject expired = task(16, new JSONObject().put("type", "ping").put("host", "127.0.0.1").put("method", "native")
                .put("taskType", "1")).put("releaseTime", now - 3601_000L);
        Enq.app().getSharedPreferences("enqTaskList", 0).edit().putString("15", fresh.toString())
                .putString("16", expired.toString()).commit();
        // The server gives no tasks, so only the cached ones can produce reports.
        run(Enq.CFG);
        assertNotNull(report("ping", 15));
        // The cache must empty: 15 after it runs, and 16 without running, which the 100 ms wait
        // for its report then confirms.
        Enq.await(() -> Enq.app().getSharedPreferences("enqTaskList", 0).getAll().isEmpty(), 10_000);
        assertNull(Enq.awaitReport("ENQ_ping", m -> "16".equals(m.get("taskid")), 100));
        assertTrue(Enq.app().getSharedPreferences("enqTaskList", 0).getAll().isEmpty());
    }
}
