package com.tencent.scanlib;

/**
 * Stand-in for the scan library's string helper.
 */
public class ScanUtil {

    public static boolean isNullOrNil(String s) {
        return s == null || s.isEmpty();
    }
}
