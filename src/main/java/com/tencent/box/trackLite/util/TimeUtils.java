/*
 * The device's current time as text, in its default time zone.
 */
package com.tencent.box.trackLite.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * Local time of the device, e.g. "2024-05-01 13:45:07".
     */
    public static String getCurrentTime() {
        // Locale.US keeps the digits ASCII under any device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
