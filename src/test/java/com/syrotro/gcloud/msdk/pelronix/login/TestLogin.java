/*
 * Implements LoginInterface and AutoLoginInterface by recording login, logout and autoLogin as
 * lines in the shared TestPlugins.calls list. The login line also carries the seqID given to the
 * constructor, so a test can tell which request created the instance.
 */
package com.syrotro.gcloud.msdk.pelronix.login;

import com.syrotro.gcloud.msdk.TestPlugins;
import com.syrotro.gcloud.msdk.api.MSDKBaseParams;
import com.syrotro.gcloud.msdk.api.login.MSDKLoginParams;
import com.syrotro.gcloud.msdk.core.login.AutoLoginInterface;
import com.syrotro.gcloud.msdk.core.login.LoginInterface;

public class TestLogin implements LoginInterface, AutoLoginInterface {
    private final String seqID;

    public TestLogin(String seqID) {
        this.seqID = seqID;
    }

    @Override
    public void login(MSDKLoginParams params) {
        TestPlugins.calls.add("login " + params.seqID + " created with " + seqID);
    }

    @Override
    public void logout(MSDKBaseParams params) {
        TestPlugins.calls.add("logout " + params.seqID);
    }

    @Override
    public void autoLogin(MSDKLoginParams params) {
        TestPlugins.calls.add("autoLogin " + params.seqID);
    }
}
