package com.syrotro.gcloud.msdk.popup.config;

import java.util.ArrayList;

/**
 * The result of checking a popup config set: all valid, or the configs that are not.
 */
public interface ICheckPopupConfigCallback {
    void onSucc();

    void onFail(ArrayList<MSDKPopupConfig> invalidConfigs);
}
