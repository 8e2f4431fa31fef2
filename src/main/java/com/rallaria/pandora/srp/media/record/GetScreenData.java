/*
 * Captures frames from a SurfaceTexture and re-encodes them, with a watermark, onto a video
 * encoder's input Surface, all on a dedicated Looper thread. startGetDataThread starts the thread
 * and blocks until its Handler exists; createVirtualDisplay, release and shutdown then post
 * messages that run on that thread in order. Creation builds an EGL context, an external texture
 * with its SurfaceTexture, the Surface returned by getSurface, and the encoder window surface.
 * Each frame written to that Surface is throttled to the configured rate and then blitted. The
 * static mSurface, mSyncLock, dropFrame and mFrameRate are shared by all instances.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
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

public class GetScreenData {
    private static final String TAG = "PSR GetScreenData";
    private static final boolean DEBUG = false;
    private GetDataThread mGetDataThread;
    /**
     * Notified once creation on the data thread finishes, whether it succeeded or not, so a thread
     * waiting on it can then read getSurface.
     */
    public static final Object mSyncLock = new Object();
    /**
     * While true, arriving frames are latched but not encoded; release resets it to false.
     */
    public static boolean dropFrame = false;
    // Minimum interval between encoded frames, in microseconds.
    private static int mFrameRate = 30;
    /**
     * Static and set on the data thread during creation; getSurface returns null before that and
     * after release.
     */
    private static Surface mSurface = null;

    private static class GetDataThread extends Thread {
        private static final long TIME_RANGE = 20000;
        private final Object mLock = new Object();
        /**
         * Guarded by mLock: set once the Handler exists and cleared when the looper quits.
         */
        private volatile boolean mReady = false;


        MediaProjection mMediaProjection;
        int mWidth;
        int mHeight;
        int mDensity;
        Surface mInputSurface;

        protected final MediaEncoder.MediaEncoderListener mListener;


        private EglCore mEglCore;
        private WindowSurface mEncoderSurface;
        private VirtualDisplay mDisplay;
        private SurfaceTexture mSurfaceTexture;
        private FullFrameRect mFullFrameBlit;
        private OffscreenSurface mOffscreenSurface;
        private WaterMarkTexture mWaterMarkTexture;
        private final float[] mTmpMatrix = new float[16];
        /**
         * GL name of the external texture the SurfaceTexture writes into; it is -1 after release.
         */
        private int mTextureId;
        /**
         * Time of the last encoded frame in microseconds; 0 means there has been none, so the
         * first frame is always kept.
         */
        private long mLastFrameTime = 0;
        private boolean hasDropFirst = true;


        private GetDataHandler mHandler;
        public GetDataThread(MediaProjection mediaProjection, int width, int height, int density, Surface inputSurface, MediaEncoder.MediaEncoderListener listener) {
            mListener = listener;
            mMediaProjection = mediaProjection;
            mWidth = width;
            mHeight = height;
            mDensity = density;
            mInputSurface = inputSurface;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, "GetScreenDataThread start");

            // The Looper must exist before the Handler, which binds to this thread's Looper.
            Looper.prepare();

            mHandler = new GetDataHandler(this);

            LogUtil.i(TAG, "thread ready");

            synchronized (mLock) {
                mReady = true;
                mLock.notify();
            }
            // Blocks here dispatching messages until shutdown quits the loop.
            Looper.loop();

            // Cleared so that getHandler throws once the thread has stopped.
            synchronized (mLock) {
                mReady = false;
                mHandler = null;
            }
            LogUtil.i(TAG, "looper quit");
        }

        /**
         * Waits until the data thread is ready to receive messages.
         * <p>
         * Call from another thread.
         */
        public void waitUntilReady() {
            synchronized (mLock) {
                while (!mReady) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }

        /**
         * Returns the Handler used to send messages to the data thread.
         */
        public GetDataHandler getHandler() {
            synchronized (mLock) {
                if (mReady == false) {
                    throw new RuntimeException("not ready");
                }
            }
            return mHandler;
        }

        /**
         * Quits the looper.
         * <p>
         * Call from the data thread.
         */
        void shutdown() {
            LogUtil.i(TAG, "shutdown");
            // Runs from the MSG_SHUTDOWN handler, so myLooper is the data thread's Looper; quit
            // discards any messages still queued behind it.
            Looper.myLooper().quit();
        }

        public void frameAvailableSoon() {
            // Guards against frames that arrive after release nulled the SurfaceTexture.
            if (mSurfaceTexture == null) {
                LogUtil.w(TAG, "frameAvailableSoon, released already.");
                return;
            }

            boolean bDropFrame = false;

            long curTime = System.nanoTime() / 1000;
            if (mLastFrameTime == 0) {
                mLastFrameTime = curTime;
            } else {
                // Throttle example at 30 fps (interval 33333 µs): a frame at 0 is kept. One at
                // 20000 is dropped and the reference time is unchanged. One at 40000 is kept and
                // becomes the new reference.
                long diff = curTime - mLastFrameTime;
                if (diff < mFrameRate) {
                    bDropFrame = true;
                } else {
                    mLastFrameTime = curTime;
                }
            }

            // Latched even for dropped frames, so the producer's buffer is consumed and the
            // texture holds the newest image.
            mSurfaceTexture.updateTexImage();

            if (bDropFrame || dropFrame) {
                return;
            }

            try {
                // The SurfaceTexture's transform is applied when the external texture is sampled.
                mSurfaceTexture.getTransformMatrix(mTmpMatrix);
                // The encoder surface shares mEglCore's context, so after this switch the context
                // is still current for later updateTexImage calls.
                mEncoderSurface.makeCurrent();

                GLES20.glViewport(0, 0, mWidth, mHeight);
                mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
                // The watermark is drawn after the frame, so it lies on top.
                mWaterMarkTexture.draw();

                // Stamped with the SurfaceTexture's own frame timestamp, in nanoseconds.
                mEncoderSurface.setPresentationTime(mSurfaceTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
            } catch (Exception ex) {
                LogUtil.e(TAG, "frameAvailableSoon exception");
            }
        }

        public void createVirtualDisplay() {
            int width = mWidth;
            int height = mHeight;
            try{
                try {
                    mEglCore = new EglCore(null, 1);
                    mOffscreenSurface = new OffscreenSurface(mEglCore, width, height);
                } catch (Exception ex) {
                    mListener.onOffScreenSurfaceFail();
                    LogUtil.e(TAG, "new OffscreenSurface Exception" + ex.getMessage());
                    return;
                }

                // A current context is needed to compile the program and create the texture below.
                mOffscreenSurface.makeCurrent();

                // TEXTURE_EXT samples the external texture that a SurfaceTexture fills.
                mFullFrameBlit = new FullFrameRect(
                        new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

                mTextureId = mFullFrameBlit.createTextureObject();
                mSurfaceTexture = new SurfaceTexture(mTextureId);
                // Producer buffers default to the encoder width and height.
                mSurfaceTexture.setDefaultBufferSize(width,height);
                mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameAvailableSoon();
                    }
                });

                // Published through the static field for getSurface; frames written to it trigger
                // frameAvailableSoon.
                mSurface = new Surface(mSurfaceTexture);

                try {
                    mEncoderSurface = new WindowSurface(mEglCore, mInputSurface, false);
                    mWaterMarkTexture = new WaterMarkTexture(width, height);
                } catch (Exception ex) {
                    mListener.onCreateWindowSurfaceFail();
                    LogUtil.e(TAG, "new WindowSurface Exception" + ex.getMessage());
                    return;
                }

                mListener.onStartSuccess();
            } finally {
                // Runs on every exit path, including the early failure returns, so a waiter on
                // mSyncLock is woken after a failed creation too.
                synchronized (mSyncLock) {
                    try {
                        mSyncLock.notify();
                    }catch (Exception ex){
                        LogUtil.e(TAG, "syncLock error" + ex.getMessage());
                    }
                }
            }
        }

        /**
         * Releases dependents before what they depend on: first the watermark, display and
         * surfaces, then the texture and program, and the EglCore last. Fields are nulled, so a
         * repeated release is harmless.
         */
        public void release() {
            LogUtil.i(TAG, "release");
            if (mWaterMarkTexture != null) {
                mWaterMarkTexture.release();
                mWaterMarkTexture = null;
            }

            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }

            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            // mSurface is static, so this also clears what getSurface returns for every instance.
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (mSurfaceTexture != null) {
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

        private static class GetDataHandler extends Handler {
            public static final int MSG_CREATE_VIRTUAL_DISPLAY = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;

            /**
             * Weak, so pending messages do not keep a finished thread reachable; if the thread has
             * been collected, messages do nothing.
             */
            private WeakReference<GetDataThread> mWeakThread;

            /**
             * Constructor.  Instantiate object in thread.
             */
            public GetDataHandler(GetDataThread et) {
                mWeakThread = new WeakReference<GetDataThread>(et);
            }

            @Override  // runs on the data thread
            public void handleMessage(Message msg) {
                int what = msg.what;

                GetDataThread getDataThread = mWeakThread.get();
                if (getDataThread == null) {
                    LogUtil.w(TAG, "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_CREATE_VIRTUAL_DISPLAY:
                        getDataThread.createVirtualDisplay();
                        break;
                    case MSG_RELEASE:
                        getDataThread.release();
                        break;
                    case MSG_SHUTDOWN:
                        getDataThread.shutdown();
                        break;
                    default:
                        // Only the three message codes above are accepted.
                        throw new RuntimeException("unknown message " + what);
                }
            }

        }
    }

    public GetScreenData(MediaProjection mediaProjection, int width, int height, int density,
                         Surface inputSurface, MediaEncoder.MediaEncoderListener listener) {
        mGetDataThread = new GetDataThread(mediaProjection, width, height, density, inputSurface, listener);
        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        // Converts frames per second into the minimum interval in microseconds: 30 gives 1000000 /
        // 30 = 33333. A setting of 0 throws ArithmeticException. The result is static, so the
        // latest instance sets it for all.
        mFrameRate = 1000000/frameRate;
    }

    public Surface getSurface(){
        // Null until MSG_CREATE_VIRTUAL_DISPLAY has run on the data thread.
        return mSurface;
    }

    public void startGetDataThread() {
        if (mGetDataThread != null) {
            mGetDataThread.setName("GR-" + GetDataThread.class.getSimpleName());
            mGetDataThread.start();
            // Blocks, so getHandler can be called as soon as this returns.
            mGetDataThread.waitUntilReady();
        }

    }

    public void createVirtualDisplay(){
        LogUtil.i(TAG, "createVirtualDisplay");
        // Throws RuntimeException if startGetDataThread has not run or the thread has already
        // stopped.
        GetDataThread.GetDataHandler getDataThread = mGetDataThread.getHandler();
        getDataThread.sendMessage(getDataThread.obtainMessage((GetDataThread.GetDataHandler.MSG_CREATE_VIRTUAL_DISPLAY)));
    }

    public void release() {
        LogUtil.i(TAG, "release");
        // Reset on the caller's thread, before the release message is handled.
        dropFrame = false;
        GetDataThread.GetDataHandler getDataThread = mGetDataThread.getHandler();
        getDataThread.sendMessage(getDataThread.obtainMessage((GetDataThread.GetDataHandler.MSG_RELEASE)));
    }

    public void shutdown(){
        LogUtil.i(TAG, "shutdown");
        GetDataThread.GetDataHandler getDataThread = mGetDataThread.getHandler();
        // Handled after any earlier messages, so a preceding release completes before the Looper
        // quits.
        getDataThread.sendMessage(getDataThread.obtainMessage((GetDataThread.GetDataHandler.MSG_SHUTDOWN)));

        try {
            // Waits for run to return once the Looper has quit.
            mGetDataThread.join();
        } catch (InterruptedException ie) {
            LogUtil.w(TAG, "Encoder thread join() was interrupted", ie);
        }
    }
}
