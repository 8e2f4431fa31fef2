/*
 * Public entry point that forwards every call to the HttpDnsResolver singleton. Construction
 * installs the platform message channel settings and adds three log nodes. init passes credentials
 * and timeout to the resolver, attaches the shared remote config provider and marks the service
 * ready. Lookup methods return "0;0" for a null or empty client name without calling the resolver,
 * and the recursive variants build their URL configs from the token last given to
 * setRecursiveToken.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

import com.tencent.gcloud.httpdns.base.log.AndroidLogNode;
import com.tencent.gcloud.httpdns.config.GCloudCoreRemoteConfigProvider;
import com.tencent.gcloud.httpdns.core.config.HttpUrlConfigs;
import com.tencent.gcloud.httpdns.core.config.IRemoteConfigProvider;
import com.tencent.gcloud.httpdns.log.GCloudLogNode;
import com.tencent.gcloud.httpdns.platform.IMessageChannelConfig;
import com.tencent.gcloud.httpdns.platform.Platform;
import com.tencent.gcloud.httpdns.plugin.HttpUrlConfigsCreator;
import com.tencent.gcloud.httpdns.test.JniWrapper;
import com.tencent.gcloud.httpdns.test.TestLogPublisher;

public final class HttpDnsService implements IHttpDnsService {

    /**
     * Static, so all instances share one provider, one token and one init flag.
     */
    private static IRemoteConfigProvider sRemoteConfigProvider = new GCloudCoreRemoteConfigProvider();
    private static String sRecursiveTokenFromUser = "";
    private static boolean sIsInit = false;

    public HttpDnsService() {
        // Runs on each construction, so every new instance installs the config again and adds
        // another three log nodes to the singleton.
        Platform.install(new IMessageChannelConfig() {
            @Override
            public Class<?> getJniClass() {
                return JniWrapper.class;
            }

            @Override
            public String getUnityGameObjectName() {
                return "HTTPDNSCallbackGameObj";
            }
        });
        HttpDnsResolver.getInstance().addLogNode(new AndroidLogNode());
        HttpDnsResolver.getInstance().addLogNode(new GCloudLogNode());
        HttpDnsResolver.getInstance().addLogNode(new TestLogPublisher());
    }

    @Override
    public void init(Context ctx, String AppKey, boolean isDebug, int nTimeOutMs) {
        HttpDnsResolver.getInstance().init(ctx, AppKey, isDebug, nTimeOutMs);
        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);
        // Set only after the resolver's init returns; getState reports it.
        sIsInit = true;
    }

    @Override
    public void init(Context ctx, String AppKey, String dnsId, String dnsKey, boolean isDebug, int nTimeOutMs) {
        HttpDnsResolver.getInstance().init(ctx, AppKey, dnsId, dnsKey, isDebug, nTimeOutMs);
        HttpDnsResolver.getInstance().setRemoteConfigProvider(sRemoteConfigProvider);
        sIsInit = true;
    }

    @Override
    public boolean setOpenId(String openId) {
        return HttpDnsResolver.getInstance().WGSetDnsOpenId(openId);
    }

    /**
     * 获取解析后结果
     *
     * @param itemName 域名
     * @return 解析后的地址
     */
    @Override
    public String getAddrByName(String itemName) {
        // Empty extra info is passed on to the two-argument form.
        return getAddrByName(itemName, "");
    }

    @Override
    public String getAddrByName(String host, String extraInfo) {
        return HttpDnsResolver.getInstance().getAddrByName(host, extraInfo);
    }

    /**
     * 获取解析后结果
     *
     * @param itemName 域名
     * @param timeOut  超时
     * @return 解析后的地址
     */
    @Override
    public String getHostByName(String clientName, String itemName, int timeOut) {
        return getHostByNameInChannel(clientName, itemName, "", timeOut);
    }

    @Override
    public String getHostByNameInChannel(String clientName, String itemName, String extraInfo, int timeOut) {
        // A null or empty client name yields "0;0" without reaching the resolver.
        if (clientName == null || clientName.isEmpty()) {
            return "0;0";
        }
        return HttpDnsResolver.getInstance().getHostByName(clientName, itemName, extraInfo, timeOut);
    }

    @Override
    public String getHostByNameForAll(String clientName, String itemName, int timeOut) {
        if (clientName == null || clientName.isEmpty()) {
            return "0;0";
        }
        return HttpDnsResolver.getInstance().getHostByNameForAll(clientName, itemName, "", timeOut);
    }

    @Override
    public boolean getState() {
        return sIsInit;
    }

    @Override
    public String getHostByNameRecursive(String clientName, String itemName, int timeOut) {
        if (clientName == null || clientName.isEmpty()) {
            return "0;0";
        }
        // Configs are rebuilt on every call from the current token, so setRecursiveToken affects
        // only later calls.
        HttpUrlConfigs httpUrlConfigs = HttpUrlConfigsCreator.createRecursiveConfigs(sRecursiveTokenFromUser);
        return HttpDnsResolver.getInstance().getHostByNameRecursive(clientName, itemName, "", timeOut, httpUrlConfigs);
    }

    @Override
    public String getHostByNameForAllRecursive(String clientName, String itemName, int timeOut) {
        if (clientName == null || clientName.isEmpty()) {
            return "0;0";
        }
        HttpUrlConfigs httpUrlConfigs = HttpUrlConfigsCreator.createRecursiveConfigs(sRecursiveTokenFromUser);
        return HttpDnsResolver.getInstance().getHostByNameForAllRecursive(clientName, itemName, "", timeOut, httpUrlConfigs);
    }

    @Override
    public int setRecursiveToken(String token) {
        // Stored as given, including null or empty; always returns 0.
        sRecursiveTokenFromUser = token;
        return 0;
    }
}
