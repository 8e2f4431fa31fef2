/*
 * Adapts a callback interface that is only reachable by reflection into a plain int and String
 * callback. A dynamic proxy routes every interface call to invoke. A call named onComplete with at
 * least two arguments reads the public int id field of its first argument and passes it, with the
 * second argument as a String, to the subclass.
 */
package com.syrotro.gcloud.msdk.core.popup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class MSDKPopupCallbackProxy implements InvocationHandler {
    private static final String METHOD_COMPLETE = "onComplete";
    public static int ACTION_ERROR = -1;
    public static int ACTION_SKIP = 0;
    public static int ACTION_COMMIT = 1;
    public static int ACTION_CANCEL = 2;

    private static Class actionClazz;
    private static Field idField;

    static {
        try {
            actionClazz = Class.forName("com.syrotro.gcloud.msdk.popup.IMSDKPopupWindowCallback$Action");
            // getField finds only public fields, including inherited ones.
            idField = actionClazz.getField("id");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case METHOD_COMPLETE: {
                // Calls with fewer than two arguments skip the subclass and still return null.
                if (null != args && args.length >= 2) {
                    Object actionObj = args[0];
                    int action = (int) idField.get(actionObj);
                    String message = (String) args[1];
                    onComplete(action, message);
                    break;
                }
            }
        }
        return null;

    }

    public abstract void onComplete(int action, String message);

}
