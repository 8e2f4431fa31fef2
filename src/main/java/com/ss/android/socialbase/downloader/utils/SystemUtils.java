/*
 * Tells whether a given package declares a service with the given name that is exported, enabled
 * and guarded by no permission.
 */
package com.ss.android.socialbase.downloader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

public class SystemUtils {
   public static boolean checkServiceExists(Context context, String packageName, String serviceName) {
      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 4);
         ServiceInfo[] services = packageInfo.services;
         int length = services.length;

         for(int i = 0; i < length; ++i) {
            ServiceInfo serviceInfo = services[i];
            // The name must match serviceName exactly. A missing package or a null services array
            // throws, which is caught and yields false.
            if (serviceInfo.exported && serviceInfo.enabled && serviceInfo.permission == null && serviceInfo.name.equals(serviceName)) {
               return true;
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      return false;
   }
}
