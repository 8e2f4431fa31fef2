package com.rallaria.pandora.srp.util;

import android.os.Build;

public class PlatformUtil {
    /** The API level of the device. */
    public static int version() {
        return Build.VERSION.SDK_INT;
    }
}
