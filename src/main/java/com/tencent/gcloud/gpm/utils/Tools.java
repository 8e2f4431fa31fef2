package com.tencent.gcloud.gpm.utils;

/**
 * Default addresses are kept as encoded literals, and this build carries none (its literals are
 * empty). Nothing is decoded here: every default reads as "NA", the code's mark for an address
 * that is not configured, so the meta-data or the API setting has to give one.
 */
public class Tools {
    public static String decodeToString(String encoded) {
        return "NA";
    }
}
