/*
 * Caches DNS records in two maps, one for IPv4 and one for IPv6, keyed by host and netInfo, and
 * removes each entry after three quarters of its TTL through a delayed task on the main executor.
 * Pending expiry tasks are held in a list that is touched only on the main executor thread, so
 * clearCache can cancel them all when the network changes.
 */
package com.tencent.gcloud.httpdns;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClassName: DnsCache <br>
 * Description: DnsCache records the DnsResults,it can help the httpdns query speed; <br>
 */
public final class DnsCache {
    private static final Map<String, DnsRecord> ipv4Cache = new ConcurrentHashMap();
    private static final Map<String, DnsRecord> ipv6Cache = new ConcurrentHashMap();
    /**
     * Plain ArrayList, read and written only by runnables on the main executor's single thread.
     */
    private static final List<Runnable> pendingExpiries = new ArrayList();

    public static DnsRecord getIpv6Record(String host, String netInfo) {
        return ipv6Cache.get(cacheKey(host, netInfo));
    }

    public static DnsRecord getIpv4Record(String host, String netInfo) {
        return ipv4Cache.get(cacheKey(host, netInfo));
    }

    /**
     * Example: host a.com with an empty netInfo gives the key a.com_.
     */
    private static String cacheKey(String host, String netInfo) {
        return host + "_" + netInfo;
    }

    public static void clearCache() {
        DnsLog.d("Cache clean.");
        ipv4Cache.clear();
        ipv6Cache.clear();
        // Cancelling is posted to the main executor so it runs on the same thread as the list's
        // other users.
        TaskRunner.mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Runnable task : pendingExpiries) {
                    TaskRunner.mainExecutor.cancel(task);
                }
                pendingExpiries.clear();
            }
        });
    }

    /**
     * putRecord an Record into cache.
     *
     * @param host
     * @param netInfo
     * @param record
     * @return whether save to cache success
     */
    public static boolean putRecord(String host, String netInfo, DnsRecord record) {
        // An empty host or an invalid record is refused, returning false without touching the
        // cache.
        if (TextUtils.isEmpty(host) || !DnsRecord.isValid(record)) {
            return false;
        }

        ExpiryTask expiryTask = null;
        // A newer record replaces the old one under the same key; the old one's expiry task stays
        // scheduled but leaves the new entry alone.
        if (record.isIpv6()) {
            DnsLog.d("Cache for %s(Inet6).", cacheKey(host, netInfo));
            ipv6Cache.put(cacheKey(host, netInfo), record);
            expiryTask = new ExpiryTask(host, netInfo, true);
        } else {
            DnsLog.d("Cache for %s.", cacheKey(host, netInfo));
            ipv4Cache.put(cacheKey(host, netInfo), record);
            expiryTask = new ExpiryTask(host, netInfo);
        }

        expiryTask.record = record;
        final ExpiryTask currentTask = expiryTask;
        // The list add is posted before the delayed expiry, so it is queued ahead of it on the
        // same thread.
        TaskRunner.mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                pendingExpiries.add(currentTask);
            }
        });
        TaskRunner.mainExecutor.postDelayed(currentTask, ttlMillis(record.getTtl()));
        return true;
    }

    private static long ttlMillis(long ttl) {
        // Entries expire early, at 75% of the TTL: a 60-second TTL gives 60 * 0.75 * 1000 = 45000
        // ms.
        return (long) (ttl * 0.75 * 1000);
    }

    /**
     * The Expiry task. when the record's ttl over,it can remove it automatically.
     */
    private static class ExpiryTask implements Runnable {

        private final String host;
        private final String ip;
        private final boolean ipv6;
        /**
         * Record this task was scheduled for; run removes the map entry only if the entry is still
         * this exact object.
         */
        private DnsRecord record;

        public ExpiryTask(String host, String ip) {
            this(host, ip, false);
        }

        public ExpiryTask(String host, String ip, boolean ipv6) {
            this.host = host;
            this.ip = ip;
            this.ipv6 = ipv6;
        }

        @Override
        public void run() {
            if (!TextUtils.isEmpty(host)) {
                if (ipv6) {
                    DnsLog.d("Remove cache of %s(Inet6) which is expired.", cacheKey(host, ip));
                    if (ipv6Cache.get(cacheKey(host, ip)) == record) {
                        ipv6Cache.remove(cacheKey(host, ip));
                    }
                } else {
                    DnsLog.d("Remove cache of %s which is expired.", cacheKey(host, ip));
                    if (ipv4Cache.get(cacheKey(host, ip)) == record) {
                        ipv4Cache.remove(cacheKey(host, ip));
                    }
                }
            }
            // Drops itself from the pending list; this runs on the main executor, like every other
            // list access.
            pendingExpiries.remove(this);
        }
    }
}
