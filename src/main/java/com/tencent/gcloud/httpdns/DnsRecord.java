package com.tencent.gcloud.httpdns;

/**
 * The addresses of one family (IPv4 or IPv6) that the server gave for a name, with their TTL in
 * seconds.
 */
public final class DnsRecord {
    private final String[] ips;
    private final long ttl;
    private final boolean ipv6;

    public DnsRecord(String[] ips, long ttl, boolean ipv6) {
        this.ips = ips;
        this.ttl = ttl;
        this.ipv6 = ipv6;
    }

    /**
     * A record is worth caching when it holds at least one address.
     */
    public static boolean isValid(DnsRecord record) {
        return record != null && record.ips != null && record.ips.length > 0;
    }

    public String[] getIps() {
        return ips;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean isIpv6() {
        return ipv6;
    }
}
