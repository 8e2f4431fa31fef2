/*
 * Returns the device maker and model as android.os.Build reports them.
 */
package com.belmeno.mgpa.toolkit.util;

import android.os.Build;

public class DeviceUtil {
    public static String getProductManufacture() {
        return Build.MANUFACTURER;
    }

    public static String getProductModel() {
        return Build.MODEL;
    }
}
