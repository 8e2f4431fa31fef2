package com.syrotro.gcloud.msdk.core.login;

import com.syrotro.gcloud.msdk.api.MSDKBaseParams;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;

/**
 * Implemented by a channel's login plugin, com.syrotro.gcloud.msdk.pelronix.login.&lt;channel&gt;Login.
 */
public interface LoginInterface {
    void login(MSDKLoginParams params);

    void logout(MSDKBaseParams params);
}
