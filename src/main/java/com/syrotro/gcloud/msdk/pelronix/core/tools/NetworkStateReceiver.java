/*
 * Listens for connectivity broadcasts. On each one it reads the active network's type from
 * ConnectivityManager and sends it to JS as a string under "networkType", using the
 * "MSDKNetworkStateListener" target. If the service is missing, nothing is sent. Any exception is
 * printed and swallowed, so onReceive never throws.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

/**
 * 网络变化广播接收器，每次网络变化后向 JS 发送当前网络类型
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String KEY_NETWORK_TYPE = "networkType";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            MSDKLog.d("", "network changed");
            // 获取网络管理实例
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cManager == null) {
                MSDKLog.e("","network service is not available");
                return;
            }
            // 获取活动网络信息
            NetworkInfo activeNetworkInfo = cManager.getActiveNetworkInfo();
            // A value of -1 stands for no active network, so JS still gets the key, holding "-1".
            int networkType = -1;
            if (null != activeNetworkInfo) {
                networkType = activeNetworkInfo.getType();
            }
            HashMap<String, String> dataDic = new HashMap<>();
            dataDic.put(KEY_NETWORK_TYPE, String.valueOf(networkType));
            MSDKPIXMessageUtils.sendMsgToJs("", "MSDKNetworkStateListener", dataDic);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
