/*
 * Exposes the build's manufacturer, brand and model, and a heuristic emulator check based on build
 * strings.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.os.Build;

import java.util.Locale;

public class Hardware {
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String BRAND = Build.BRAND;
    public static final String MODEL = Build.MODEL;

    /**
     * True on the SDK emulators, whose builds carry generic fingerprints and goldfish or ranchu
     * hardware.
     */
    public static boolean isEmulator() {
        // String.valueOf turns null build fields into "null". Lowercasing with an English locale
        // keeps the matches stable under locales such as Turkish.
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.ENGLISH);
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase(Locale.ENGLISH);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || hardware.contains("goldfish") || hardware.contains("ranchu")
                || String.valueOf(MODEL).contains("Android SDK built for");
    }
}
