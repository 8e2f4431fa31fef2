/*
 * Dispatches a named call to an extension plugin by reflection and returns the plugin's String
 * result. invoke gets the cached instance from getExtendInstance. It then looks up a public method
 * with the given name taking two Strings and calls it with the params text and the platform.
 */
package com.syrotro.gcloud.msdk.api.extend;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Resolves com.syrotro.gcloud.msdk.pelronix.extend.<type>Extend through its (String userPlatform)
 * constructor and caches one instance per type.
 */
public class MSDKPluginExtend {
	private static HashMap<String, Object> extendPlugins;

	static {
		extendPlugins = new HashMap<String, Object>();
	}

	private static Object newInstance(String className, String userPlatform) throws Exception {
		Class<?> mClass = Class.forName(className);
		Constructor<?> con = mClass.getConstructor(String.class);
		return con.newInstance(userPlatform);
	}

	private static Object getExtendInstance(String extendType, String userPlatform) throws Exception{
		Object extendPlugin = extendPlugins.get(extendType);
		// The cache is keyed by type only. userPlatform reaches the constructor only the first
		// time, so later calls with another platform reuse that first instance.
		if (extendPlugin == null) {
			extendPlugin =  newInstance(String.format("com.syrotro.gcloud.msdk.pelronix.extend.%sExtend", extendType), userPlatform);
			extendPlugins.put(extendType, extendPlugin);
		}
		return extendPlugin;	
	}

	public static String invoke(String extendType, String methodName, String paramsTxt, String userPlatform) throws Exception {
		Object extendPlugin = getExtendInstance(extendType, userPlatform);
		Class mClassPlugin = extendPlugin.getClass();
		// The method must be public and take (String, String), or getMethod throws
		// NoSuchMethodException to the caller. If the method returns something other than a
		// String, the cast throws.
		Method mMethod = mClassPlugin.getMethod(methodName, String.class, String.class);
		String retVal = (String)mMethod.invoke(extendPlugin, paramsTxt, userPlatform);
		return retVal;
	}
}
