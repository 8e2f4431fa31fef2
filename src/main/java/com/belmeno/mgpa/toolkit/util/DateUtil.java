/*
 * Formats the current time with a caller-given SimpleDateFormat pattern in the English locale, or
 * gives it as epoch milliseconds. DatePattern holds one ready pattern string.
 */
package com.belmeno.mgpa.toolkit.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private final String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    public static String getCurrentTime(String format) {
        // A formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    public static String getCurrentTimeStampMillis() {
        return String.valueOf(System.currentTimeMillis());
    }
}
