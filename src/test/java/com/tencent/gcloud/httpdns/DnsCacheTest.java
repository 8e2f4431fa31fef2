/*
 * Tests DnsCache, whose records are removed by tasks timed on the looper of the "httpdns-main"
 * thread. A record lapses after three quarters of its TTL, and storing a record again starts a new
 * timer. The third test registers the network-change receiver through Jni and checks that a
 * connectivity broadcast clears both the Java cache and the native one.
 */
package com.tencent.gcloud.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.tencent.gcloud.httpdns.networkchange.Jni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import httpdns.ShadowNetworkChangeJni;

@RunWith(RobolectricTestRunner.class)
public class DnsCacheTest {
    @Test
    public void recordExpiresAtThreeQuartersOfItsTtl() {
        // With a TTL of 4, expiry falls at 0.75 × 4 s = 3000 ms. So the record is still there at
        // 2900 ms and gone at 3000 ms.
        DnsCache.putRecord("ttl.test", "n", new DnsRecord(new String[]{"1.2.3.4"}, 4, false));
        // Looked up after putRecord, which starts the executor thread this helper searches for.
        Looper main = mainExecutorLooper();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        shadowOf(main).idle();
        assertNotNull(DnsCache.getIpv4Record("ttl.test", "n"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(main).idle();
        assertNull(DnsCache.getIpv4Record("ttl.test", "n"));

        // A record with no addresses is refused.
        assertFalse(DnsCache.putRecord("ttl.test", "n", new DnsRecord(new String[0], 4, false)));
    }

    @Test
    public void aRefreshedRecordOutlivesTheOldRecordsExpiry() {
        DnsCache.putRecord("refresh.test", "n", new DnsRecord(new String[]{"1.2.3.4"}, 4, false));
        Looper main = mainExecutorLooper();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        shadowOf(main).idle();
        // The new record's timer runs 3000 ms from this point, so it is still present at the 3000
        // ms mark where the old record would have lapsed.
        DnsCache.putRecord("refresh.test", "n", new DnsRecord(new String[]{"1.2.3.5"}, 4, false));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(main).idle();
        assertNotNull(DnsCache.getIpv4Record("refresh.test", "n"));
    }

    @Test
    public void networkChangeClearsJavaAndNativeCaches() {
        DnsCache.putRecord("change.test", "n", new DnsRecord(new String[]{"::1"}, 600, true));
        // Counts from the current value, because the static counter also includes clears made by
        // earlier tests.
        int clears = ShadowNetworkChangeJni.clears.get();
        Jni.initDnsNetworkChangeC2j();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main looper so the broadcast reaches the receiver that initDnsNetworkChangeC2j
        // registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(clears + 1, ShadowNetworkChangeJni.clears.get());
        assertNull(DnsCache.getIpv6Record("change.test", "n"));
    }

    /**
     * Finds the cache's executor thread by name among all live threads, and fails the test if it
     * has not been started.
     */
    private static Looper mainExecutorLooper() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("httpdns-main")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        throw new AssertionError("no httpdns-main thread");
    }
}
