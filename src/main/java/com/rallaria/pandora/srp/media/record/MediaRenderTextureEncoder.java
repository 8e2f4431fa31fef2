/*
 * Records a render texture into an H.264 encoder on a dedicated capture thread. prepare sets
 * mIsCapturing and starts that thread, which creates the encoder input surface and starts the
 * codec under mSync. It then loops: while paused it waits on mSync, and otherwise it creates a
 * GetRenderTextureData once and calls frameAvailableSoon at the configured frame rate. The render
 * hooks forward to that helper only after it exists. stopRecording clears mIsCapturing, which lets
 * the thread shut the helper down and stop and release the codec.
 */
package com.rallaria.pandora.srp.media.record;

import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

public class MediaRenderTextureEncoder extends MediaVideoEncoderBase {
    private static final String TAG = "PSR MediaRenderTextureEncoder";

    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    protected static final int FRAME_RATE = 30;               // 30fps

    private Surface mEncoderSurface;
    private GetRenderTextureData mGetRenderTextureData;
    private int mFrameRate;

    public MediaRenderTextureEncoder(final MediaMuxerWrapper muxer, final MediaEncoder.MediaEncoderListener listener,
                                     final int width, final int height, final int bitRate) {
        super(muxer, listener, width, height, bitRate);
        // Defaults to 30 when unset. It sets both the encoder frame rate and the capture wait
        // interval, so it must be positive, because 1000 / mFrameRate would throw on zero.
        mFrameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, FRAME_RATE);
    }

    @Override
    void prepare() throws IOException {
        // Must be set before the thread starts, or the outer capture loop would exit at once and
        // go straight to cleanup.
        mIsCapturing = true;
        new Thread(mRenderTextureCaptureTask, "GR-ScreenCaptureThread").start();
    }

    @Override
    void stopRecording() {
        super.stopRecording();
        mIsCapturing = false;
    }

    /**
     * 在采集线程中创建编码器输入Surface，并按帧率驱动帧采集
     */
    private final Runnable mRenderTextureCaptureTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "RenderTextureCaptureThread start");
            try {
                // The codec is set up while holding mSync so that release, which also takes mSync,
                // cannot run halfway through it.
                synchronized (mSync) {
                    mEncoderSurface = prepareSurfaceEncoder(MIME_TYPE, mFrameRate);
                    mMediaCodec.start();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                // With capturing cleared, the loop is skipped and the thread drops straight to
                // helper shutdown and codec cleanup.
                mIsCapturing = false;
                mListener.onCreateWindowSurfaceFail();
            }

            while (mIsCapturing) {

                synchronized (mSync) {
                    // While paused, the thread blocks with no timeout until another thread
                    // notifies mSync; an interrupt ends the outer loop.
                    if (mIsCapturing  && !mRequestStop && mRequestPause) {
                        try {
                            mSync.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }

                if (mIsCapturing  && !mRequestStop && !mRequestPause) {
                    // The helper is built only once, on the first unpaused pass, and it draws into
                    // the encoder surface.
                    if (mGetRenderTextureData == null) {
                        mGetRenderTextureData = new GetRenderTextureData(mWidth, mHeight, mEncoderSurface, mListener);
                        mGetRenderTextureData.startGetDataThread();
                        mGetRenderTextureData.createEncoderBlitWinSurface();
                    }
                    // Integer milliseconds: 30 fps gives 33 ms and 60 fps gives 16 ms.
                    final int timeOut = 1000 / mFrameRate;
                    while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
                        synchronized (mSync) {
                            try {
                                mSync.wait(timeOut);  // 在timeout后，要么notify()，要么wait()超时，进入下一行代码
                                // This runs after every wake, whether from notify or timeout, so
                                // frames are requested at least once per interval.
                                frameAvailableSoon();
                            } catch (final Exception e) {
                                break;
                            }
                        }
                    }

                    frameAvailableSoon();  //尾帧帧率

                    // A stop request releases the helper, but the outer loop keeps running until
                    // mIsCapturing is cleared.
                    if (mRequestStop) {
                        mGetRenderTextureData.release();
                    }
                }
            }

            if (mGetRenderTextureData != null) {
                mGetRenderTextureData.shutdown();
            }

            // If stop throws, the codec is still released, and the field is nulled in both paths
            // so nothing touches the freed codec.
            synchronized (mSync) {
                if (mMediaCodec != null) {
                    try {
                        mMediaCodec.stop();
                        mMediaCodec.release();
                        mMediaCodec = null;
                    } catch (final Exception e) {
                        if (mMediaCodec != null) {
                            mMediaCodec.release();
                        }
                        mMediaCodec = null;
                    }
                }
            }
        }
    };

    @Override
    public void onPostRender() {
        // This does nothing until the capture thread has created the helper.
        if (mIsCapturing && mGetRenderTextureData != null) {
            mGetRenderTextureData.onPostRender();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.clearAllOnPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        if (mIsCapturing && mGetRenderTextureData != null) {
            mGetRenderTextureData.setCaptureTexture(textureId, width, height);
        }
    }

    @Override
    protected void release() {
        LogUtil.e(TAG, "release");
        // The helper is paused before the base release, which runs under mSync like the thread's
        // codec setup and teardown.
        if (mGetRenderTextureData != null) {
            mGetRenderTextureData.pause();
        }
        synchronized (mSync) {
            super.release();
        }
    }
}
