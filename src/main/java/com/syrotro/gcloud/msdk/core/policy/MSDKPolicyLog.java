/*
 * Forwards debug messages to MSDKLog.d, prefixed with [MSDKPolicy].
 */
package com.syrotro.gcloud.msdk.core.policy;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class MSDKPolicyLog {
    public static void d(String message) {
        MSDKLog.d("", "[MSDKPolicy] " + message);
    }
}
