/*
 * Forwards friend and sharing requests to one IFriend plugin per type, which getFriendInstance
 * resolves and caches. isBackendSupported and needOpenid2Uid call the plugin on the caller's
 * thread and return its answer. share, sendMessage, addFriend and queryFriends post the call to
 * the main thread through ThreadUtils and return at once, so their outcome does not come back
 * through this class. Request text is wrapped in MSDKFriendReqInfo on the caller's thread, before
 * the hop.
 */
package com.syrotro.gcloud.msdk.api.friend;

import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.tools.ThreadUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Resolves com.syrotro.gcloud.msdk.pelronix.friend.<type>Friend through its (String) constructor, one
 * cached instance per type.
 */
public class MSDKPluginFriend {
	private static HashMap<String, IFriend> friendPlugins;

	static {
		friendPlugins = new HashMap<String, IFriend>();
	}

	private static Object newInstance(String className, String userPlatform) throws Exception {
		Class<?> mClass = Class.forName(className);
		Constructor<?> con = mClass.getConstructor(String.class);
		return con.newInstance(userPlatform);
	}

	private static Object getFriendInstance(String friendType, String userPlatform) throws Exception{
		IFriend friendPlugin = friendPlugins.get(friendType);
		// The cache is keyed by friendType only, so userPlatform is used only when the plugin is
		// first built. A load that fails is not cached and throws again on each call. A class that
		// is not an IFriend makes the cast throw.
		if (friendPlugin == null) {
			friendPlugin =  (IFriend)newInstance(String.format("com.syrotro.gcloud.msdk.pelronix.friend.%sFriend", friendType), userPlatform);
			friendPlugins.put(friendType, friendPlugin);
		}
		return friendPlugin;	
	}

	public static boolean isBackendSupported(String pluginName, int methodID, int subMethodID, String userPlatform) throws Exception{
		IFriend mPlugin = (IFriend)getFriendInstance(pluginName, userPlatform);
		// This runs on the caller's thread, unlike the calls that are posted to the main thread.
		return mPlugin.isBackendSupported(methodID, subMethodID, userPlatform);
	}

	public static void share(String pluginName, String shareInfoTxt, final String userPlatform, final int retCode) throws Exception{
		final MSDKFriendReqInfo info = new MSDKFriendReqInfo(shareInfoTxt);
		// A plugin that cannot be loaded throws here, to the caller. The posted call runs later,
		// so any failure inside it does not reach this method's caller.
		final IFriend mPlugin =  (IFriend)getFriendInstance(pluginName, userPlatform);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mPlugin.share(info,userPlatform,retCode);
			}
		});
	}

	public static void sendMessage(String pluginName, String shareInfoTxt, final String userPlatform, final int retCode) throws Exception{
		final MSDKFriendReqInfo info = new MSDKFriendReqInfo(shareInfoTxt);
		final IFriend mPlugin =  (IFriend)getFriendInstance(pluginName, userPlatform);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mPlugin.sendMessage(info,userPlatform,retCode);
			}
		});
	}


	public static  void addFriend(String pluginName, String shareInfoTxt, final String userPlatform, final int retCode) throws Exception{
		final MSDKFriendReqInfo info = new MSDKFriendReqInfo(shareInfoTxt);
		final IFriend mPlugin =  (IFriend)getFriendInstance(pluginName, userPlatform);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mPlugin.addFriend(info,userPlatform,retCode);
			}
		});
	}

	public static void queryFriends(String pluginName, final String openId, final int friendType, final int addedFlag, final boolean doNewShare, final String platform, final String extInfo) throws Exception{
		// The platform argument also serves as the constructor argument when the plugin is loaded
		// for the first time.
		final IFriend mPlugin =  (IFriend)getFriendInstance(pluginName, platform);
		ThreadUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mPlugin.queryFriends(openId, friendType, addedFlag, doNewShare, platform,extInfo);
			}
		});
	}


	public static boolean needOpenid2Uid(String pluginName, int retCode, String jsonData, String userPlatform)  throws Exception{
		final MSDKFriendReqInfo info = new MSDKFriendReqInfo(jsonData);
		final IFriend mPlugin =  (IFriend)getFriendInstance(pluginName, userPlatform);
		// Like isBackendSupported, this returns the plugin's answer directly, without going
		// through the main thread.
		return mPlugin.needOpenid2Uid(retCode, info, userPlatform);
	}
}
