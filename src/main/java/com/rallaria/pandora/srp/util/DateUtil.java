package com.rallaria.pandora.srp.util;

import java.util.Locale;

public class DateUtil {
    /** Seconds as mm:ss, or h:mm:ss from one hour on; 65 gives "01:05". */
    public static String getVideoRecordDuration(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
