package com.tencent.itop.httpdns;

import android.content.Context;

import com.tencent.gcloud.httpdns.HttpDnsService;

/**
 * Stand-in for the iTOP HTTP-DNS SDK's resolver: it hands on to this program's own HTTP-DNS service
 * (com.tencent.gcloud.httpdns), which asks the HTTP-DNS server and caches the answers. That service
 * reports through the GCloud core, so the TDM source id is not used.
 */
public class Resolver {
    private static Resolver instance;
    private final HttpDnsService service = new HttpDnsService();

    public static synchronized Resolver getInstance() {
        if (instance == null) {
            instance = new Resolver();
        }
        return instance;
    }

    public void initWithTDM(Context context, String appId, int timeoutMs, boolean debug, int tdmSrcId) {
        service.init(context, appId, debug, timeoutMs);
    }

    /**
     * The addresses of domain as the service gives them: "IPv4s;IPv6s", "0" for none.
     */
    public String getAddrByName(String domain) {
        return service.getAddrByName(domain);
    }
}
