/*
 * Holds process-wide login values in a lazily created singleton and supplies an install id that is
 * generated once and kept in shared preferences. init must be called with a context before
 * getInstallId can read or write storage.
 */
package com.syrotro.gcloud.msdk.popup.base;

import android.content.Context;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.network.MSDKPopupUriUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupSpUtils;

import java.util.UUID;

public class MSDKPopupLoginState {
    private static final String SP_KEY_INSTALL_ID = "install_id";

    private static volatile MSDKPopupLoginState loginState;

    public int channelID;
    public String gameID = "";
    public String sdkKey = "";
    public String gOpenID = "";
    public String token = "";
    public String jwtToken = "";
    private String installId = "";

    private Context applicationContext;

    public static MSDKPopupLoginState getInstance() {
        if (loginState == null) {
            synchronized (MSDKPopupUriUtils.class) {
                if (loginState == null) {
                    loginState = new MSDKPopupLoginState();
                }
            }
        }
        return loginState;
    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Checks the in-memory copy, then the "MSDKPopupCommon" preferences, and makes and stores a
     * random UUID only if both are empty; before init it returns the empty string.
     */
    public String getInstallId() {
        if (TextUtils.isEmpty(installId) && applicationContext != null) {
            String installId = MSDKPopupSpUtils.getString(applicationContext, "MSDKPopupCommon", SP_KEY_INSTALL_ID, "");
            if (TextUtils.isEmpty(installId)) {
                installId = UUID.randomUUID().toString();
                MSDKPopupSpUtils.putString(applicationContext, "MSDKPopupCommon", SP_KEY_INSTALL_ID, installId);
            }
            this.installId = installId;
        }
        return installId;
    }
}
