/*
 * Static pass-throughs to WifiManager and WifiInfo that start a scan, read the scan results and
 * read the connected access point's BSSID; each argument must be non-null.
 */
package com.tencent.gcloud.gpm.apm;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiHelper {
    public static boolean startScanByJar(WifiManager wifiManager){
        return wifiManager.startScan();
    }

    public static List<ScanResult> getScanResultsByJar(WifiManager wifiManager){
        return wifiManager.getScanResults();
    }

    public static String getBSSIDByJar(WifiInfo currentWifi){
        return currentWifi.getBSSID();
    }
}
