/*
 * Checks that FlowTaskExecutor runs its stages in order and that a task which throws ends the flow
 * through onError. The tasks given to one addFlow call form a stage, and that stage ends only when
 * each of its tasks has called next. The step helper builds tasks that append their name to the
 * shared list. run starts the executor and pumps the main looper until one callback has fired.
 */
package com.tencent.estvbc.host.flowTaskLib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlowTaskExecutorTest {
    /**
     * This list is passed as the flow's data. The slow step polls it while the fast step adds to
     * it, so it has to handle reads and writes from more than one thread.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    /**
     * A step that adds its name, after waitFor's name is in (if any) and then sleepMs more.
     */
    private FlowTask<List<String>> step(String name, String waitFor, long sleepMs, boolean fail) {
        return new FlowTask<List<String>>() {
            @Override
            public void process(List<String> data, FlowTaskDispatcher<List<String>> dispatcher) {
                try {
                    // Polls every 10 ms until the named step has added itself. This is why "slow"
                    // finishes after "fast" even though both are in the same stage.
                    while (waitFor != null && !data.contains(waitFor)) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(sleepMs);
                } catch (InterruptedException ignored) {
                }
                // The throw comes before add and next, so the list stays untouched and next is
                // never called.
                if (fail) {
                    throw new IllegalStateException(name + " broke");
                }
                data.add(name);
                dispatcher.next();
            }
        };
    }

    private String run(FlowTaskExecutor<List<String>> executor) throws InterruptedException {
        // The latch and the one-slot array carry out of the anonymous listener whichever callback
        // fires first.
        CountDownLatch done = new CountDownLatch(1);
        String[] outcome = new String[1];
        executor.execute(new FlowTaskResult<List<String>>() {
            @Override
            public void onResult(List<String> data) {
                outcome[0] = "result " + data;
                done.countDown();
            }

            @Override
            public void onError(int code, String msg) {
                outcome[0] = "error " + code + " " + msg;
                done.countDown();
            }
        });
        // Waits for up to ten seconds. Between 10 ms waits it idles the main looper so anything
        // the executor posts there can run. On timeout the method returns null.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome[0];
    }

    @Test
    public void aStageOfParallelTasksEndsOnlyWhenAllOfThemHave() throws Exception {
        String outcome = run(FlowTaskExecutor.create(log)
                .addFlow(step("first", null, 0, false))
                .addFlow(step("slow", "fast", 300, false), step("fast", null, 0, false))
                .addFlow(step("last", null, 0, false)));
        // "fast" comes before "slow" because slow waits for it. "last" starts only after both have
        // called next.
        assertEquals("result [first, fast, slow, last]", outcome);
    }

    @Test
    public void aThrowingTaskStopsTheFlowWithTheUnknownCode() throws Exception {
        String outcome = run(FlowTaskExecutor.create(log)
                .addFlow(step("first", null, 0, true))
                .addFlow(step("never", null, 0, false)));
        // -1 is the code given for a thrown exception, followed by its message. The empty log
        // shows that the failing step added nothing and the second stage never ran.
        assertEquals("error -1 first broke", outcome);
        assertEquals(0, log.size());
    }
}
