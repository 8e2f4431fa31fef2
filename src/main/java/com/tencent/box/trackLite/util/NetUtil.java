/*
 * Classifies the current connection as an int code: 0 for unknown, 1 for Wi-Fi, 2 to 5 for 2G to
 * 5G cellular, and 7 for other non-Wi-Fi. getNetworkState checks the active network first, then
 * the Wi-Fi state, then the telephony network type. getProvidersName always returns "unknown".
 */
package com.tencent.box.trackLite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络工具类
 */

public class NetUtil {
    private static int NETWORK_UNKNOWN = 0;
    private static int NETWORK_WIFI = 1;
    private static int NETWORK_2G = 2;
    private static int NETWORK_3G = 3;
    private static int NETWORK_4G = 4;
    private static int NETWORK_5G = 5;
    private static int NETWORK_NOT_WIFI = 7;

    public static String getProvidersName(Context context) {
        return "unknown";
    }

    public static int getNetworkState(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network this can be null, and the following call then throws into the
            // catch, giving NETWORK_UNKNOWN.
            NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
            if (!activeInfo.isAvailable()) {
                return NETWORK_UNKNOWN;
            }

            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // If there is no Wi-Fi info the state is null and the cellular checks run. A Wi-Fi
            // link that is still connecting already counts as Wi-Fi.
            NetworkInfo.State state = networkInfo == null ? null : networkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NETWORK_WIFI;
            }

            TelephonyManager teleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This call can throw a SecurityException without phone-state permission; the catch
            // then returns NETWORK_UNKNOWN instead of a cellular code.
            int networkType = teleManager.getNetworkType();
            // 19: LTE_CA
            if ((networkType == TelephonyManager.NETWORK_TYPE_LTE) || (networkType == 19)) {
                return NETWORK_4G;
            }
            if (networkType == TelephonyManager.NETWORK_TYPE_NR) return NETWORK_5G;

            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN: //api<8 网络非wifi情况
                    return NETWORK_2G;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B: //api<9 网络非wifi情况
                case TelephonyManager.NETWORK_TYPE_EHRPD: //api<11 网络非wifi情况
                case TelephonyManager.NETWORK_TYPE_HSPAP: //api<13 网络非wifi情况
                    return NETWORK_3G;
                // Types not listed here, such as NETWORK_TYPE_UNKNOWN, fall through to
                // NETWORK_NOT_WIFI. So HSPAP returns 3, but TD_SCDMA returns 7.
                default:
                    break;
            }

            return NETWORK_NOT_WIFI;
        } catch (Exception e) {
            return NETWORK_UNKNOWN;
        }
    }
}
