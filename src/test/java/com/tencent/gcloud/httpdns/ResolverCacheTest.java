/*
 * Checks ResolverCache's per-transport binders under Robolectric. One FdNetworkBinder is kept for
 * each supported transport and handed out again on later calls, while unsupported transport values
 * get null. With no Android network acquired, the binder resolves only literal addresses.
 */
package com.tencent.gcloud.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolverCacheTest {
    @Test
    public void eachTransportSlotKeepsOneBinder() {
        Application app = RuntimeEnvironment.getApplication();
        FdNetworkBinder wifi = ResolverCache.getResolver(app, NetworkCapabilities.TRANSPORT_WIFI);
        // assertSame rather than assertEquals: the same instance must come back, so the cache
        // holds the binder instead of building one per call.
        assertSame(wifi, ResolverCache.getResolver(app, NetworkCapabilities.TRANSPORT_WIFI));
        assertEquals("NetworkBinder-1", wifi.getTag());
        // Transport values 5 and -1 yield null rather than an exception.
        assertNull(ResolverCache.getResolver(app, 5));
        assertNull(ResolverCache.getResolver(app, -1));

        // The JVM's FileDescriptor has no Android "descriptor" field, so no network is acquired here.
        assertNull(wifi.getNetwork());
        // Without a network the resolver is not active.
        assertFalse(ResolverCache.isResolverActive(NetworkCapabilities.TRANSPORT_WIFI));
        // An IP literal still resolves to itself.
        assertArrayEquals(new String[]{"10.0.0.1"}, wifi.resolveHost("10.0.0.1"));
        // A host name such as localhost yields an empty array, not null.
        assertArrayEquals(new String[0], wifi.resolveHost("localhost"));
    }
}
