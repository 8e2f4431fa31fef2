/*
 * Reads device figures through SystemInfo and NetworkUtils on the test device. It expects the
 * resolution string "470x320", at least one core, a non-negative CPU rate, and -1 from pinging the
 * gateway.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    @Test
    public void figuresComeFromTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("470x320", SystemInfo.getScreenResolution(app));
        assertTrue(SystemInfo.getNumberOfCores() >= 1);
        assertTrue(SystemInfo.getTotalCPURate() >= 0);
        assertEquals(-1, NetworkUtils.pingGateway(app));
    }
}
