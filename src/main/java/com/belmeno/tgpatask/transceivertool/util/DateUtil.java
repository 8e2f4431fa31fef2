/*
 * Formats the current time or a millisecond timestamp as text, creating a fresh SimpleDateFormat
 * on each call because that class is not safe to share between threads.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @description: 时间日期操作工具类
 */
public class DateUtil {

    /**
     * 日期模式 Enum
     */
    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private String format;

        private DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return this.format;
        }
    }

    /**
     * 获取系统当前时间
     *
     * @param format 时间格式
     * @return 时间
     */
    public static String getCurrentTime(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        return sdf.format(new Date());
    }


    /**
     * 根据长整型时间戳获取字符串格式为（yyyy-MM-dd HH:mm:ss）的时间
     *
     * @param milSecond 毫秒时间戳
     * @return 时间
     */
    public static String getStringTimeByLong(long milSecond) {
        // The English locale keeps the output independent of the device language; the device's
        // default time zone applies, so 0 gives 1970-01-01 00:00:00 only in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(DatePattern.PATTERN2.getFormat(), Locale.ENGLISH);
        return sdf.format(new Date(milSecond));
    }
}
