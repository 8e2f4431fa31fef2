/*
 * Translates NetworkUtil's NET_* codes into GEM's own NETWORK_* numbers, which put the values in a
 * different order (Wi-Fi is 4 here but 1 there).
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.Context;

import com.tencent.gcloud.gpm.apm.NetworkUtil;

public class DevicesInfo {
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_2G = 1;
    public static final int NETWORK_3G = 2;
    public static final int NETWORK_4G = 3;
    public static final int NETWORK_WIFI = 4;
    public static final int NETWORK_5G = 5;
    public static final int NETWORK_OTHER = 6;

    /**
     * GEM's network code of the active network: NETWORK_NONE .. NETWORK_OTHER.
     */
    public static int getNetworkState(Context context) {
        // Only the connection type is used and the VPN flag is ignored. For example, NET_4G (4)
        // maps to NETWORK_4G (3).
        switch (NetworkUtil.getNetworkState(context).getLeft()) {
            case NetworkUtil.NET_NONE:
                return NETWORK_NONE;
            case NetworkUtil.NET_WIFI:
                return NETWORK_WIFI;
            case NetworkUtil.NET_2G:
                return NETWORK_2G;
            case NetworkUtil.NET_3G:
                return NETWORK_3G;
            case NetworkUtil.NET_4G:
                return NETWORK_4G;
            case NetworkUtil.NET_5G:
                return NETWORK_5G;
            default:
                return NETWORK_OTHER;
        }
    }
}
