package com.tencent.gcloud.httpdns.core.config;

/**
 * The resolver's settings, read from the remote config provider: the HTTP-DNS server's URL and the
 * cloud recursive-lookup token. Both are "" until a provider gives them.
 */
public final class ConfigManager {
    public static final String KEY_DNS_SERVER = "dns_server";
    public static final String KEY_DNS_HDK = "dns_hdk";

    private static volatile IRemoteConfigProvider sProvider;

    public static void setRemoteConfigProvider(IRemoteConfigProvider provider) {
        sProvider = provider;
    }

    public static String getDnsServer() {
        return get(KEY_DNS_SERVER);
    }

    public static String getDnsHdk() {
        return get(KEY_DNS_HDK);
    }

    private static String get(String key) {
        IRemoteConfigProvider provider = sProvider;
        String value = provider == null ? null : provider.getString(key, "");
        return value == null ? "" : value;
    }
}
