/*
 * Resolves a host name to an IP string through the HTTP DNS Resolver, setting up the resolver
 * lazily on first use.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.tencent.itop.httpdns.Resolver;

public class MSDKHttpDNS {
    private static volatile boolean isInit = false;

    public static String resolve(String seqID, String domainUrl) {
        MSDKLog.d(seqID, "dns resolve : " + domainUrl);

        checkAndInit(seqID);

        String ip = Resolver.getInstance().getAddrByName(domainUrl);
        MSDKLog.d(seqID, "DNS resolve result : " + ip);

        return ip;
    }

    /**
     * Synchronized so concurrent first calls run initWithTDM once. The flag is set only after init
     * returns, so an init that throws is tried again on the next call.
     */
    private static synchronized void checkAndInit(String seqID) {
        if (!isInit) {
            MSDKLog.d(seqID, "http dns init");
            Resolver.getInstance().initWithTDM(MSDKPlatform.getActivity(), IT.getConfig("MSDK_GAME_ID", ""),
                    1000, false, 2003);
            isInit = true;
        }
    }
}
