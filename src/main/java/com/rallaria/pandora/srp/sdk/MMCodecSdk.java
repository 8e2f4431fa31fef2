/*
 * Holds the single process-wide handle to the MMCodecSdk native library. getInstance creates it
 * lazily, and systemLoadLibrary loads the library until one attempt succeeds. The native methods
 * pass cut-and-merge jobs, BGM decoding and the in-game audio recording calls into the library.
 * They can only be bound after loading, which isSystemLoadSuccess reports.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * Java side of libMMCodecSdk.so: clip cut and merge, BGM decoding and the in-game (Wwise) audio tap.
 */
public class MMCodecSdk {
    private static final String TAG = "PSR MMCodecSdk";
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile MMCodecSdk sInstance;
    private volatile boolean mIsLoadSuccess = false;

    private MMCodecSdk() {
    }

    public static MMCodecSdk getInstance() {
        if (sInstance == null) {
            synchronized (MMCodecSdk.class) {
                if (sInstance == null) {
                    sInstance = new MMCodecSdk();
                }
            }
        }
        return sInstance;
    }

    public boolean isSystemLoadSuccess() {
        return mIsLoadSuccess;
    }

    /** Loads the library once; a failure is logged and leaves isSystemLoadSuccess false. */
    public synchronized void systemLoadLibrary() {
        // Returns at once after a success; after a failure the next call tries again.
        if (mIsLoadSuccess) return;
        try {
            System.loadLibrary("MMCodecSdk");
            mIsLoadSuccess = true;
        } catch (Throwable t) {
            LogUtil.e(TAG, "load libMMCodecSdk.so failed: " + t.getMessage());
        }
    }

    public native void SetCallback(Class<?> callbackClass, RecordCallback callback);

    public native void VideoCutMerge(VideoCutAudioInfo[] vCutAudioInfoArray);

    public native void SetWwiseListenerStatus(boolean isMultiple);

    public native void EnableVariableIsRecording(boolean enable);

    public native void SetLogLevel(int level);

    public native void AudioDecode(AssetManager assetManager, String assetPath, int sampleRate);

    public native int GetAudioSamplesPerFrame();

    public native int[] GetAudioConfig();

    public native void StartRecord();

    public native void StopRecord();

    public native int ReadAudioData(ByteBuffer buffer, int size);
}
