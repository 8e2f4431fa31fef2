/*
 * Holds the single process-wide handle to the VulkanRTSdk native library. getInstance creates it
 * lazily, and systemLoadLibrary loads the library until one attempt succeeds. The native methods
 * pass the asset manager, the encoder Surface and the game's image into the library, and drive its
 * init, render, pause, resume and cleanup.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Java side of the Vulkan render-texture library, which draws the game's VkImage into the encoder
 * Surface.
 */
public class VulkanRTSdk {
    private static final String TAG = "PSR VulkanRTSdk";
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile VulkanRTSdk sInstance;
    private volatile boolean mIsLoadSuccess = false;

    private VulkanRTSdk() {
    }

    public static VulkanRTSdk getInstance() {
        if (sInstance == null) {
            synchronized (VulkanRTSdk.class) {
                if (sInstance == null) {
                    sInstance = new VulkanRTSdk();
                }
            }
        }
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return mIsLoadSuccess;
    }

    public synchronized void systemLoadLibrary() {
        // Returns at once after a success; after a failure the next call tries again.
        if (mIsLoadSuccess) return;
        try {
            System.loadLibrary("VulkanRTSdk");
            mIsLoadSuccess = true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "load libVulkanRTSdk.so failed: " + t.getMessage());
        }
    }

    public native void SetAssetManager(AssetManager assetManager);

    public native void SetCodecSurface(Surface surface);

    public native void SetRTVkImage(long image, int width, int height);

    public native boolean Init();

    public native void Render();

    public native void Pause();

    public native void Resume();

    public native void CleanUp();
}
