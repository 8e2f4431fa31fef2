package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the video and audio tracks of one recording into an MP4 file. The muxer starts once every
 * track that can produce output has added its format, and finishes when every track is released;
 * then the listener is told.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "PSR MediaMuxerWrapper";
    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final MediaMuxerListener mListener;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mEncoderCount;
    private int mStartedCount;
    private int mReleasedCount;
    private boolean mIsStarted;
    private boolean mIsPrepared;
    private boolean mIsRecording;

    public interface MediaMuxerListener {
        void OnMuxFinished(MediaMuxerWrapper muxer);
    }

    public MediaMuxerWrapper(String outputPath, MediaMuxerListener listener) throws IOException {
        mOutputPath = outputPath;
        mListener = listener;
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * Prepares every track; an audio track left without a codec will add no format. The file is
     * started only after this, so a track that is quick to add its format waits for the others.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : snapshot()) {
            encoder.prepare();
            if (!(encoder instanceof MediaAudioEncoder) || encoder.mMediaCodec != null) {
                synchronized (this) {
                    mEncoderCount++;
                }
            }
        }
        synchronized (this) {
            mIsPrepared = true;
            startIfReady();
        }
    }

    public void startRecording() {
        synchronized (this) {
            mIsRecording = true;
        }
        for (MediaEncoder encoder : snapshot()) encoder.startRecording();
    }

    public void stopRecording() {
        for (MediaEncoder encoder : snapshot()) encoder.stopRecording();
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : snapshot()) encoder.pauseRecording();
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : snapshot()) encoder.resumeRecording();
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    synchronized boolean start() {
        mStartedCount++;
        startIfReady();
        return mIsStarted;
    }

    private void startIfReady() {
        if (mIsPrepared && !mIsStarted && mStartedCount >= mEncoderCount) {
            mMediaMuxer.start();
            mIsStarted = true;
        }
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, data, info);
        }
    }

    /** Called by each track when it is released; the last one closes the file. */
    void stop(MediaEncoder encoder) {
        boolean finished;
        synchronized (this) {
            mReleasedCount++;
            finished = mReleasedCount == mEncoders.size();
            if (finished) {
                try {
                    if (mIsStarted) mMediaMuxer.stop();
                } catch (Exception e) {
                    LogUtil.e(TAG, "stop muxer: " + e.getMessage());
                }
                mMediaMuxer.release();
                mIsStarted = false;
            }
        }
        if (finished && mIsRecording && mListener != null) {
            mListener.OnMuxFinished(this);
        }
    }

    private synchronized List<MediaEncoder> snapshot() {
        return new ArrayList<>(mEncoders);
    }
}
