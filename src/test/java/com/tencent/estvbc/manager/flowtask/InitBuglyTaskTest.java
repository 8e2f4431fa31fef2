/*
 * Runs the crash-reporter init task alone in a flow. It checks that when the app has no crash
 * reporter, the flow still ends through onResult with the same InitData instance.
 */
package com.tencent.estvbc.manager.flowtask;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.estvbc.host.flowTaskLib.FlowTaskExecutor;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;
import com.tencent.estvbc.shadow.common.InitParamBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitBuglyTaskTest {
    @Test
    public void withNoCrashReporterInTheAppTheFlowGoesOn() throws Exception {
        InitData data = InitData.getInstance();
        // InitData is a singleton, so the test fills in its param bean and app config before the
        // task runs.
        data.initParamBean = new InitParamBean();
        data.appConfig = "{\"game_bundle_id\":\"com.ngr.game\",\"game_bugly_id\":\"b1\",\"crashSightUrl\":\"https://crash.example\"}";
        // onResult stores the data and onError stores the code. An Integer here therefore means
        // failure, and assertSame fails on it.
        Object[] outcome = new Object[1];
        FlowTaskExecutor.create(data).addFlow(new InitBuglyTask(RuntimeEnvironment.getApplication())).execute(new FlowTaskResult<InitData>() {
            @Override
            public void onResult(InitData result) {
                outcome[0] = result;
            }

            @Override
            public void onError(int code, String msg) {
                outcome[0] = code;
            }
        });
        // Sleeps and idles the main looper in turn, for up to ten seconds, until either callback
        // has stored something.
        long end = System.currentTimeMillis() + 10_000;
        while (outcome[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(data, outcome[0]);
    }
}
