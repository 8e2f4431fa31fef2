/*
 * Captures mono 16-bit PCM at 44.1 kHz from the device through Android's AudioRecord. init picks
 * the first audio source that initializes, starts recording right away, and checks the recording
 * state to detect a denied permission. It skips system capture entirely when the in-game music
 * setting is on. start is empty because capture already runs after init. The read methods forward
 * to the recorder, while stop and release act on whatever recorder init left behind.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * 通过系统的AudioRecord来录音
 */
public class SystemAudioRecord implements AudioRecorder {
    private static final String TAG = "PSR SystemAudioRecord";
    private static final boolean DEBUG = true;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    /**
     * With SAMPLES_PER_FRAME, this gives the default buffer size in bytes: 1024 * 25 = 25600.
     */
    public static final int FRAMES_PER_BUFFER = 25;
    public static final int SAMPLES_PER_FRAME = 1024;
    private static final int BIT_RATE = 64000;

    @Override
    public int getChannelCount() {
        return CHANNEL_COUNT;
    }

    @Override
    public int getChannelMask() {
        return CHANNEL_MASK;
    }

    @Override
    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    @Override
    public int getBitRate() {
        return BIT_RATE;
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public int getBitsPerSample() {
        return BITS_PER_SAMPLE;
    }

    private AudioRecord mAudioRecord;
    /**
     * Sources are tried in this order, so the microphone wins whenever it initializes.
     */
    private static final int[] AUDIO_SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
    };

    @Override
    public boolean init() {
        // Stays false unless a recorder both initializes and reports that it is recording.
        boolean bResult = false;

        //支持游戏内音乐时，直接返回不启用系统录音
        if (DefaultSettings.getInstance().getSupportMusicInGame()) {
            return bResult;
        }

        try {
            int min_buffer_size = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, CHANNEL_MASK,
                    AudioFormat.ENCODING_PCM_16BIT);

            int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
            // A larger minimum is rounded up to a whole number of frames and then doubled. For
            // example, a minimum of 30000 gives (29 + 1) * 1024 * 2 = 61440.
            if (buffer_size < min_buffer_size)
                buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;

            // 依次尝试各个音频源，直到有一个初始化成功
            for (final int source : AUDIO_SOURCES) {
                try {
                    mAudioRecord = new AudioRecord(source, SAMPLE_RATE,
                            CHANNEL_MASK, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                    // A recorder that failed to initialize is released so its native resources are
                    // freed before the next source is tried.
                    if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        mAudioRecord.release();
                        mAudioRecord = null;
                    }
                } catch (final Exception e) {
                    mAudioRecord = null;
                }
                // Stops at the first usable source.
                if (mAudioRecord != null) break;
            }
            if (mAudioRecord != null) {
                // Recording starts here rather than in start().
                mAudioRecord.startRecording();
                //从状态判断用户是否禁止录音权限
                int nRecordState = mAudioRecord.getRecordingState();
                // Without permission, startRecording leaves the recorder in a non-recording state,
                // so init reports failure.
                if (nRecordState != AudioRecord.RECORDSTATE_RECORDING) {
                    LogUtil.e(TAG, "audioRecord permission denied");
                    return bResult;
                }

                //录音权限正常时开始启动
                bResult = true;
            }

        } catch (final Exception e) {
            // 无法启动
            LogUtil.e(TAG, "Init AudioCapture", e);
        }

        return bResult;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "Stop exception", e);
            }
        }
    }

    @Override
    public void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
    }

    @Override
    public int read(ByteBuffer byteBuf, int size) {
        int readSize = 0;
        if (mAudioRecord != null) {
            // AudioRecord's result passes through unchanged, negative error codes included;
            // without a recorder the result is 0.
            readSize = mAudioRecord.read(byteBuf, size);
        }
        return readSize;
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        int readSize = 0;
        if (mAudioRecord != null) {
            readSize = mAudioRecord.read(audioData, offsetInBytes, sizeInBytes);
        }
        return readSize;
    }

}
