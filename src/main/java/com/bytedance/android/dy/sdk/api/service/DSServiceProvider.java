/*
 * Base for adapters that convert between a caller's object and a DSService. toService wraps an
 * object, and fromService unwraps a service into the form a package expects. The type, package
 * name and service name are fixed at construction.
 */
package com.bytedance.android.dy.sdk.api.service;

import java.lang.reflect.Type;

public abstract class DSServiceProvider {
    private final Type type;
    private final String packageName;
    private final String serviceName;

    public DSServiceProvider(Type type, String packageName, String serviceName) {
        this.type = type;
        this.packageName = packageName;
        this.serviceName = serviceName;
    }

    public abstract DSService toService(Object obj);

    public abstract Object fromService(DSService service);

    public String getPackageName() {
        return packageName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Type getType() {
        return type;
    }
}
