/*
 * Keeps one shared HTTP proxy that getHttpProxy returns; the setters build it from a host name or
 * an address, and an empty host or null address clears it to null.
 */
package com.tencent.gcloud.gpm.utils;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class HttpProxyUtil {
    private static Proxy sHttpProxy;

    public static void setHttpProxy(String host, int port ) {
        if (TextUtils.isEmpty(host)) {
            sHttpProxy = null;
            return;
        }
        // The string constructor tries to resolve the host here; a port outside 0 to 65535 throws
        // IllegalArgumentException and leaves the previous proxy in place.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        sHttpProxy = proxy;
    }

    public static void setHttpProxy(InetAddress inetAddress, int port ) {
        if (inetAddress == null) {
            sHttpProxy = null;
            return;
        }
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(inetAddress, port));
        sHttpProxy = proxy;
    }


    public static Proxy getHttpProxy() {
        return sHttpProxy;
    }
}
