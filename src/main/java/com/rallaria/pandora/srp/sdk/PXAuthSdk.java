/*
 * A lazily created singleton whose Java methods do not call the native declarations. verifyAuth
 * always returns true, setSecretKey only logs and returns 1, and the version is empty.
 */
package com.rallaria.pandora.srp.sdk;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class PXAuthSdk {
    private static final String TAG = "PSR PXAuthSdk";
    private volatile static PXAuthSdk sInstance;
    private boolean isLoadSuccess;
    private String secretKey = null;
    private boolean isInitSuccess = false;

    private PXAuthSdk() {
    }

    public static PXAuthSdk getInstance() {
        if (sInstance == null) {
            sInstance = new PXAuthSdk();
        }
        return sInstance;
    }

    public boolean verifyAuth() {
        return true;
    }

    public void verifyDestroy() {
    }

    public String getSDKVersion() {
        return "";
    }

    /**
     * The argument is ignored, and the result is always 1.
     */
    public int setSecretKey(String secretId) {
        LogUtil.i(TAG, "setSecretKey NEED_AUTH false");
        return 1;
    }

    public native int PxaVerifyInit(String secretKey);

    public native int PxaVerifyAuth(String secretKey);

    public native void PxaVerifyDestroy(String secretKey);

    public native String PxaGetSdkVersion();
}
