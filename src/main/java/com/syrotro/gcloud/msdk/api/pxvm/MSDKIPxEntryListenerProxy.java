/*
 * Turns calls on a dynamic proxy into calls to the abstract OnResult. invoke acts only on a method
 * named OnResult that gets at least two arguments, unpacks the request ID and the message, and
 * passes them on. Each other proxied method is ignored and returns null.
 */
package com.syrotro.gcloud.msdk.api.pxvm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * IPxEntryLiteListener接口动态实现。通过InvocationHandler，用Proxy动态代理实现接口的回调
 */
public abstract class MSDKIPxEntryListenerProxy implements InvocationHandler {

    private static final String METHOD_COMPLETE = "OnResult";

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        switch (methodName) {
            case METHOD_COMPLETE:
                // A null first argument gives requestId -1 and a null second gives an empty
                // message. Arguments of another type throw ClassCastException out of invoke.
                if (args != null && args.length >= 2) {
                    int requestId = -1;
                    String message = "";
                    if (null != args[0]) {
                        requestId = (Integer) args[0];
                    }
                    if (null != args[1]) {
                        message = (String) args[1];
                    }
                    OnResult(requestId, message);
                }
                break;
            default:
                break;
        }
        return null;
    }

    public abstract void OnResult(int requestId, String message);

}
