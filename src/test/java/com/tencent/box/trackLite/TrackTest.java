/*
 * Runs the Track reporter against an in-process collector and checks what reaches its /kv path.
 * Each test points BaseRequest.HTTP_HOST at a fresh collector, resets the one-per-process Track
 * and initializes it with a fixed parameter provider and ids. Reports therefore carry known
 * attaid, env and room_id values. Reports arrive asynchronously, so the tests poll the collector
 * with await and pick reports by event_code rather than by position.
 */
package com.tencent.box.trackLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.box.trackLite.http.request.BaseRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

import estvbc.EstvBackend;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recording back end; requests(path) lists what it received at that path.
     */
    private EstvBackend collector;

    @Before
    public void setUp() throws Exception {
        collector = new EstvBackend();
        // Must be set before init so that this test's reports go to this collector.
        BaseRequest.HTTP_HOST = collector.url();
        // Track is one per process: let init run again for this test's application.
        Track.getInstance().initialized = false;
        // The provider's env and room id and the builder's attaid show up in reports as env,
        // room_id and attaid.
        Track.getInstance().setContentProvider(new ContentProvider.Builder(new IParamProvider() {
            @Override
            public String getEnv() {
                return "test";
            }

            @Override
            public String getRoomID() {
                return "r";
            }

            @Override
            public String getMatchName() {
                return "";
            }

            @Override
            public String getTournamentId() {
                return "";
            }
        }).setAttaId("a1").setToken("t1").setOpenID("o").build()).init(app);
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void eventsReachTheCollectorWithTheirValuesAndRisingLogIds() throws Exception {
        // The two extra parameters are expected as v1 and v2 in the report, with "x y" kept
        // intact.
        Track.getInstance().event("e1", Track.getInstance().buildAdditionParamsMap("0", "x y"));
        // A null parameter map is accepted and still yields a report.
        Track.getInstance().event("e2", null);
        Map<String, String> first = report(await(2), "e1");
        assertEquals("0", first.get("v1"));
        assertEquals("x y", first.get("v2"));
        assertEquals("a1", first.get("attaid"));
        assertEquals("test", first.get("env"));
        assertEquals("r", first.get("room_id"));
        // log_id rises by one per event, so if e1 carries 41 then e2 must carry 42.
        assertEquals(Integer.parseInt(first.get("log_id")) + 1, Integer.parseInt(report(await(2), "e2").get("log_id")));
    }

    @Test
    public void aConnectivityChangeRefreshesTheNetworkOfTheNextReport() throws Exception {
        // Read before the change, so the test can show that the broadcast, not init, set the
        // value.
        String before = CommParamHolder.getInstance().getNetwork();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast before the next event is
        // tracked.
        shadowOf(Looper.getMainLooper()).idle();
        Track.getInstance().event("e3", null);
        assertNotEquals("unknown#1", before);
        assertEquals("unknown#1", await(1).get(0).query.get("f_network"));
    }

    /**
     * Polls the collector every 10 ms for up to 10 s until count /kv requests have arrived, then
     * returns all of them. On timeout it returns the shorter list, so a missing report fails in
     * the caller.
     */
    private List<EstvBackend.Request> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (collector.requests("/kv").size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return collector.requests("/kv");
    }

    /**
     * Returns the query of the first report whose event_code matches, or fails the test and lists
     * the reports it saw.
     */
    private static Map<String, String> report(List<EstvBackend.Request> reports, String eventCode) {
        for (EstvBackend.Request report : reports) {
            if (eventCode.equals(report.query.get("event_code"))) {
                return report.query;
            }
        }
        throw new AssertionError("no report of " + eventCode + " in " + reports);
    }
}
