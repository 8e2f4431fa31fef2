/*
 * Registers the broadcast service providers with DSServiceManager and looks services up from it,
 * all under the single package key PACKAGE_NAME. DouyinBroadcastInit.init calls init before it
 * loads the plugin. The auth and init code then fetch IBroadcastApi and IBroadcastAuth through get
 * and treat a null result as an unavailable service.
 */
package com.bytedance.android.openlive.broadcast.stub.dsapi;

import com.bytedance.android.dy.sdk.api.service.DSService;
import com.bytedance.android.dy.sdk.api.service.DSServiceFunction;
import com.bytedance.android.dy.sdk.api.service.DSServiceManager;
import com.bytedance.android.dy.sdk.api.service.DSServiceProvider;
import com.bytedance.android.openlive.broadcast.api.IBroadcastApi;
import com.bytedance.android.openlive.broadcast.api.IBroadcastAuth;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.BroadcastApiProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.BroadcastAuthProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.BroadcastLocationViewProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.DouyinBroadcastBridgeCallbackProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.DouyinBroadcastBridgeProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.DouyinBroadcastCallbackProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.DouyinBroadcastDelegateCallbackProvider;
import com.bytedance.android.openlive.broadcast.stub.dsapi.provider.DouyinBroadcastDelegateProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BroadcastApiServiceManager {

  public static final String PACKAGE_NAME = "host";
  private static boolean hasInit = false;

  /**
   * hasInit turns repeated calls into no-ops, so each provider is registered at most once. The
   * flag is set before registration begins.
   */
  public static void init() {
    if (hasInit) {
      return;
    }
    hasInit = true;
    ArrayList<Provider> providers = new ArrayList<>();
    providers.add(new BroadcastApiProvider());
    providers.add(new BroadcastAuthProvider());
    providers.add(new DouyinBroadcastCallbackProvider());
    providers.add(new DouyinBroadcastDelegateProvider());
    providers.add(new DouyinBroadcastDelegateCallbackProvider());
    providers.add(new DouyinBroadcastBridgeProvider());
    providers.add(new DouyinBroadcastBridgeCallbackProvider());
    providers.add(new BroadcastLocationViewProvider());
    // Each provider is registered on the provider info found by its service name, keyed by its
    // package name, which Provider fixes to PACKAGE_NAME.
    for (Provider provider : providers) {
      String pkg = provider.getPackageName();
      String serviceName = provider.getServiceName();
      DSServiceManager.getProviderInfo(serviceName).register(pkg, provider);
    }
  }

  public static IBroadcastApi getBroadcastApi() {
    return get(IBroadcastApi.class, null);
  }

  public static IBroadcastAuth getBroadcastAuth() {
    return get(IBroadcastAuth.class, null);
  }

  /**
   * The second argument goes to DSServiceManager unchanged; both typed getters pass null.
   */
  public static <T> T get(Class<T> service, Object object) {
    return DSServiceManager.get(PACKAGE_NAME, service, object);
  }

  public static void register(DSService service, String functionName, DSServiceFunction function) {
    service.register(PACKAGE_NAME, functionName, function);
  }

  /**
   * Subclasses supply only the service type and name, and the package is always PACKAGE_NAME.
   * Registrations therefore match the key that get and register use.
   */
  public static abstract class Provider extends DSServiceProvider {

    public Provider(Type service, String serviceName) {
      super(service, PACKAGE_NAME, serviceName);
    }
  }
}
