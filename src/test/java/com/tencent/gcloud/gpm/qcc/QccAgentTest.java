/*
 * Tests how the QCC agent turns a GPU renderer string into a device class, using rules read from
 * the app's QCC asset, from a downloaded file or from a JSON string passed in. Each series maps
 * its number to a class through a pair of thresholds: below the first gives the first class, from
 * the first up to the second gives the middle class, and from the second on gives the top class.
 * The cache test shows the order of effects: the asynchronous lookup keeps answering from its
 * cache, while the synchronous one reads the new file.
 */
package com.tencent.gcloud.gpm.qcc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tencent.gcloud.gpm.portal.GPMAgent;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QccAgentTest {
    /**
     * The series keys are lower case; the tests pass renderers such as "Mali-G76 MC10" in their
     * usual case. The config key "Q" is also found when the lookup asks for "q" in judge.
     */
    private static final String QCC = "{\"version\":2,\"configs\":{\"Q\":{\"classes\":[1,2,3],"
            + "\"devices\":{\"robolectric robolectric-pro\":3},"
            + "\"gpus\":{\"adreno\":{\"600\":[616,640]},\"malimc\":{\"g76\":[4,10]},\"mali\":{\"g\":[52,76]},"
            + "\"powervr\":{\"ge\":[8300,8320],\"g\":[6200,6400]}}}}}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both tests that go through this agent read the same application's files and preferences, so
     * the cache test starts from whatever earlier calls in that test stored.
     */
    private final QccAgent agent = new QccAgent(app, "1234", new DeviceInfoHelper(app, "1.0"));

    /**
     * Passes the rules as a string, so no asset or file takes part. Example: "Adreno (TM) 610" is
     * 610, below the first Adreno 600 threshold of 616, so the class is 1.
     */
    private int judge(String renderer) {
        return agent.checkDCLSByString("q", "vendor", renderer, QCC);
    }

    @Test
    public void agentJudgesFromTheAppQccAsset() {
        GPMAgent gpm = new GPMAgent();
        // initContext has to run before the checks, since they read the app's QCC asset through
        // the context it sets up.
        gpm.initContext(app, "1234", "unity", false, 2);
        assertEquals(3, gpm.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
        assertEquals(2, gpm.checkDCLSByQccSync("quality", "qualcomm", "Adreno (TM) 630"));
        // Text that is not JSON gives an error code rather than a class.
        assertEquals(-1008, gpm.checkDCLSByString("quality", "qualcomm", "Adreno (TM) 640", "not qcc"));
        // A null quality name is refused before any rule is looked at.
        assertEquals(-7, gpm.checkDCLSByQccSync(null, "qualcomm", "Adreno (TM) 640"));
    }

    @Test
    public void gpuSeriesThresholdsPickTheClass() {
        assertEquals(1, judge("Adreno (TM) 610"));
        // The "malimc" rule counts cores: MC10 reaches its upper threshold of 10, so the class is
        // 3, while MC4 sits at its lower threshold and gives 2.
        assertEquals(3, judge("Mali-G76 MC10"));
        assertEquals(2, judge("Mali-G76 MC4"));
        assertEquals(2, judge("Mali-G52 MC2"));
        assertEquals(3, judge("PowerVR Rogue GE8320"));
        assertEquals(2, judge("PowerVR Rogue G6200"));
        // A renderer no rule knows is judged by the SDK's own reading (libGPM's Vulkan: Mali-G76 MC10).
        assertEquals(3, judge("Some Other GPU"));
        // A quality name that has no config returns an error code even when the renderer would
        // match.
        assertEquals(-1003, agent.checkDCLSByString("other", "vendor", "Adreno (TM) 640", QCC));
    }

    @Test
    public void qccResultsAreCachedUntilANewFileComesIn() throws Exception {
        assertEquals(3, agent.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
        // The new file uses the key "quality" and moves the Adreno thresholds to 700 and 800, so
        // 640 now falls below the first threshold.
        try (FileOutputStream out = app.openFileOutput("apm_qcc_finally", 0)) {
            out.write(QCC.replace("\"Q\"", "\"quality\"").replace("616,640", "700,800").getBytes());
        }
        // The asynchronous check still returns the cached 3 from the first call.
        assertEquals(3, agent.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
        // The synchronous check reads the new file: 640 < 700 gives class 1.
        assertEquals(1, agent.checkDCLSByQccSync("quality", "qualcomm", "Adreno (TM) 640"));
        app.deleteFile("apm_qcc_finally");
        // Removing both the file and the stored cache makes the next lookups fall back to the
        // app's asset.
        app.getSharedPreferences("apm_qcc_cache_sp", 0).edit().clear().commit();
        // A null vendor gives its own error code.
        assertEquals(-1002, agent.checkDCLSByQcc("quality", null, "Adreno (TM) 640"));
        assertEquals(3, agent.checkDCLSByQcc("quality", "qualcomm", "Adreno (TM) 640"));
    }
}
