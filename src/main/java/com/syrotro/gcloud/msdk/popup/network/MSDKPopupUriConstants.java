/*
 * Holds the popup request path pieces and the host, which starts empty and is set at runtime.
 */
package com.syrotro.gcloud.msdk.popup.network;

public class MSDKPopupUriConstants {

    public static final String MODULE = "/popup";
    public static String HOST = "";

    public static final String GET_INFO = "/get_info"; // 获取弹窗列表

}
