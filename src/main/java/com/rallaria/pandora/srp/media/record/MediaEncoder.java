/*
 * Runs the output side of one codec on a thread of its own. Other threads send requests to drain,
 * stop, pause and resume as flags and a counter guarded by mSync, and run wakes on each notifyAll
 * to act on them. Each drain moves encoded buffers into the shared muxer; on the first format
 * change it adds the track and reports in to the muxer. Stopping drains, signals end of stream,
 * drains again and releases the codec, which tells the muxer this track is done. Timestamps are
 * the clock minus the total time paused, and never go backwards.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder whose output a drain thread of its own writes into
 * the shared MediaMuxerWrapper. Subclasses feed the codec; frameAvailableSoon asks for a drain.
 * Pause and resume come from the muxer; the time spent paused is left out of the timestamps.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "PSR MediaEncoder";
    /**
     * 10 ms, used for each wait on an input or output buffer.
     */
    protected static final int TIMEOUT_USEC = 10000;
    /**
     * A drain returns after this many empty polls in a row while input is still coming.
     */
    private static final int MAX_TRY_AGAIN = 5;
    /**
     * After end of stream is queued, a drain allows 100 empty polls, about one second at
     * TIMEOUT_USEC, so the last buffers can still arrive.
     */
    private static final int MAX_TRY_AGAIN_EOS = 100;

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    protected volatile boolean mRequestPause;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    protected int mTrackIndex;
    protected MediaCodec mMediaCodec;
    protected final MediaEncoderListener mListener;
    protected final WeakReference<MediaMuxerWrapper> mWeakMuxer;

    /**
     * Counts pending drain requests. Each pass of run takes one, so three quick frameAvailableSoon
     * calls give three drains.
     */
    private int mRequestDrain;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set on pause; resume adds the time since then to mPausedNs.
     */
    private long mPauseStartNs;
    private long mPausedNs;
    /**
     * Floor for getPTSUs, so written timestamps never decrease.
     */
    private long mPrevOutputPTSUs;

    public interface MediaEncoderListener {
        void onStartSuccess();

        void onAudioRecordFail();

        void onStopFail(MediaEncoder encoder);

        void onCreateVirtualDisplayFail();

        void onGetGameEGLSurfaceFail();

        void onGetDefaultDisplayFail();

        void onInitializeDisplayFail();

        void onCreateContextFail();

        void onCreateWindowSurfaceFail();

        void onCreateVulkanDisplayFail();

        void onOffScreenSurfaceFail();
    }

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mWeakMuxer = new WeakReference<>(muxer);
        mListener = listener;
        // The muxer keeps this encoder strongly, while the encoder keeps the muxer only weakly.
        // drain and release do nothing with the muxer once it has been collected.
        muxer.addEncoder(this);
    }

    /** Starts the drain thread, which waits for drain requests until stopRecording. */
    public void start(String threadName) {
        new Thread(this, threadName).start();
    }

    abstract void prepare() throws IOException;

    public abstract void onPostRender();

    public abstract void clearAllOnPostRender();

    public abstract void setCaptureTexture(long textureId, int width, int height);

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            // A repeated stop is ignored.
            if (mRequestStop) return;
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    void pauseRecording() {
        synchronized (mSync) {
            if (mRequestPause) return;
            // Example: pausing at 10 s and resuming at 12 s adds 2 s to mPausedNs, so timestamps
            // carry on from about 10 s.
            mPauseStartNs = System.nanoTime();
            mRequestPause = true;
            mSync.notifyAll();
        }
    }

    void resumeRecording() {
        synchronized (mSync) {
            if (!mRequestPause) return;
            mPausedNs += System.nanoTime() - mPauseStartNs;
            mRequestPause = false;
            mSync.notifyAll();
        }
    }

    /** Asks the drain thread to collect what the codec has encoded; false once capture ended. */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            // Returns false once capture has ended or a stop is pending, so late frames add no
            // work.
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            boolean stop;
            boolean drain;
            synchronized (mSync) {
                stop = mRequestStop;
                drain = mRequestDrain > 0;
                // When a stop and a drain request are both pending, the drain is still consumed,
                // since the stop path drains anyway.
                if (drain) mRequestDrain--;
                if (!stop && !drain) {
                    try {
                        // After each wake the loop checks again, so spurious wakeups are harmless.
                        mSync.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
            }
            if (stop) {
                // Drain what is ready, queue end of stream, then drain until the end-of-stream
                // buffer arrives or the polls run out. release then closes the codec and reports
                // the track to the muxer.
                drain();
                signalEndOfInputStream();
                drain();
                release();
                break;
            }
            drain();
        }
        // Marks the encoder as stopped, so frameAvailableSoon returns false from now on.
        synchronized (mSync) {
            mRequestStop = true;
            mIsCapturing = false;
        }
    }

    /**
     * Queues PCM (or, with a null buffer, the end of stream) into the codec, over as many input
     * buffers as it takes.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        MediaCodec codec = mMediaCodec;
        if (codec == null || !mIsCapturing) return;
        // The buffer is read from its start, length bytes.
        if (buffer != null) buffer.position(0).limit(length);
        while (mIsCapturing) {
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            // Keeps polling until an input buffer is free or capture ends.
            if (index < 0) continue;
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // A length of zero or less queues end of stream; the null buffer from
            // signalEndOfInputStream only reaches this branch.
            if (length <= 0) {
                mIsEOS = true;
                codec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
            // A payload larger than one input buffer is split. Example: 8192 bytes into 4096-byte
            // buffers makes two queued buffers with the same timestamp.
            int chunk = Math.min(input.remaining(), buffer.remaining());
            // The duplicate takes the narrowed limit, so the source buffer's limit is untouched;
            // its position is then moved by hand.
            ByteBuffer part = buffer.duplicate();
            part.limit(part.position() + chunk);
            input.put(part);
            buffer.position(buffer.position() + chunk);
            codec.queueInputBuffer(index, 0, chunk, presentationTimeUs, 0);
            if (!buffer.hasRemaining()) break;
        }
    }

    protected void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /** Writes every encoded buffer the codec has ready into the muxer. */
    protected void drain() {
        MediaCodec codec = mMediaCodec;
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        if (codec == null || muxer == null) return;
        int tries = 0;
        while (mIsCapturing) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                break;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Only empty polls in a row count, because tries is reset after each written
                // sample.
                if (++tries > (mIsEOS ? MAX_TRY_AGAIN_EOS : MAX_TRY_AGAIN)) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // A later format change is ignored, because the track was already added.
                if (mMuxerStarted) continue;
                MediaFormat format = codec.getOutputFormat();
                mTrackIndex = muxer.addTrack(format);
                mMuxerStarted = true;
                // This counts the track as ready. The muxer file itself only starts once every
                // counted track has reported.
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer encoded = codec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; a size of zero skips it below.
                    mBufferInfo.size = 0;
                }
                // The muxer drops samples written before all tracks have reported their formats.
                if (mBufferInfo.size != 0 && mMuxerStarted && encoded != null) {
                    tries = 0;
                    // The sample is stamped with the paused-adjusted clock, not with the codec's
                    // own timestamp.
                    mBufferInfo.presentationTimeUs = getPTSUs();
                    muxer.writeSampleData(mTrackIndex, encoded, mBufferInfo);
                    mPrevOutputPTSUs = mBufferInfo.presentationTimeUs;
                }
                // Every output buffer goes back to the codec, whether or not it was written.
                codec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                    break;
                }
            }
        }
    }

    /** Stops and frees the codec (if any) and tells the muxer this track is done. */
    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                // Stop and release are tried separately, so release still runs if stop throws.
                mMediaCodec.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "stop codec: " + e.getMessage());
            }
            try {
                mMediaCodec.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "release codec: " + e.getMessage());
            }
            mMediaCodec = null;
        }
        MediaMuxerWrapper muxer = mWeakMuxer.get();
        if (muxer != null) {
            // The muxer counts released tracks, and the last one closes the file.
            muxer.stop(this);
        }
    }

    /** Monotonic presentation time in microseconds, less the time spent paused. */
    protected long getPTSUs() {
        // Example: with 2 s paused and nanoTime at 15 s, the result is 13,000,000 µs. If the last
        // written sample was at 13,000,500 µs, that value is returned instead.
        long result = (System.nanoTime() - mPausedNs) / 1000L;
        return result < mPrevOutputPTSUs ? mPrevOutputPTSUs : result;
    }
}
