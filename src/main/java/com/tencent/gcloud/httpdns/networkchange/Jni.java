/*
 * Clears the native cache on every connectivity change that HttpDnsManager reports.
 * initDnsNetworkChangeC2j registers the connectivity receiver, builds one shared listener under a
 * class lock, and passes that listener to addConnectivityChangeCallback on every call. Any
 * Exception during setup is logged through DnsLog rather than propagated.
 */
package com.tencent.gcloud.httpdns.networkchange;

import com.tencent.gcloud.httpdns.base.log.DnsLog;
import com.tencent.gcloud.httpdns.core.HttpDnsManager;
import com.tencent.gcloud.httpdns.core.NetworkChangeListener;

public class Jni {
    private static NetworkChangeListener sListener = null;
    public static void initDnsNetworkChangeC2j(){
        try {
            HttpDnsManager.initConnectivityChangeReceiver(ContextHelper.getApplicationContext());
            // Checked again inside the lock so that two concurrent first calls create only one
            // listener.
            if (null == sListener){
                synchronized (Jni.class) {
                    if (null == sListener) {
                        sListener = new NetworkChangeListener() {
                            @Override
                            public void onChange() {
                                clearCache();
                            }
                        };
                    }
                }
            }
            HttpDnsManager.addConnectivityChangeCallback(sListener);
        } catch (Exception error) {
            DnsLog.e("initDnsNetworkChangeC2j error:" + error);
        }
    }

    /**
     * Implemented in native code; reached from the listener's onChange.
     */
    public native static void clearCache();
}
