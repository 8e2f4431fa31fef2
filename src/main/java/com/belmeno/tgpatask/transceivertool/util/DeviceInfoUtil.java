/*
 * Answers questions about the device environment from the file system, android.os.Build fields and
 * installed-package data. isRooted probes fixed directories for an su binary; isRunningOnEmulator
 * runs ordered checks and returns true on the first match; the two package helpers look up another
 * app by name and fall back to an empty name or a code of 0 when it is not installed.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belmeno.tgpatask.transceivertool.report.ReportBase;

import java.io.File;
import java.util.ArrayList;

/**
 * 获取设备相关信息
 */
public class DeviceInfoUtil {


    /**
     * Directories probed for an su binary; each is joined directly with "su", so every entry must
     * end with a slash.
     */
    private static final String[] suSearchPaths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};

    /**
     * 是否是root用户(只能检测已经root的手机)
     */
    public static boolean isRooted() {
        boolean rooted = false;
        for (String path : suSearchPaths) {
            File su = new File(path + "su");
            // isFile already implies that the file exists; the first hit ends the search.
            if (su.isFile() && su.exists()) {
                rooted = true;
                break;
            }
        }
        return rooted;
    }

    /**
     * 判断是否运行在模拟器上
     * @return true表示当前在模拟器上运行
     */
    public static boolean isRunningOnEmulator() {
        // First pass: case-sensitive substring checks on raw Build values.
        if (Build.BRAND.contains("generic")
                || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }

        ArrayList<String> listB = new ArrayList<>(20);
        listB.add("ttvm");
        listB.add("nox");
        listB.add("cancro");
        listB.add("intel");
        listB.add("vbox");
        listB.add("vbox86");
        listB.add("vbox86p");
        listB.add("android_x86");
        listB.add("sdk");
        listB.add("emulator");
        listB.add("netease");
        listB.add("android");
        listB.add("goldfish");
        listB.add("generic");
        listB.add("genymotion");

        String HARDWARE = Build.HARDWARE;
        if (HARDWARE != null && HARDWARE.length() > 0) {
            // The lowercased HARDWARE must equal a list entry exactly, since List.contains
            // compares with equals; for example "VBOX86" misses the case-sensitive substring test
            // above but matches "vbox86" here.
            HARDWARE = HARDWARE.toLowerCase();
            if (listB.contains(HARDWARE)) {
                return true;
            }
        }

        // The model comes from ReportBase rather than Build and is matched by substring.
        String MODEL = ReportBase.getInstance().getModel();
        if (MODEL != null && MODEL.length() > 0) {
            if (MODEL.contains("sdk") || MODEL.contains("emulator")) {
                return true;
            }
        }

        String MANUFACTURER = Build.MANUFACTURER;
        if (MANUFACTURER != null && MANUFACTURER.length() > 0) {
            if (MANUFACTURER.contains("emulator") || MANUFACTURER.contains("netease")) {
                return true;
            }
        }

        String BOARD = Build.BOARD;
        if (BOARD != null && BOARD.length() > 0) {
            if (BOARD.contains("android") || BOARD.contains("goldfish")) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取包的版本名
     */
    public static String getAPPVersionName(Context ctx, String pkgName) {
        String appVersionName = null;
        PackageManager packageManager = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version name failed.", pkgName);
        }
        // Both a missing package and a null versionName yield an empty string, so callers never
        // get null.
        return appVersionName == null ? "" : appVersionName;
    }

    /**
     * 获取包的版本号
     */
    public static int getAPPVersionCode(Context ctx, String pkgName) {
        int appVersionCode = 0;
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            // Uses the int versionCode field; an unknown package leaves the result at 0.
            appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d("can not find app: %s , get version code failed.", pkgName);
        }
        return appVersionCode;
    }


}
