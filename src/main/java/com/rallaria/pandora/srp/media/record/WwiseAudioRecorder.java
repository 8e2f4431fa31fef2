/*
 * Takes audio from the native MMCodecSdk instead of a device source. init copies channel count,
 * sample rate and bit depth from the SDK's three-value config. It falls back to defaults when any
 * value is zero, and keeps the current values when the config is missing or the wrong length.
 * start, stop and release forward to the SDK's start and stop calls. Only the ByteBuffer read
 * returns data.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class WwiseAudioRecorder implements AudioRecorder {
    private static final String TAG = "PSR WwiseAudioRecorder";
    private static final boolean DEBUG = false;

    public static final int DEFAULT_BITS_PER_SAMPLE = 16;
    public static final int DEFAULT_SAMPLES_PER_FRAME = 4096;
    private static final int DEFAULT_CHANNEL_COUNT = 2;
    private static final int DEFAULT_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
    private static final int DEFAULT_SAMPLE_RATE = 48000;
    private static final int DEFAULT_BIT_RATE = 128000;

    private int mChannelCount = DEFAULT_CHANNEL_COUNT;
    private int mChannelMask = DEFAULT_CHANNEL_MASK;
    private int mSampleRate = DEFAULT_SAMPLE_RATE;
    private int mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;

    @Override
    public int getChannelCount() {
        return mChannelCount;
    }

    @Override
    public int getChannelMask() {
        return mChannelMask;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public int getBitRate() {
        return DEFAULT_BIT_RATE;
    }

    @Override
    public int getSamplesPerFrame() {
        int SamplesPerFrame = MMCodecSdk.getInstance().GetAudioSamplesPerFrame();
        if (SamplesPerFrame != 0) {
            // Returns bytes per frame, not samples. For example, 16 bits, 1024 samples and 2
            // channels give 16 * 1024 / 8 * 2 = 4096.
            return mBitsPerSample * SamplesPerFrame / 8 * mChannelCount;
        }

        return DEFAULT_SAMPLES_PER_FRAME;
    }

    @Override
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public boolean init() {
        // configs: [声道数, 采样率, 位深]
        int[] configs = MMCodecSdk.getInstance().GetAudioConfig();
        // A null or non-three-element config leaves the fields unchanged, which before any
        // successful init means the defaults.
        if (null != configs && 3 == configs.length) {
            if (hasZeroValue(configs)) {
                mChannelCount = DEFAULT_CHANNEL_COUNT;
                mChannelMask = DEFAULT_CHANNEL_MASK;
                mSampleRate = DEFAULT_SAMPLE_RATE;
                mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;
            } else {
                mChannelCount = configs[0];
                // Channel counts other than 1 or 2 are stored but leave the previous mask in
                // place.
                if (2 == mChannelCount) {
                    mChannelMask = AudioFormat.CHANNEL_IN_STEREO;
                } else if (1 == mChannelCount) {
                    mChannelMask = AudioFormat.CHANNEL_IN_MONO;
                }
                mSampleRate = configs[1];
                if (mBitsPerSample != configs[2]) {
                    mBitsPerSample = configs[2];
                }
            }
            LogUtil.i(TAG, "init channel_count:" + mChannelCount + ", " +
                    "mask:" + mChannelMask + ","
                    + "rate:" + mSampleRate + ","
                    + "bits:" + mBitsPerSample);
        }

        // init always reports success, whatever the config held.
        return true;
    }

    /**
     * Returns true at the first zero; a null array counts as having none.
     */
    private boolean hasZeroValue(int[] configs) {
        boolean bResult = false;
        if (null == configs) {
            return bResult;
        }
        for (int i = 0; i < configs.length; ++i) {
            if (0 == configs[i]) {
                bResult = true;
                break;
            }
        }

        return bResult;
    }


    @Override
    public void start() {
        MMCodecSdk.getInstance().StartRecord();
    }

    @Override
    public void stop() {
        MMCodecSdk.getInstance().StopRecord();
    }

    @Override
    public void release() {
        MMCodecSdk.getInstance().StopRecord();
    }

    @Override
    public int read(ByteBuffer byteBuf, int size) {
        int readSize = MMCodecSdk.getInstance().ReadAudioData(byteBuf, size);
        // Zero or negative SDK results are reported as 0 bytes.
        if (readSize > 0) {
            return readSize;
        }

        return 0;
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // Reading into a byte array is not backed by the SDK and always yields 0.
        return 0;
    }

}
