package com.rallaria.pandora.srp.util;

/**
 * Converts configuration strings, falling back to the default for null, empty or unparsable ones.
 */
public class StringUtils {
    public static int transStringToSafe(String value, int defaultVal) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static float transStringToSafe(String value, float defaultVal) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /** "1" and "true" give true, "0" and "false" give false, anything else the default. */
    public static boolean transStringToSafe(String value, boolean defaultVal) {
        if (value == null) return defaultVal;
        String v = value.trim();
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) return true;
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) return false;
        return defaultVal;
    }
}
