/*
 * Resolves a requested type to an object by way of registered providers. ProviderInfo.register
 * records a provider under a package name and links its type to its service name in the shared
 * static serviceNameMap. get then maps the type to that service name and finds the ProviderInfo
 * created by getProviderInfo. Providers turn the given object into a DSService and back into the
 * requested type. The static maps are plain HashMaps with no locking.
 */
package com.bytedance.android.dy.sdk.api.service;

import android.util.Log;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DSServiceManager {
    private static final HashMap<String, ProviderInfo> providerMap = new HashMap<>();
    private static final HashMap<Type, String> serviceNameMap = new HashMap<>();

    public static class ProviderInfo {
        private final HashMap<String, DSServiceProvider> map = new HashMap<>();

        public Object get(String packageName, Object obj) {
            DSService service = null;
            // The first provider, in HashMap order, whose toService returns non-null supplies the
            // service. If none does, service stays null and is still passed to fromService below.
            for (Map.Entry<String, DSServiceProvider> entry : map.entrySet()) {
                service = entry.getValue().toService(obj);
                if (service != null) {
                    break;
                }
            }
            DSServiceProvider provider = map.get(packageName);
            if (provider != null) {
                return provider.fromService(service);
            } else {
                return null;
            }
        }

        public void register(String packageName, DSServiceProvider provider) {
            map.put(packageName, provider);

            Type type = provider.getType();
            String serviceName = provider.getServiceName();
            // A repeated type is logged but still overwritten, so the last registered service name
            // wins.
            if (serviceNameMap.containsKey(type)) {
                log("DSServiceManager", "Provider register duplicate: " + serviceName + ":" + packageName + ":" + provider);
            }
            serviceNameMap.put(type, provider.getServiceName());
        }
    }

    public static ProviderInfo getProviderInfo(String serviceName) {
        ProviderInfo info = providerMap.get(serviceName);
        if (info == null) {
            info = new ProviderInfo();
            providerMap.put(serviceName, info);
        }
        return info;
    }

    public static <T> T get(String packageName, Class<T> type, Object obj) {
        String serviceName = serviceNameMap.get(type);
        if (serviceName != null) {
            ProviderInfo providerInfo = providerMap.get(serviceName);
            if (providerInfo != null) {
                Object providerResult = providerInfo.get(packageName, obj);
                if (providerResult != null) {
                    // A result of the wrong class is logged and dropped, so the unchecked cast
                    // below only runs on a matching instance.
                    if (type.isInstance(providerResult)) {
                        return (T) providerResult;
                    } else {
                        log("DSServiceManager", "Class check failed: " + serviceName + ":" + packageName + ":" + providerResult);
                    }
                }
            } else {
                log("DSServiceManager", "providerInfo is null: " + serviceName + ":" + packageName);
            }
        } else {
            log("DSServiceManager", "NOT registered: " + type.getName());
        }
        return null;
    }

    public static void log(String tag, String log) {
        Log.d("DSServiceManager", "[#" + tag + "#]" + log);
    }
}
