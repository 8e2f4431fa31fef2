/*
 * Checks that popup results reach script code as numeric action ids, through a JDK dynamic proxy
 * that implements IMSDKPopupWindowCallback over an MSDKPopupCallbackProxy handler.
 */
package com.syrotro.gcloud.msdk.core.popup;

import static org.junit.Assert.assertEquals;

import com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MSDKPopupCallbackProxyTest {
    @Test
    public void popupResultsReachScriptsAsActionIds() {
        List<String> got = new ArrayList<>();
        // The MSDKPopupCallbackProxy is passed as the InvocationHandler, so each interface call
        // goes through its invoke and only then reaches the onComplete override that records it.
        IMSDKPopupWindowCallback callback = (IMSDKPopupWindowCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{IMSDKPopupWindowCallback.class}, new MSDKPopupCallbackProxy() {
                    @Override
                    public void onComplete(int action, String message) {
                        got.add(action + " " + message);
                    }
                });
        callback.onComplete(IMSDKPopupWindowCallback.Action.CANCEL, "closed");
        callback.onComplete(IMSDKPopupWindowCallback.Action.ERROR, "failed");
        // The list keeps the call order, and the expected text fixes the CANCEL action at 2 and
        // the ERROR action at -1.
        assertEquals("[2 closed, -1 failed]", got.toString());
    }
}
