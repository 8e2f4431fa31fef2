/*
 * Encodes video from a Surface-based capture. prepare configures the codec for an input Surface,
 * starts it and launches a capture thread. That thread waits while paused. On its first active
 * pass it creates a GetSurfaceData helper bound to the encoder's Surface and starts that helper's
 * virtual display. It then asks for a drain about every 1000 / frame rate milliseconds until stop,
 * pause or end of stream. On stop it releases the helper, and when capture ends it shuts the
 * helper down; onPostRender also asks for a drain.
 */
package com.rallaria.pandora.srp.media.record;

import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;

import java.io.IOException;

/**
 * Video track for the Surface capture source: a GetSurfaceData helper takes the frames drawn into
 * its Surface and blits them, with the watermark, into the encoder's input Surface; a capture
 * thread paces the drain as MediaScreenEncoder does.
 */
public class MediaSurfaceEncoder extends MediaVideoEncoderBase {
    private static final String MIME_TYPE = "video/avc";
    /**
     * Default used when the frame-rate setting is unset.
     */
    protected static final int FRAME_RATE = 30;

    private final int mFrameRate;
    private Surface mEncoderSurface;
    private GetSurfaceData mGetSurfaceData;

    public MediaSurfaceEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height, int bitRate) {
        super(muxer, listener, width, height, bitRate);
        // prepareSurfaceEncoder reads the same setting, so the drain pacing matches the codec's
        // configured rate.
        mFrameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, FRAME_RATE);
    }

    private final Runnable mSurfaceCaptureTask = new Runnable() {
        @Override
        public void run() {
            while (mIsCapturing) {
                synchronized (mSync) {
                    // Waits while paused until resumeRecording's notifyAll wakes it.
                    if (mIsCapturing && !mRequestStop && mRequestPause) {
                        try {
                            mSync.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                if (mIsCapturing && !mRequestStop && !mRequestPause) {
                    if (mGetSurfaceData == null) {
                        mGetSurfaceData = new GetSurfaceData(mWidth, mHeight, mEncoderSurface, mListener);
                        mGetSurfaceData.startGetDataThread();
                        mGetSurfaceData.createVirtualDisplay();
                    }
                    // Integer milliseconds: 30 fps gives 33 ms and 60 fps gives 16 ms.
                    final int timeOut = 1000 / mFrameRate;
                    while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
                        synchronized (mSync) {
                            try {
                                mSync.wait(timeOut);
                                frameAvailableSoon();
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    // One more drain after leaving the pacing loop, for frames encoded since the
                    // last wait.
                    frameAvailableSoon();
                    if (mRequestStop) {
                        mGetSurfaceData.release();
                    }
                }
            }
            if (mGetSurfaceData != null) {
                mGetSurfaceData.shutdown();
            }
        }
    };

    @Override
    void prepare() throws IOException {
        mEncoderSurface = prepareSurfaceEncoder(MIME_TYPE, FRAME_RATE);
        mMediaCodec.start();
        // Set here so the capture thread's loop is entered as soon as it starts.
        mIsCapturing = true;
        new Thread(mSurfaceCaptureTask, "GR-SurfaceCaptureThread").start();
    }

    @Override
    void stopRecording() {
        super.stopRecording();
        // Clearing the flag also ends both loops of the capture thread.
        mIsCapturing = false;
    }

    /** A frame was drawn into the helper's Surface: collect what the encoder made of it. */
    @Override
    public void onPostRender() {
        frameAvailableSoon();
    }

    @Override
    public void clearAllOnPostRender() {
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
    }
}
