/*
 * Checks which MSDKLog calls reach the system log under the "MSDKPIX" tag, and in what format. It
 * switches the debug and close-log flags between calls and reads back the captured lines in order.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrotro.gcloud.msdk.pelronix.core.NDKHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MSDKLogTest {
    private static List<String> lines() {
        return ShadowLog.getLogsForTag("MSDKPIX").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        // The close-log switch is static, so it is reset here to keep it from silencing later
        // tests.
        MSDKLog.setIsCloseLog(false);
    }

    @Test
    public void linesFollowTheDebugAndCloseSwitches() {
        NDKHelper.loadSO();
        MSDKLog.setGameID(5);
        MSDKLog.setIsDebug(false);
        MSDKLog.d("s1", "hidden");
        MSDKLog.e("s1", "shown");
        MSDKLog.setIsDebug(true);
        MSDKLog.d("s2", "debug line");
        MSDKLog.setIsCloseLog(true);
        MSDKLog.e("s3", "closed");
        MSDKLog.setIsCloseLog(false);
        // Level 2 prints as [I], and the fractional line number 12.9 appears as 12 in the expected
        // line.
        MSDKLog.logging(2, "s4", "page.js", 12.9, "run", "from js");

        List<String> lines = lines();
        // Only three lines: the debug line written while debug was off and the error written while
        // logging was closed both produce nothing.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("[E][MSDK][5][s1]") && lines.get(0).endsWith(" : shown"));
        assertTrue(lines.get(1), lines.get(1).startsWith("[D][MSDK][5][s2]") && lines.get(1).endsWith(" : debug line"));
        assertEquals("[I][MSDK][5][s4](page.js:12) run : from js", lines.get(2));
    }
}
