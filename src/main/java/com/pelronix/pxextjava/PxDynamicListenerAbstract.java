package com.pelronix.pxextjava;

import java.lang.reflect.Method;

import javassist.util.proxy.MethodHandler;

/**
 * Handler of a javassist subclass of an abstract listener class: its abstract methods are
 * forwarded to native under str_custom_name, like PxDynamicListenerProxy does for interfaces.
 */
public class PxDynamicListenerAbstract implements MethodHandler {
    public String str_custom_name;

    public PxDynamicListenerAbstract(String str_listener_class, String str_custom_name) {
        this.str_custom_name = str_custom_name;
    }

    @Override
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
        return PxDynamicListenerProxy.globalInvoke(str_custom_name, self, thisMethod, args);
    }
}
