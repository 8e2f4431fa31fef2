/*
 * Declares what the engine calls: two init forms, the second adding a DNS id and key; an open-id
 * setter; lookups by name, by channel, for all addresses and recursive ones, most of them taking a
 * client name and a timeout; a state query; and a recursive-token setter that returns an int code.
 */
package com.tencent.gcloud.httpdns;

import android.content.Context;

/**
 * The HTTP DNS API the engine calls. Answers are "ipv4[,ipv4...];ipv6[,ipv6...]", with "0" for a
 * family that has no address.
 */
public interface IHttpDnsService {
    void init(Context ctx, String AppKey, boolean isDebug, int nTimeOutMs);

    void init(Context ctx, String AppKey, String dnsId, String dnsKey, boolean isDebug, int nTimeOutMs);

    boolean setOpenId(String openId);

    String getAddrByName(String itemName);

    String getAddrByName(String host, String extraInfo);

    String getHostByName(String clientName, String itemName, int timeOut);

    String getHostByNameInChannel(String clientName, String itemName, String extraInfo, int timeOut);

    String getHostByNameForAll(String clientName, String itemName, int timeOut);

    boolean getState();

    String getHostByNameRecursive(String clientName, String itemName, int timeOut);

    String getHostByNameForAllRecursive(String clientName, String itemName, int timeOut);

    int setRecursiveToken(String token);
}
