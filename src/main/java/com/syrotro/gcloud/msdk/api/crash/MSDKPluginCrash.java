package com.syrotro.gcloud.msdk.api.crash;

import com.syrotro.gcloud.msdk.core.crash.CrashInterface;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Maps a crash type name to class com.syrotro.gcloud.msdk.pelronix.crash.<type>Crash and keeps one
 * instance per type. Every plugin call is handed to the main thread.
 */
public class MSDKPluginCrash {
	private static HashMap<String, CrashInterface> crashPlugins;

	static {
		crashPlugins = new HashMap<String, CrashInterface>();
	}

	private static Object newInstance(String className) throws Exception {
		Class<?> mClass = Class.forName(className);
		Constructor<?> con = mClass.getConstructor();
		return con.newInstance();
	}

	/**
	 * For example, "Foo" loads com.syrotro.gcloud.msdk.pelronix.crash.FooCrash. The class needs a public
	 * no-arg constructor and must implement CrashInterface, or this throws to the caller. A failed
	 * type is not cached, so it is retried on every call.
	 */
	private static Object getCrashInstance(String crashType) throws Exception{
		CrashInterface crashPlugin = crashPlugins.get(crashType);
		if (crashPlugin == null) {
			crashPlugin =  (CrashInterface)newInstance(String.format("com.syrotro.gcloud.msdk.pelronix.crash.%sCrash", crashType));
			crashPlugins.put(crashType, crashPlugin);
		}
		return crashPlugin;	
	}

	public static void init(String crashType) throws Exception {
		// Lookup happens on the calling thread, so a missing or wrong plugin class throws here
		// before anything is handed to the main thread.
		final CrashInterface crashPlugin = (CrashInterface)getCrashInstance(crashType);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				crashPlugin.init();
			}
		});
	}

	public static void logInfo(String crashType, final int level, final String tag, final String log) throws Exception{
		final CrashInterface crashPlugin = (CrashInterface)getCrashInstance(crashType);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				crashPlugin.logInfo(level, tag, log);
			}
		});
	}

	public static void setUserValue(String crashType, final String key, final String value) throws Exception {
		final CrashInterface crashPlugin = (CrashInterface)getCrashInstance(crashType);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				crashPlugin.setUserValue(key, value);
			}
		});
	}

	public static void setUserId(String crashType, final String userId) throws Exception {
		final CrashInterface crashPlugin = (CrashInterface)getCrashInstance(crashType);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				crashPlugin.setUserId(userId);
			}
		});
	}

	public static void reportException(String crashType, final int type, final String exceptionName,
									   final String exceptionMsg, final String exceptionStack, final HashMap<String, String> extInfo) throws Exception{
		final CrashInterface crashPlugin = (CrashInterface)getCrashInstance(crashType);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				crashPlugin.reportException(type, exceptionName, exceptionMsg, exceptionStack, extInfo);
			}
		});
	}
}
