package com.syrotro.gcloud.msdk.core.policy;

import android.content.Context;

/**
 * Looks up the policy screens' resources by name in the app package; 0 when absent.
 */
public class MSDKPolicyResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
