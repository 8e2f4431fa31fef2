package com.kwai.opensdk.sdk.utils;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * Stand-in for the Kwai open SDK's check of the app that is to take a request: its version must be
 * at least KwaiSignature.V3_KWAI_VERSION and it must be signed with the certificate KwaiSignature
 * names for this Android level. Returns what is wrong, or null.
 */
public class KwaiAppCheck {
    public static String problem(PackageInfo app) {
        KwaiSignature signature = new KwaiSignature();
        if (!signature.isAppVersionSupper(app.versionName)) {
            return "app version not supported: " + app.versionName;
        }
        String expected = signature.getSignature();
        if (app.signatures != null) {
            for (Signature sign : app.signatures) {
                if (expected.equals(sign.toCharsString())) {
                    return null;
                }
            }
        }
        return "app signature mismatch";
    }
}
