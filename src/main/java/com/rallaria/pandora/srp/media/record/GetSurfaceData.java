/*
 * Runs a dedicated looper thread that owns an EGL context and copies frames written into a
 * SurfaceTexture-backed Surface onto an encoder input Surface, drawing a watermark on top of each.
 * Callers construct the object, call startGetDataThread, which blocks until the thread's handler
 * exists, and then call createVirtualDisplay, release and shutdown. Each of those three posts a
 * message, so the GL setup and teardown they trigger run one after another on that thread.
 * createVirtualDisplay builds the offscreen EGL surface, the external texture with its
 * SurfaceTexture, and the encoder WindowSurface. It reports the result through the listener and
 * notifies mSyncLock. Each frame-available callback is throttled to the configured frame interval
 * before the frame is blitted to the encoder surface.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.SurfaceTexture;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

public class GetSurfaceData {
    private static final String TAG = "PSR GetSurfaceData";
    /**
     * Public monitor notified from the finally block of createVirtualDisplay, whether setup
     * succeeded or returned early, so a thread waiting on it wakes on either outcome.
     */
    public static final Object mSyncLock = new Object();

    /**
     * Holds the minimum spacing between drawn frames in microseconds. The constructor overwrites
     * it with 1000000 / configured frame rate, so 30 fps gives 33333. It is static, so the last
     * constructed instance's value applies to every instance.
     */
    private static int mFrameRate = 30;//one frame time in us

    private final GetDataThread mGetDataThread;

    /**
     * mLock guards mReady and mHandler, which other threads read through waitUntilReady and
     * getHandler; the GL objects are created and released by handler messages running on this
     * thread.
     */
    private static class GetDataThread extends Thread {
        private final Object mLock = new Object();
        private volatile boolean mReady = false;

        private EglCore mEglCore;
        private FullFrameRect mFullFrameBlit;
        private final float[] mTmpMatrix = new float[16];
        private int mTextureId;
        private SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        private final int mWidth;
        private final int mHeight;
        private final Surface mInputSurface;

        private final MediaEncoder.MediaEncoderListener mListener;
        private GetDataHandler mHandler;
        private WindowSurface mEncoderSurface;
        /**
         * Time in microseconds of the last frame that was drawn; 0 means none yet, so the first
         * frame after setup is always drawn.
         */
        private long mLastFrameTime = 0;
        private OffscreenSurface mOffscreenSurface;


        private WaterMarkTexture mWaterMarkTexture;

        public GetDataThread(int width, int height, Surface inputSurface, MediaEncoder.MediaEncoderListener listener) {
            mWidth = width;
            mHeight = height;
            mInputSurface = inputSurface;
            mListener = listener;
        }

        /**
         * Null until createVirtualDisplay has built the producer Surface, and null again after
         * release.
         */
        public Surface getSurface() {
            return mSurface;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, "GetSurfaceDataThread start");

            // The looper must exist before the Handler is constructed, because the Handler binds
            // to the current thread's looper.
            Looper.prepare();
            mHandler = new GetDataHandler(this);

            LogUtil.i(TAG, "thread ready");
            // Readiness is published under mLock so that waitUntilReady, blocked in mLock.wait,
            // sees the flag and wakes.
            synchronized (mLock) {
                mReady = true;
                mLock.notify();
            }

            // Blocks here handling messages until shutdown quits the looper. Afterwards the
            // handler is cleared, so getHandler throws.
            Looper.loop();

            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }
        }

        /**
         * Called from the SurfaceTexture frame listener. The interval is measured from the last
         * drawn frame, not the last arrival: with 33333 us, frames arriving at 0, 20000 and 40000
         * us are drawn, dropped (20000 < 33333) and drawn (40000 ≥ 33333).
         */
        public void frameAvailableSoon() {
            if(mSurfaceTexture == null) {
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }

            long curTime = System.nanoTime() / 1000;
            long frameTime = 0;
            boolean bDropFrame = false;
            if(mLastFrameTime == 0) {
                mLastFrameTime = curTime;
            }
            else {
                frameTime = curTime - mLastFrameTime;
                if(frameTime < mFrameRate) {
                    bDropFrame = true;
                }
                else {
                    mLastFrameTime = curTime;
                }
            }

            // Latches the pending buffer even when the frame is then dropped, which frees it so
            // the producer can keep queuing frames.
            mSurfaceTexture.updateTexImage();

            if(bDropFrame) {
                return;
            }

            try{
                // draw the texture onto the encoder surface
                mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                mEncoderSurface.makeCurrent();

                // Viewport covers the full encoder surface size.
                GLES20.glViewport(0, 0, mWidth, mHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);

                mWaterMarkTexture.draw();
                // Presentation time is the SurfaceTexture's own timestamp, so encoded timing
                // follows when the producer queued the frame rather than when it was drawn.
                mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());

                mEncoderSurface.swapBuffers();
            }
            catch (Exception e) {
                LogUtil.e(TAG, "frameAvailableSoon exception") ;
            }

        }

        /**
         * The order of steps is fixed by dependencies. The offscreen surface is made current first
         * because the program and texture object need a current EGL context. The SurfaceTexture
         * needs that texture id, and the Surface wraps the SurfaceTexture. A failure in the
         * EGL/offscreen step or in the window surface/watermark step calls the matching listener
         * failure method and returns; onStartSuccess is reached only when every step succeeds.
         */
        public void createVirtualDisplay() {
            int width = mWidth;
            int height = mHeight;

            try {
                try {
                    mEglCore = new EglCore(null, 1);
                    mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
                } catch (Exception e) {
                    mListener.onOffScreenSurfaceFail();
                    LogUtil.e(TAG, "new OffscreenSurface Exception" + e.getMessage());
                    return;
                }
                mOffscreenSurface.makeCurrent();

                // The gamma colour space selects the plain external-texture program; any other
                // stored value selects the gamma-correction program.
                int ColorSpace = UserSettings.getInt(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Gamma);
                if (ColorSpace == RecorderTypeMgr.ColorSpace_Gamma) {
                    mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
                } else {
                    mFullFrameBlit = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT_GAMMA_CORRECTION));
                }
                mTextureId = mFullFrameBlit.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                // Producer buffers default to the encoder dimensions, matching the viewport used
                // when drawing.
                mSurfaceTexture.setDefaultBufferSize(width, height);
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameAvailableSoon();
                    }
                });

                mSurface = new Surface(mSurfaceTexture);

                try {
                    // The encoder surface shares mEglCore, so the texture created above stays
                    // usable when this surface is made current in frameAvailableSoon.
                    mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);

                    mWaterMarkTexture = new WaterMarkTexture(width, height);
                } catch (Exception e) {
                    mListener.onCreateWindowSurfaceFail();
                    LogUtil.e(TAG, "new WindowSurface Exception" + e.getMessage());
                    return;
                }

                mListener.onStartSuccess();
            }
            finally {
                // Runs on every exit path, including both early returns, so a waiter on mSyncLock
                // is woken even after a failure.
                synchronized (mSyncLock) {
                    try {
                        mSyncLock.notify();
                    }
                    catch (Exception e) {
                        LogUtil.e(TAG, "syncLock error" + e.getMessage());
                    }
                }
            }

        }

        /**
         * The loop guards against spurious wakeups. Interrupts are swallowed, so the method
         * returns only once mReady is true.
         */
        public void waitUntilReady() {
            synchronized (mLock) {
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) {

                    }
                }
            }
        }

        /**
         * Throws before the thread has started its looper or after the looper has quit, so
         * startGetDataThread must come first.
         */
        public GetDataHandler getHandler() {
            synchronized (mLock) {
                if(!mReady) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        /**
         * Releases in dependency order: objects that use the EGL context first, then the offscreen
         * surface, then EglCore. Each field is nulled, so a second release does nothing, and
         * frameAvailableSoon returns early once mSurfaceTexture is null.
         */
        public void release() {
            LogUtil.i(TAG, "release");

            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if(mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            mTextureId = -1;

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        /**
         * Quits the calling thread's looper. This is the data thread, because the call arrives
         * through the handler, and run then clears the ready state.
         */
        void shutdown() {
            LogUtil.i(TAG, "shutdown");
            Looper.myLooper().quit();
        }

        /**
         * Holds the thread weakly, so a message handled after the thread object is gone is
         * ignored. An unknown message code throws on the looper thread.
         */
        private static class GetDataHandler extends Handler {
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            private final WeakReference<GetDataThread> mWeakThread;

            public GetDataHandler(GetDataThread et) {
                mWeakThread = new WeakReference<GetDataThread>(et);
            }

            public void handleMessage(Message msg) {
                int what = msg.what;
                GetDataThread thread = mWeakThread.get();
                if(null == thread) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY: {
                        thread.createVirtualDisplay();
                    }
                    break;
                    case MSG_RELEASE: {
                        thread.release();
                    }
                    break;
                    case MSG_SHUTDOWN: {
                        thread.shutdown();
                    }
                    break;
                    default:
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

    }

    /**
     * Creates the thread but does not start it. The frame interval is set from the stored frame
     * rate here.
     */
    public GetSurfaceData(int width, int height, Surface inputSurface, MediaEncoder.MediaEncoderListener listener) {
        mGetDataThread = new GetDataThread(width, height, inputSurface, listener);

        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        mFrameRate = 1000000 / frameRate;
    }

    public Surface getSurface() {
        if (mGetDataThread != null) {
            return mGetDataThread.getSurface();
        }
        return  null;
    }

    /**
     * Blocks the caller until run has created the handler, so the message-posting methods below
     * can be called right after.
     */
    public void startGetDataThread() {
        if (mGetDataThread != null) {
            mGetDataThread.setName("GR-GetDataThread");
            mGetDataThread.start();
            mGetDataThread.waitUntilReady();
        }
    }

    /**
     * Asynchronous: returns before setup finishes. The outcome arrives through the listener
     * callbacks and the mSyncLock notification.
     */
    public void createVirtualDisplay() {
        LogUtil.i(TAG, "createVirtualDisplay");

        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY));
    }

    public void release() {
        LogUtil.i(TAG, "release");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_RELEASE));
    }

    /**
     * Posts the quit message and joins, so the looper has exited when this returns. Messages run
     * in posting order, so a release posted earlier runs before the quit.
     */
    public void shutdown() {
        LogUtil.i(TAG, "shutdown");
        GetDataThread.GetDataHandler handler = mGetDataThread.getHandler();
        handler.sendMessage(handler.obtainMessage(GetDataThread.GetDataHandler.MSG_SHUTDOWN));
        try {
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG,  "Encoder thread join() was interrupted", ie);
        }
    }

}
