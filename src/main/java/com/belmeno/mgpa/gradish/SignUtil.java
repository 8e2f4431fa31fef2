/*
 * Hashes the first signing certificate that the package manager reports for the app's own package,
 * using the context stored by AppUtil.init, and turns any failure into an empty string.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.belmeno.mgpa.toolkit.util.AppUtil;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * The installed package's signing certificate as SHA-256 hex, "" when it can't be read.
 */
class SignUtil {
    @SuppressWarnings("deprecation")
    static String getInstallSign() {
        try {
            // If AppUtil.init has not run, this is null and the next call throws, so the method
            // returns "".
            Context context = AppUtil.getAppContext();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Only the first certificate is hashed. A 32-byte SHA-256 digest gives 64 hex
            // characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
                // Masking with 0xff keeps negative bytes to two digits, so -1 becomes "ff".
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
