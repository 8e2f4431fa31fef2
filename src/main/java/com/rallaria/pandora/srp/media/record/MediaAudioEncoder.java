/*
 * Encodes captured PCM audio to AAC with MediaCodec, optionally averaging it with a
 * background-music track first. prepare configures and starts the codec from the recorder's sample
 * rate, channel layout and bit rate. startRecording starts the recorder and a high-priority
 * AudioThread, which loads the music once and then loops: it reads recorder buffers, mixes them in
 * place and hands them to the base class's encode. Pausing parks the thread on mSync. Stopping
 * ends the loop, after which the thread releases the recorder. The music is a decoded PCM file
 * cached in the app's private directory and held whole in memory.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.MediaAudioUtils;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Configures an AAC MediaCodec encoder and feeds it with PCM data
 * read from an AudioRecorder, optionally mixed with a background music track.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final boolean DEBUG = false;
    private static final String TAG = "PSR MediaAudioEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";

    private static final int BGM_BYTES_PER_SAMPLE = 2;
    /**
     * Mixing happens only when the recorder's bytes per sample equals this value.
     */
    private static final int mBGMBytesPerSample = 2; // 2 bytes = 16 bits
    /**
     * Static, and overwritten by prepareBgmMix with the track's channel count. It is compared with
     * the recorder's count to choose the mixing path.
     */
    private static int mBGMChannelCount = 2;
    /**
     * The whole decoded track. mBGMMaxPos is its length in bytes and mBGPos is a read cursor that
     * wraps, so the music loops and continues across reads.
     */
    private byte[] mBGMData = null;
    private int mBGMMaxPos = 0;
    private int mBGPos  = 0;
    /**
     * Set only after the track has loaded successfully; it gates all mixing.
     */
    private boolean isAudioMixer = false;

    private static final int BGM_DEFAULT_SAMPLE_RATE = 44100;
    private final AudioRecorder mAudioRecorder;
    private AudioThread mAudioThread = null;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
                             AudioRecorder audioRecorder) {
        super(muxer, listener);

        mAudioRecorder = audioRecorder;
    }

    @Override
    protected void prepare() throws IOException {
        // Resets the base-class track and muxer state so the muxer receives a fresh track. If no
        // encoder advertises AAC, the method logs and returns without creating mMediaCodec.
        mTrackIndex = -1;
        mIsEOS = false;
        mMuxerStarted = false;

        final MediaCodecInfo audioCodecInfo = selectAudioCodec(MIME_TYPE);
        if (audioCodecInfo == null) {
            LogUtil.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }

        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE,
                mAudioRecorder.getSampleRate(),
                mAudioRecorder.getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, mAudioRecorder.getChannelMask());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioRecorder.getBitRate());
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mAudioRecorder.getChannelCount());

        // For this recorder type the codec's maximum input size is set from the recorder's
        // samples-per-frame value.
        if (mAudioRecorder instanceof WwiseAudioRecorder) {
            audioFormat.setLong(MediaFormat.KEY_MAX_INPUT_SIZE, (long) mAudioRecorder.getSamplesPerFrame());
        }
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    @Override
    protected void startRecording() {
        super.startRecording();
        // start the recorder and the audio capturing thread
        if (mAudioRecorder != null) {
            mAudioRecorder.start();
        }
        // The null check prevents a second start from spawning another reader thread.
        if (mAudioThread == null) {
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    /**
     * Stops the recorder here. The AudioThread also stops it when it sees mRequestStop, and
     * releases it when its loop exits.
     */
    void stopRecording() {
        super.stopRecording();
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();
        }
    }

    @Override
    protected void release() {
        // Only the reference is dropped; the thread is not interrupted and ends by itself once
        // capturing stops.
        mAudioThread = null;
        super.release();
    }

    /**
     * Thread to read PCM data from the audio recorder
     * and write it to the MediaCodec encoder
     */
    private class AudioThread extends Thread {
        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                // Runs on this thread, so asset checks, decoding and file loading do not block the
                // caller of startRecording.
                prepareBgmMix();
                if (mAudioRecorder != null) {
                    try {
                        // loop while capturing
                        while (mIsCapturing) {
                            // While paused, the thread waits until mSync is notified and then
                            // re-checks the flags; an interrupt ends the loop.
                            synchronized (mSync) {
                                if (mIsCapturing && !mRequestStop && mRequestPause) {
                                    try {
                                        mSync.wait();
                                    } catch (final InterruptedException e) {
                                        break;
                                    }
                                    continue;
                                }
                            }
                            if (mIsCapturing && !mRequestStop && !mRequestPause) {
                                try {
                                    // readEncodeAudioRecordData loops on its own until pause, stop
                                    // or end of stream, so the outer loop mainly handles moving in
                                    // and out of pause.
                                    readEncodeAudioRecordData();
                                    frameAvailableSoon();
                                } finally {
                                    if (mRequestStop) {
                                        mAudioRecorder.stop();
                                    }
                                }
                            }
                        }
                    } finally {
                        // The recorder is released whenever the capture loop exits, including by
                        // exception.
                        mAudioRecorder.release();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "AudioThread#run", e);
                e.printStackTrace();
            }
        }
    }

    private void prepareBgmMix() {
        // Picks a random track BGM1..BGMn from assets, where n is the configured count: a count of
        // 3 gives nextInt(3) in 0..2, so an index of 1..3. Every failed check returns with
        // isAudioMixer still false, and recording continues unmixed.
        int bgmCount = DefaultSettings.getInstance().getBGMAudioCount(0);
        if (bgmCount <= 0) return;

        boolean enable = UserSettings.getBoolean(UserSettings.KEY_BGM_MIX_ENABLE, false);
        if (!enable) {
            LogUtil.i(TAG, "bgm mix settings disabled");
            return;
        }

        Context context = SRCommon.getContext();
        if (context == null) {
            LogUtil.i(TAG, "bgm mix failed, context is null");
            return;
        }

        Random random = new Random();
        int nIndex = random.nextInt(bgmCount) + 1; // random BGM1 ~ BGMn
        String srcFilepath = "BGM" + nIndex + ".aac";
        boolean srcBGMExists = isAssetsFileExists(context, srcFilepath);
        if (!srcBGMExists) {
            LogUtil.i(TAG, "src bgm file not exists, cancel mix bgm audio.");
            return;
        }

        // audio properties
        MediaFormat audioFormat = MediaAudioUtils.getAudioFormatByMediaExtractor(context, srcFilepath);
        if (audioFormat == null) {
            LogUtil.i(TAG, "failed to get bgm audio format.");
            return;
        }

        int srcBgmChannelCount = MediaAudioUtils.getAudioChannelCount(audioFormat);
        int srcBgmSampleRate = MediaAudioUtils.getAudioSampleRate(audioFormat);

        if ((srcBgmChannelCount == 0) || (srcBgmSampleRate == 0)) {
            LogUtil.i(TAG, "failed to get bgm audio channel count or sample rate.");
            return;
        }
        mBGMChannelCount = srcBgmChannelCount;

        int destBgmSampleRate = 0;
        if ((mAudioRecorder != null) && (mAudioRecorder.getSampleRate() > 0)) {
            destBgmSampleRate = mAudioRecorder.getSampleRate();
        }
        if (destBgmSampleRate <= 0) {
            LogUtil.i(TAG, "failed to get recorder sample rate " + destBgmSampleRate);
            return;
        }

        // The cache name includes the index and the target sample rate, so each track is decoded
        // once per rate and reused by later recordings.
        String destFilepath = String.format("BGM%d-%5d.pcm", nIndex, destBgmSampleRate);
        File destBgmFile = new File(context.getDir("VRecorder", Context.MODE_PRIVATE), destFilepath);
        if (!destBgmFile.exists()) {
            // Decodes the track to the recorder's rate so the mixer can pair bytes directly.
            // Whether it worked is judged only by the exists check below.
            MMCodecSdk.getInstance().AudioDecode(context.getAssets(), srcFilepath, destBgmSampleRate);
        }

        FileInputStream bgmFileInputStream = null;
        try {
            if (destBgmFile.exists()) {
                // Only files between 1000 and 10000 KiB are loaded; a file outside that range
                // leaves mixing off.
                long lBGMFileSize = destBgmFile.length() / 1024;
                if (lBGMFileSize > 1000 && lBGMFileSize < 10000) {
                    bgmFileInputStream = new FileInputStream(destBgmFile);
                    // available() is taken as the file length, and the whole file is read into one
                    // array.
                    mBGMMaxPos = bgmFileInputStream.available();

                    mBGMData = new byte[mBGMMaxPos];
                    bgmFileInputStream.read(mBGMData);
                    isAudioMixer = true;
                }
            }
        }
        catch (Exception ex) {
            LogUtil.e(TAG, "audio mixer error", ex);
        }
        finally {
            if (bgmFileInputStream != null) {
                try {
                    bgmFileInputStream.close();
                }
                catch (Exception e) {
                    LogUtil.e(TAG, "audio mixer close bgm file error.", e);
                }
            }
        }
    }

    private void readEncodeAudioRecordData() throws InterruptedException {

        // The buffer holds at most 4096 bytes. Each read fills it, mixing runs in place, and the
        // buffer is encoded. A read of zero or fewer bytes sleeps 1 ms and retries.
        int bufferSize = Math.min(mAudioRecorder.getSamplesPerFrame(), 4096);

        final ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);

        int readSamplePerFrame = bufferSize;
        int effectiveBytes = 0;
        while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
            ((Buffer) buf).clear();
            effectiveBytes = mAudioRecorder.read(buf, readSamplePerFrame);

            if (effectiveBytes > 0) {
                ((Buffer) buf).limit(effectiveBytes);
                ((Buffer) buf).position(0);
                // Mixing needs a loaded track, a known channel count and 2 bytes per sample; any
                // other combination encodes the raw capture.
                if(isAudioMixer && (mAudioRecorder.getChannelCount() != 0)) {

                    int bytePerSample = mAudioRecorder.getBitsPerSample() / 8;

                    if(mAudioRecorder.getChannelCount() == mBGMChannelCount && bytePerSample == mBGMBytesPerSample) {
                        for (int iLoop = 0; iLoop < effectiveBytes; iLoop++) {
                            // With matching layouts, each byte is averaged with the next music
                            // byte. The bytes are promoted to int, so 40 and -20 give 10 with no
                            // overflow.
                            buf.put(iLoop, (byte) ((buf.get(iLoop) + mBGMData[mBGPos]) / 2));

                            // Wrapping the cursor at the end of the track makes the music loop.
                            if (++mBGPos == mBGMMaxPos)
                                mBGPos = 0;
                        }
                    }
                    else if(mAudioRecorder.getChannelCount() < mBGMChannelCount && bytePerSample == mBGMBytesPerSample) {
                        // bgm is dual channel, while record is mono channel.
                        for (int iLoop = 0; iLoop < effectiveBytes; iLoop = iLoop + 2) {
                            //Mixing BGM
                            if (mBGPos + 3 >= mBGMMaxPos)
                                mBGPos = 0;

                            // Mono capture with stereo music: each 2-byte capture sample consumes
                            // one 4-byte stereo music frame. Each capture byte is weighted twice
                            // against the left and right music bytes, so 10 with 6 and 2 gives
                            // (20+6+2)/4 = 7. The cursor resets to 0 when fewer than four bytes
                            // remain, which keeps the +1..+3 indexes inside the array.
                            buf.put(iLoop, (byte) ((buf.get(iLoop)*2 + mBGMData[mBGPos] + mBGMData[mBGPos + 2]) / 4));
                            buf.put(iLoop + 1, (byte) ((buf.get(iLoop + 1)*2  + mBGMData[mBGPos + 1] + mBGMData[mBGPos + 3]) / 4));

                            mBGPos+=4;
                        }
                    }
                }

                // Encodes only the effective bytes, stamped with getPTSUs from the base class.
                encode(buf, effectiveBytes, getPTSUs());
                frameAvailableSoon();
            }
            else {
                Thread.sleep(1);
            }
        }
    }

    private static boolean isAssetsFileExists(Context context, String fileName) {
        // Existence is tested by opening the asset, and an IOException counts as absent. A null
        // context or an empty name gives false.
        if ((context != null) && (!TextUtils.isEmpty(fileName))) {

            boolean result = false;
            InputStream is = null;
            try {
                is = context.getAssets().open(fileName);
                result = true;
            } catch (IOException e) {
                // ignore
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (Exception e) {
                        // ignore
                    }
                }
            }
            return result;
        }
        return false;
    }

    public void onPostRender() {
        // Empty implementation
    }

    @Override
    public void setCaptureTexture(long t, int w, int h) {
        // Empty implementation
    }

    @Override
    public void clearAllOnPostRender() {
        // Empty implementation
    }

    /**
     * select the first encoder that supports a specific MIME type
     */
    private static final MediaCodecInfo selectAudioCodec(final String mimeType) {
        MediaCodecInfo ret = null;

        // Returns the first encoder in MediaCodecList order whose supported types match the MIME
        // type case-insensitively, or null if none matches, in which case prepare gives up.
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {    // skip decoders
                final String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        ret = codecInfo;
                        return ret;
                    }
                }
            }
        }
        return ret;
    }
}
