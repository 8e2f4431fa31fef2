/*
 * Robolectric tests for the MinoMex singleton. initialize is expected to hand the application
 * context to the library, as seen by ShadowMinoMex, and report calls are recorded as Report
 * entries. Device info lookups return a value with a status: 0 on success and -1 for a withheld or
 * unknown key.
 */
package com.minomex.tdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import tdm.ShadowMinoMex;

@RunWith(RobolectricTestRunner.class)
public class MinoMexTest {
    @Test
    public void initializeGivesAUidAndReportsReachTheLibrary() {
        MinoMex tdm = MinoMex.getInstance();
        tdm.initialize();
        assertSame(RuntimeEnvironment.getApplication(), ShadowMinoMex.context);
        // Only checks that an id longer than three characters comes back.
        assertTrue(tdm.getTDMUID().length() > 3);

        tdm.reportEvent(2003, "log", Collections.singletonMap("gid", "7"));
        tdm.reportBinary(20014, "key", new byte[]{1, 2, 3}, 2);
        // The last two recorded reports are the two just sent, in the order they were sent.
        ShadowMinoMex.Report event = ShadowMinoMex.reports.get(ShadowMinoMex.reports.size() - 2);
        ShadowMinoMex.Report binary = ShadowMinoMex.reports.get(ShadowMinoMex.reports.size() - 1);
        assertEquals(2003, event.srcID);
        assertEquals(Collections.singletonMap("gid", "7"), event.eventInfo);
        assertEquals(20014, binary.srcID);
        // Only the first 2 bytes of the 3-byte array are kept, matching the length argument 2.
        assertArrayEquals(new byte[]{1, 2}, binary.data);
    }

    @Test
    public void deviceInfoIsReadFromAndroidAndWithheldValuesFail() {
        MinoMex tdm = MinoMex.getInstance();
        // Writes ANDROID_ID into the Robolectric settings so the lookup has a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", tdm.getStringDeviceInfo("AndroidID").value);
        assertEquals(Build.MODEL, tdm.getStringDeviceInfo("Model").value);
        assertEquals(0, tdm.getLongDeviceInfo("TotalSpace").status);

        // DeviceID fails with -1, just like the unknown key below.
        assertEquals(-1, tdm.getStringDeviceInfo("DeviceID").status);
        assertEquals(-1, tdm.getStringDeviceInfo("Unknown").status);
        assertEquals(-1, tdm.getLongDeviceInfo("Unknown").status);
    }
}
