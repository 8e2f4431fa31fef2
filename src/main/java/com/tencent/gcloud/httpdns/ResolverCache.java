/*
 * Keeps one FdNetworkBinder for each client slot from 0 to 4, created by ResolverFactory on the
 * first request and prepared right away. Each slot has its own lock, so a slow prepare, which can
 * wait up to 20 seconds for a network, blocks only callers of that slot. A cached binder that
 * still has no network is prepared again when it is requested more than five minutes after its
 * last prepare.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class ResolverCache {
    /**
     * lastUsedMillis is set at creation and at each re-prepare, not on every lookup.
     */
    private static final Map<Integer, CacheEntry> entries = new ConcurrentHashMap<>();
    // one lock per resolver slot
    private static final Object[] locks = new Object[5];

    private static class CacheEntry {
        public long lastUsedMillis;
        public FdNetworkBinder resolver;
    }

    public static FdNetworkBinder getResolver(Context ctx, int clientName) {

        if (clientName < 0 || clientName >= 5) {
            return null;
        }

        Object itemLock = null;
        // The class lock guards only the lazy creation of the slot lock.
        synchronized (ResolverCache.class) {
            if (null == locks[clientName]) {
                locks[clientName] = new Object();
            }
            itemLock = locks[clientName];
        }

        synchronized (itemLock) {

            if (entries.containsKey(clientName)) {
                CacheEntry cache = entries.get(clientName);
                if (null == cache) {
                    entries.remove(clientName);
                    return null;
                }

                // check whether network available, if not, try init
                long ts = System.currentTimeMillis();
                // 300000 ms is five minutes: a binder without a network requested 300001 ms after
                // its last prepare is prepared again, while one with a network is returned as is.
                if (cache.resolver != null
                        && null == cache.resolver.getNetwork()
                        && (ts - cache.lastUsedMillis > 300000)) {
                    cache.resolver.prepare(ctx);
                    cache.lastUsedMillis = System.currentTimeMillis();
                }
                return cache.resolver;
            } else {
                FdNetworkBinder resolver = ResolverFactory.create(clientName);
                CacheEntry entry = new CacheEntry();
                entry.lastUsedMillis = System.currentTimeMillis();
                entry.resolver = resolver;
                // The entry is stored before prepare, so a failed prepare still leaves the binder
                // cached for later retries.
                entries.put(clientName, entry);

                resolver.prepare(ctx);
                return resolver;
            }
        }
    }

    public static boolean isResolverActive(int clientName) {
        // Negative slots count as active; otherwise a slot is active only if its binder exists and
        // has a network.
        if (clientName < 0) {
            return true;
        }

        if (entries.containsKey(clientName)) {
            CacheEntry cache = entries.get(clientName);
            if (null == cache.resolver.getNetwork()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }
}
