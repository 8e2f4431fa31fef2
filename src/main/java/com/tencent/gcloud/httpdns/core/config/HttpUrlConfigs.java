package com.tencent.gcloud.httpdns.core.config;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP-DNS server URLs of a recursive lookup, from a decoded token, with the token's hash.
 */
public final class HttpUrlConfigs {
    public final String mHash;
    public final List<String> mConfigs;

    private HttpUrlConfigs(String hash, List<String> configs) {
        mHash = hash;
        mConfigs = configs;
    }

    /**
     * Reads a JSON array of URLs. Returns null when the text is no such array.
     *
     * @param level where the token came from: 3 cloud, 2 user, 1 default
     */
    public static HttpUrlConfigs fromJson(int level, String hash, String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                if (!TextUtils.isEmpty(array.optString(i))) {
                    urls.add(array.optString(i));
                }
            }
            DnsLog.d("HttpUrlConfigs level:%d, hash:%s, urls:%s", level, hash, urls);
            return new HttpUrlConfigs(hash, urls);
        } catch (Exception e) {
            DnsLog.w("HttpUrlConfigs level:" + level + ", not a URL list: " + e.getMessage());
            return null;
        }
    }
}
