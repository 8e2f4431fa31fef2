/*
 * Sends activity lifecycle events to observer objects named in configuration. registerChannel
 * reads the comma-separated MSDK_LIFECYCLE_OBSERVERS value from MSDKPIXINI once. It turns each
 * name into a LifeCycleObserver class name and keeps each non-null instance MSDKModules returns in
 * the static lifeCycles list. executeLifecycle walks that list in registration order, takes the
 * method's arguments from the params map by key, and calls the matching ILifeCycle callback.
 * Events sent before registerChannel has run reach no observer.
 */
package com.syrotro.gcloud.msdk.api.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.tools.MSDKModules;

import java.util.ArrayList;
import java.util.HashMap;

public class MSDKPIXPluginLifeCycleManager {
	private static final String MSDK_LIFECYCLE_OBSERVERS = "MSDK_LIFECYCLE_OBSERVERS";
	/**
	 * This flag is set after the first pass even if no observer loads, so later calls do not read
	 * the configuration again or add duplicate observers.
	 */
	private static boolean mIsPreRegisterLoaded = false;

	private static ArrayList<ILifeCycle> lifeCycles = new ArrayList<ILifeCycle>();

	public static void registerChannel() {
		if (!mIsPreRegisterLoaded) {
			String channelLine = MSDKPIXINI.getValue(MSDK_LIFECYCLE_OBSERVERS, "");
			// split on an empty value yields one empty element, so the else branch is not reached
			// and com.syrotro.gcloud.msdk.LifeCycleObserver is tried. Names are not trimmed: "A, B"
			// looks up " BLifeCycleObserver".
			String[] channels = channelLine.split(",");
			if (channels != null && channels.length > 0) {
				for (String channel : channels) {
					// Each name is tried on its own: a failing class is logged and skipped, and
					// the remaining names still register.
					try {
						// For example, "Foo" becomes com.syrotro.gcloud.msdk.FooLifeCycleObserver.
						String pkgN = String.format("com.syrotro.gcloud.msdk.%sLifeCycleObserver", channel);
						ILifeCycle ins = (ILifeCycle) MSDKModules.getInstance().getChannelInstance(ILifeCycle.class, pkgN);
						if (ins != null) {
							lifeCycles.add(ins);
						} else {
							MSDKLog.e("", "'" + pkgN + "' hook lifecycle error, make sure there is such class !!!");
						}

					} catch (Exception e) {
						MSDKLog.d("", "addActivityLifeMonitor for channel : " + channel + " failed : " + e.getMessage());
					}
				}
			} else {
				MSDKLog.d("", "addActivityLifeMonitor with empty channels");
			}
			mIsPreRegisterLoaded = true;
		}
	}

	/**
	 * The params keys read here are intent, bundle, requestCode, resultCode, permissions and
	 * grantResults. A missing key yields null, which is passed on unchanged.
	 */
	public static void executeLifecycle(JSMessageDefine.LifeCycleMethod method, HashMap<String, Object> params) {
		for (ILifeCycle lifeCycle : lifeCycles) {
			if (null == lifeCycle) {
				continue;
			}
			switch (method) {
				case onCreate:
					Intent intent = (Intent) params.get("intent");
					// Only the intent's extras are passed, so onCreate gets a Bundle here just as
					// it does for onActivityCreated. A missing intent becomes a null Bundle.
					lifeCycle.onCreate(intent == null ? null : intent.getExtras());
					break;
				case onNewIntent:
					lifeCycle.onNewIntent((Intent) params.get("intent"));
					break;
				case onActivityPaused:
					lifeCycle.onPause();
					break;
				case onActivityResult:
					Integer requestCodeObj = (Integer) params.get("requestCode");
					Integer resultCodeObj = (Integer) params.get("resultCode");
					Intent data = (Intent) params.get("intent");
					lifeCycle.onActivityResult(requestCodeObj, resultCodeObj, data);
					break;
				case onActivityCreated:
					lifeCycle.onCreate((Bundle) params.get("bundle"));
					break;
				case onActivityResumed:
					lifeCycle.onResume();
					break;
				case onActivityStarted:
					lifeCycle.onStart();
					break;
				case onActivityStopped:
					lifeCycle.onStop();
					break;
				case onActivityDestroyed:
					lifeCycle.onDestroy();
					break;
				case onRequestPermissionsResult:
					// requestCodeObj is reused from the onActivityResult case, because every case
					// of a switch shares one scope.
					requestCodeObj = (Integer) params.get("requestCode");
					ArrayList<String> permissionList = (ArrayList<String>) params.get("permissions");
					ArrayList<Integer> grantResultsList = (ArrayList<Integer>) params.get("grantResults");
					String[] permissions = null;
					// An empty or missing list becomes a null array, not a zero-length one. For
					// example, permissions [CAMERA] with grantResults [0] yields two one-element
					// arrays.
					if (permissionList != null && permissionList.size() > 0) {
						permissions = new String[permissionList.size()];
						permissionList.toArray(permissions);
					}
					int[] grantResults = null;
					if (grantResultsList != null && grantResultsList.size() > 0) {
						grantResults = new int[grantResultsList.size()];
						for (int i = 0; i < grantResultsList.size(); i++) {
							// Each Integer is unboxed here, so a null element in grantResults
							// throws NullPointerException.
							grantResults[i] = grantResultsList.get(i);
						}
					}
					lifeCycle.onRequestPermissionsResult(requestCodeObj, permissions, grantResults);
					break;
				case onActivitySaveInstanceState:
					lifeCycle.onSaveInstanceState((Bundle) params.get("bundle"));
					break;
				default:
					break;
			}
		}
	}
}
