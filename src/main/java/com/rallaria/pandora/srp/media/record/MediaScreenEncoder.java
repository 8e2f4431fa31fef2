/*
 * Records the screen from a MediaProjection into an H.264 encoder, in one of two modes fixed by
 * the constructor. Watermark mode routes frames through a GetScreenData helper; direct mode feeds
 * the virtual display straight into the encoder input surface. prepare starts the codec, then
 * starts the capture thread while holding a lock and waits on that lock. Once woken, it creates
 * the virtual display aimed at the helper's surface or at the encoder surface. The thread paces
 * frameAvailableSoon at the frame rate until capture stops, then releases the display and stops
 * the projection. It finishes by notifying every waiter on mSyncProjectReleaseLock.
 */
package com.rallaria.pandora.srp.media.record;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

public class MediaScreenEncoder extends MediaVideoEncoderBase {
    private static final String TAG = "PSR MediaScreenEncoder";

    //for DEBUG
    private static final boolean DEBUG = false;

    // H.264 Advanced Video
    private static final String MIME_TYPE = "video/avc";

    // 30fps
    protected static final int FRAME_RATE = 30;

    /**
     * This lock is static and public, so it is shared by all instances. In direct mode the thread
     * notifies it when ready, and it is always notified with notifyAll after projection teardown.
     */
    public static final Object mSyncProjectReleaseLock = new Object();

    private final int mDensity; // 每英寸像素数(Dpi)
    private final Runnable mScreenCaptureTask = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "ScreenCaptureThread start");
            while (mIsCapturing) {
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
                    // In watermark mode, the helper is created once and given the encoder surface
                    // as its output.
                    if (mIsEnableWaterMask) {
                        if (mGetScreenData == null) {
                            mGetScreenData = new GetScreenData(mMediaProjection, mWidth, mHeight, mDensity, mSurface, mListener);
                            mGetScreenData.startGetDataThread();
                            mGetScreenData.createVirtualDisplay();
                        }
                    } else {
                        // prepare holds this lock while starting the thread, so this block can
                        // only run after prepare's wait releases it, and the notify is not lost.
                        // It runs on every unpaused pass, so after a resume it notifies again and
                        // calls onStartSuccess again.
                        synchronized (mSyncProjectReleaseLock) {
                            mSyncProjectReleaseLock.notify();
                        }
                        mListener.onStartSuccess();
                    }

                    // Integer milliseconds between frame requests, for example 33 ms at 30 fps.
                    final int timeOut = 1000 / mFrameRate;
                    while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {

                        synchronized (mSync) {
                            try {
                                mSync.wait(timeOut);  // 在timeout后，要么notify()，要么wait()超时，进入下一行代码
                                frameAvailableSoon();
                            } catch (final Exception e) {
                                break;
                            }
                        }
                    }

                    // One last frame request after the pacing loop ends.
                    frameAvailableSoon();  //尾帧帧率

                    // Only watermark mode owns a helper to release when a stop is requested.
                    if (mIsEnableWaterMask && mRequestStop) {
                        mGetScreenData.release();
                    }
                }
            }
            if (mIsEnableWaterMask && mGetScreenData != null) {
                mGetScreenData.shutdown();
            }
            // The display is released before the projection is stopped; any failure is only
            // logged.
            try {
                if (mDisplay != null) {
                    mDisplay.release();
                }

                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "mMediaProjection stop fail:" + e.getMessage());
            } finally {
                // The notify is in finally so that anything waiting on this lock is woken even
                // when teardown fails.
                synchronized (mSyncProjectReleaseLock) {
                    mSyncProjectReleaseLock.notifyAll();
                }
            }
        }
    };

    //for Android usage
    private MediaProjection mMediaProjection;
    private VirtualDisplay mDisplay;
    private Surface mSurface;
    private boolean mIsEnableWaterMask = false; //默认使用Android MediaProjection投屏录制
    private int mFrameRate;
    private GetScreenData mGetScreenData;

    public MediaScreenEncoder(MediaMuxerWrapper muxer, MediaEncoder.MediaEncoderListener listener,
                              MediaProjection projection, int width, int height, int density, int bitRate) {
        super(muxer, listener, width, height, bitRate);
        mMediaProjection = projection;
        mDensity = density;
        String photoPaths = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
        boolean defEnableWaterMark = DefaultSettings.getInstance().getEnableWaterMask();
        // A non-empty watermark source path forces watermark mode; an empty path falls back to the
        // default setting.
        mIsEnableWaterMask = photoPaths.isEmpty() ? defEnableWaterMark : true; // 图片路径非空时启用水印，否则使用默认配置
        mFrameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, FRAME_RATE);
    }

    /**
     * The render-texture hooks do nothing here, because frames come from the virtual display.
     */
    @Override
    public void onPostRender() {

    }

    @Override
    public void clearAllOnPostRender() {

    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {

    }

    @Override
    void prepare() throws IOException {
        // The codec must be started and mIsCapturing set before the thread starts, or the capture
        // loop would end immediately.
        mSurface = prepareSurfaceEncoder(MIME_TYPE, mFrameRate);
        mMediaCodec.start();

        mIsCapturing = true;

        if (mIsEnableWaterMask) {
            // wait releases GetScreenData.mSyncLock for the thread. After waking, the display
            // targets the helper's surface, and any exception, including a missing helper, is
            // reported through onCreateVirtualDisplayFail.
            synchronized (GetScreenData.mSyncLock) {
                new Thread(mScreenCaptureTask, "GR-ScreenCaptureThread").start();
                try {
                    GetScreenData.mSyncLock.wait();
                    mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display",
                            mWidth, mHeight, mDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mGetScreenData.getSurface(), null, null);
                    LogUtil.i(TAG, "mediaProjection surface set");
                } catch (final Exception e) {
                    mListener.onCreateVirtualDisplayFail();
                    LogUtil.e(TAG, "createVirtualDisplay failed.");
                }
            }
        } else {
            // This waits for the thread's notify on mSyncProjectReleaseLock, then points the
            // display directly at the encoder input surface.
            synchronized (mSyncProjectReleaseLock) {
                new Thread(mScreenCaptureTask, "GR-ScreenCaptureThread").start();
                try {
                    mSyncProjectReleaseLock.wait();
                    mDisplay = mMediaProjection.createVirtualDisplay("Capturing Display",
                            mWidth, mHeight, mDensity,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mSurface, null, null);
                } catch (final Exception e) {
                    mListener.onCreateVirtualDisplayFail();
                }
            }
        }
    }

    @Override
    void stopRecording() {
        super.stopRecording();

        // Clearing the flag after the base stop lets the capture thread leave its loop and run
        // projection teardown.
        mIsCapturing = false;
    }
}
