/*
 * Builds the recursive-resolution HttpUrlConfigs by trying three token sources in order: the cloud
 * hdk from ConfigManager, then the caller's token, then the default token from
 * JniWrapper.getRecursiveConfig. Each token is decoded to JSON through JniWrapper. Its second
 * dash-separated field goes to HttpUrlConfigs.fromJson as the hash, along with a source level of
 * 3, 2 or 1. The first source whose config is non-null with a non-empty mConfigs is returned, and
 * null is returned if none qualifies.
 */
package com.tencent.gcloud.httpdns.plugin;

import android.text.TextUtils;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.core.config.ConfigManager;
import com.tencent.gcloud.httpdns.core.config.HttpUrlConfigs;

/**
 * HttpUrlConfigs的创建器。
 * 
 * 有三种来源：
 * - 来自云控的token（最高优先级，其次为用户提供）
 * - 来自用户提供的token
 * - 来自Jni的默认token
 */
public final class HttpUrlConfigsCreator {
    
    /**
     * 从TOKEN中提取第二个字段(hash值)。
     * 
     * @param token
     */
    private static String getHashFromToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        // Example: "a-b-c" splits into ["a","b","c"] and yields "b", while "abc" splits into a
        // single element and yields "".
        final String[] params = token.split("-");
        if (params.length < 2) {
            return "";
        }
        return params[1];
    }

    /**
     * 获取递归解析的配置对象。
     * 
     * @param tokenFromUser 用户提供的token。
     */
    public static HttpUrlConfigs createRecursiveConfigs(String tokenFromUser) {
        // 1. 优先获取云控的配置。
        String hdk = ConfigManager.getDnsHdk();
        if (!TextUtils.isEmpty(hdk)) {
            final String hash = getHashFromToken(hdk);
            final String json = JniWrapper.decodeRecursiveConfig(hdk);
            final HttpUrlConfigs config = HttpUrlConfigs.fromJson(3, hash, json);
            // A null config or an empty mConfigs does not end the search; control falls through to
            // the user token.
            if (config != null && !config.mConfigs.isEmpty()) {
                DnsLog.d("HttpUrlConfigsCreator from cloud, token:" + hdk);
                return config;
            }
        }
        // 2. 其次获取用户配置的。
        if (!TextUtils.isEmpty(tokenFromUser)) {
            final String hash = getHashFromToken(tokenFromUser);
            final String json = JniWrapper.decodeRecursiveConfig(tokenFromUser);
            final HttpUrlConfigs config = HttpUrlConfigs.fromJson(2, hash, json);
            if (config != null && !config.mConfigs.isEmpty()) {
                DnsLog.d("HttpUrlConfigsCreator from user, token:" + tokenFromUser);
                return config;
            }
        }
        // 3. 最后获取Jni提供的默认配置。
        final String tokenFromDefault = JniWrapper.getRecursiveConfig();
        // Unlike the first two sources, this one has no empty check, so a failed native lookup
        // that returns "" is still decoded and parsed.
        final String hash = getHashFromToken(tokenFromDefault);
        final String json = JniWrapper.decodeRecursiveConfig(tokenFromDefault);
        final HttpUrlConfigs configs = HttpUrlConfigs.fromJson(1, hash, json);
        if (configs != null && !configs.mConfigs.isEmpty()) {
            DnsLog.d("HttpUrlConfigsCreator from default, token:" + tokenFromDefault);
            return configs;
        }
        DnsLog.d("HttpUrlConfigsCreator from none, failed to get");
        // 实在获取不到，返回null。
        return null;
    }
}
