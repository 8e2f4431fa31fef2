/*
 * Checks how step events posted through GPMAgent are grouped into funnels by name and reported as
 * "gem_step_<name>" events. A funnel whose last step finishes it is reported with its steps and
 * custom params. Stopping an activity reports each funnel that is still open, with isBack "1".
 * awaitReport polls the report list because the reports arrive after the posting call returns.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import tdm.ShadowMinoMex;

@RunWith(RobolectricTestRunner.class)
public class LoginEventRecorderTest {
    private static Map<String, String> awaitReport(String name) throws InterruptedException {
        // 500 tries, 20 ms apart, give about ten seconds before null is returned.
        for (int i = 0; i < 500; i++) {
            // Holds the list's lock while scanning, as other threads may add reports meanwhile.
            synchronized (ShadowMinoMex.reports) {
                for (ShadowMinoMex.Report report : ShadowMinoMex.reports) {
                    if (report.eventName.equals(name)) {
                        return report.eventInfo;
                    }
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void aFinishedFunnelIsReportedAndAStopFlushesAnOpenOne() throws Exception {
        GPMAgent agent = new GPMAgent();
        agent.initContext(RuntimeEnvironment.getApplication(), "1234", "unity", false, 1);
        agent.postStepEvent("done", 1, 0, 0, "a", "", false, false);
        agent.addCustomParamsInStepEvent("done", "{\"channel\":\"qq\"}");
        // Only this call has the last flag true; that finishes the funnel and triggers its report.
        agent.postStepEvent("done", 2, 1, 7, "b", "", false, true);
        Map<String, String> done = awaitReport("gem_step_done");
        assertNotNull(done);
        // Each step becomes s<index>, here "true_0:a" for step 1 and "false_7:b" for step 2, plus
        // a time t<index>. isBack is "0" for a finished funnel.
        assertEquals("0", done.get("isBack"));
        assertEquals("true_0:a", done.get("s1"));
        assertEquals("false_7:b", done.get("s2"));
        assertTrue(done.containsKey("t1") && done.containsKey("t2"));
        // Custom params added between steps end up as top-level keys of the report.
        assertEquals("qq", done.get("channel"));

        agent.postStepEvent("open", 1, 0, 0, "a", "", false, false);
        // Stopping any activity flushes the open funnel, reported with isBack "1".
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Map<String, String> open = awaitReport("gem_step_open");
        assertNotNull(open);
        assertEquals("1", open.get("isBack"));
    }

    @Test
    public void aStopFlushesEveryOpenFunnel() throws Exception {
        GPMAgent agent = new GPMAgent();
        agent.initContext(RuntimeEnvironment.getApplication(), "1234", "unity", false, 1);
        // Two funnels open at once are both reported on a single stop.
        agent.postStepEvent("first", 1, 0, 0, "a", "", false, false);
        agent.postStepEvent("second", 1, 0, 0, "a", "", false, false);
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        assertNotNull(awaitReport("gem_step_first"));
        assertNotNull(awaitReport("gem_step_second"));
    }
}
