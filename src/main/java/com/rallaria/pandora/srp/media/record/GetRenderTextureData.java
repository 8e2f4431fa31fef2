/*
 * Copies a rendered texture into a video encoder's input Surface on one dedicated worker thread.
 * Callers put longs on a static blocking queue: either texture ids to draw or the negative
 * commands CREATE_BIT_WIN_SURFACE, RELEASE and SHUT_DOWN, which the thread handles strictly in
 * arrival order. The expected sequence is construct, startGetDataThread,
 * createEncoderBlitWinSurface, repeated onPostRender, then release and shutdown. On the OpenGL
 * path the thread owns an EGL context shared with the render context and blits the texture to the
 * encoder surface. On the Vulkan path it only drives VulkanRTSdk, which the constructor gave the
 * encoder surface and image.
 */
package com.rallaria.pandora.srp.media.record;

import android.opengl.EGLContext;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.EglCore;
import com.rallaria.pandora.srp.media.gles.FullFrameRect;
import com.rallaria.pandora.srp.media.gles.OffscreenSurface;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.media.gles.WindowSurface;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Both rendering back ends run on one worker thread fed by a blocking queue. Setting KEY_GAME_RENDER_API equal
 * to 11 (default 10) picks the Vulkan path; any other value picks OpenGL.
 */
public class GetRenderTextureData extends GetData {
    private static final String TAG = "PSR GetRenderTextureData";
    // Holds texture ids to draw, or one of the negative control commands below.
    private static final LinkedBlockingQueue<Long> mLBQ = new LinkedBlockingQueue<>();
    /**
     * The commands are negative, so they cannot collide with the positive ids that the OpenGL draw
     * path accepts. The queue is static, so all instances share it, and each constructor clears
     * it.
     */
    private static final long CREATE_BIT_WIN_SURFACE = -1;
    private static final long RELEASE = -2;
    private static final long SHUT_DOWN = -3;
    private GetDataThread mGetDataThread;
    private Surface mSurface;
    /**
     * Texture id queued by onPostRender; 0 means no id is known yet.
     */
    private long mTextureId = 0L;
    /**
     * Fixed at construction from KEY_GAME_RENDER_API, whereas pause and resume re-read the setting
     * on every call.
     */
    private boolean isVulkan = false;
    /**
     * Static and overwritten by each constructor, so the worker thread reports to the listener of
     * the most recently built instance.
     */
    private static MediaEncoder.MediaEncoderListener mListener;

    private static class GetDataThread extends Thread {
        private EglCore mEglCore;
        private OffscreenSurface mOffscreenSurface;
        private WindowSurface mEncoderBlitWinSurface;
        private FullFrameRect mFullFrameBlit;
        /**
         * Set to identity in the constructor and never changed, so OpenGL frames are drawn without
         * any transform.
         */
        private final float[] mTmpMatrix = new float[16];
        Surface mEncoderSurface;
        int mWidth;
        int mHeight;

        /**
         * Read from the same setting as the outer isVulkan; it picks which half of each
         * create/draw/release pair runs.
         */
        private boolean isVulkan;

        public GetDataThread(int width, int height, Surface surface) {
            mWidth = width;
            mHeight = height;
            mEncoderSurface = surface;
            Matrix.setIdentityM(mTmpMatrix, 0);
            isVulkan = UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, "GetRenderTextureDataThread start");
            try {
                // Blocks on take() between messages; every handler below runs on this thread, so
                // the EGL context made current here stays on one thread.
                while (true) {

                    long msg = mLBQ.take();
                    if (msg == CREATE_BIT_WIN_SURFACE) {
                        createEncoderBlitWinSurface();
                    } else if (msg == RELEASE) {
                        release();
                    } else if (msg == SHUT_DOWN) {
                        // Returns without releasing anything, so RELEASE must be queued before
                        // SHUT_DOWN to free EGL or Vulkan resources.
                        return;
                    } else {
                        drawFrameToEncoderSurface(msg);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the loop the way SHUT_DOWN does, also without
                // releasing.
                LogUtil.i(TAG, "Error:" + e.getMessage());
            }

        }

        public void release_Vulkan(){
            VulkanRTSdk.getInstance().CleanUp();
        }

        /**
         * Releases the two EGL surfaces and the GL program before the EglCore they were built on.
         * Each field is nulled, so a second RELEASE does nothing and a later CREATE builds
         * everything anew.
         */
        public void release_OpenGL() {
            if (mEncoderBlitWinSurface != null) {
                mEncoderBlitWinSurface.release();
                mEncoderBlitWinSurface = null;
            }

            if (mOffscreenSurface != null) {
                mOffscreenSurface.release();
                mOffscreenSurface = null;
            }

            if (mFullFrameBlit != null) {
                mFullFrameBlit.release(true);
                mFullFrameBlit = null;
            }

            if (mEglCore != null) {
                mEglCore.release();
                mEglCore = null;
            }
        }

        public void release() {
            if (isVulkan) {
                release_Vulkan();
            } else {
                release_OpenGL();
            }

        }

        public void createEncoderBlitWinSurface_Vulkan() {
            try{
                // A false result and a thrown exception report different listener failures;
                // onStartSuccess fires only when Init returns true.
                final boolean result = VulkanRTSdk.getInstance().Init();
                if(!result) {
                    mListener.onCreateVulkanDisplayFail();
                    return;
                }

            }catch (Exception e){
                mListener.onCreateWindowSurfaceFail();
                return;
            }

            mListener.onStartSuccess();
        }

        public void createEncoderBlitWinSurface_OpenGL() {
            // A repeated CREATE while resources exist does nothing and does not call
            // onStartSuccess again.
            if(mEglCore != null)
                return;

            try {
                // The context from setting KEY_SHARE_RENDER_CONTEXT is shared so the texture ids queued by
                // onPostRender can be sampled in this context.
                EGLContext sharedCtx = (EGLContext)UserSettings.getObject(UserSettings.KEY_SHARE_RENDER_CONTEXT);
                mEglCore = new EglCore(sharedCtx, 3);
                // The offscreen surface is only made current while the GL program is built; frames
                // are drawn to the window surface instead.
                mOffscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
            } catch (Exception e) {
                // The thread keeps running after this; later frames are skipped because no encoder
                // window surface exists.
                mListener.onOffScreenSurfaceFail();
                LogUtil.e(TAG, e.getMessage());
                return;
            }

            if (mOffscreenSurface != null) {
                try {
                    // A context must be current before createFullFrameBlit compiles its shader
                    // program.
                    mOffscreenSurface.makeCurrent();
                    mFullFrameBlit = createFullFrameBlit();
                    // Wraps the encoder's input Surface, so swapBuffers hands each drawn frame to
                    // the encoder.
                    mEncoderBlitWinSurface = new WindowSurface(mEglCore, mEncoderSurface, false);
                } catch (Exception e) {
                    mListener.onCreateWindowSurfaceFail();
                    return;
                }
            }

            mListener.onStartSuccess();
        }

        public FullFrameRect createFullFrameBlit() {
            // Returns the existing blit, so a repeated call does not compile a second program.
            if (mFullFrameBlit != null) {
                return mFullFrameBlit;
            }

            Texture2dProgram.ProgramType programType;
            // Three settings pick one of eight programs. Example: format 17, a colour space other
            // than ColorSpace_Gamma and the flip flag true give
            // TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP; the defaults (16, ColorSpace_Gamma, false)
            // give TEXTURE_2D.
            int encoderColorSpace = UserSettings.getInt(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Gamma);
            boolean UVFlag = UserSettings.getBoolean(UserSettings.KEY_CAPTURE_TEXTURE_FLIP_Y, false);
            int mDataFormat = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT, 16);
            // Only 17 selects the BGRA programs; 16 and every other value fall to the plain ones.
            if (mDataFormat == 17) {
                if (encoderColorSpace == RecorderTypeMgr.ColorSpace_Gamma) {
                    if (UVFlag) {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_YFLIP;
                    } else {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_BGRA;
                    }
                } else {
                    if (UVFlag) {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP;
                    } else {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION;
                    }
                }
            } else {
                if (encoderColorSpace == RecorderTypeMgr.ColorSpace_Gamma) {
                    if (UVFlag) {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_YFLIP;
                    } else {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D;
                    }
                } else {
                    if (UVFlag) {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION_YFLIP;
                    } else {
                        programType = Texture2dProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION;
                    }

                }
            }

            FullFrameRect ffrBlit = new FullFrameRect(
                    new Texture2dProgram(programType));
            return ffrBlit;
        }

        public void createEncoderBlitWinSurface() {
            if (isVulkan) {
                createEncoderBlitWinSurface_Vulkan();
            } else {
                createEncoderBlitWinSurface_OpenGL();
            }
        }

        public void drawFrameToEncoderSurface_Vulkan(long itemId) {
            // Render takes no id, so the queued value only sets how often it is called.
            VulkanRTSdk.getInstance().Render();
        }

        public void drawFrameToEncoderSurface_OpenGL(long itemId) {
            // Skips 0 and the negative command values, so only real texture ids are drawn.
            if(itemId <= 0)
                return;

            try {
                // Null until CREATE succeeds, so frames queued before that, or after a failed
                // CREATE, are dropped.
                if (mEncoderBlitWinSurface != null) {
                    mEncoderBlitWinSurface.makeCurrent();
                    // The viewport is reset on every frame to the encoder size given to the
                    // constructor.
                    GLES20.glViewport(0, 0, mWidth, mHeight);

                    // Narrowing cast: GL texture names are ints, carried as long only to share the
                    // queue with the commands.
                    mFullFrameBlit.drawFrame((int) itemId, mTmpMatrix);

                    // The frame is stamped with System.nanoTime at draw time, not with the time it
                    // was rendered.
                    mEncoderBlitWinSurface.setPresentationTime(System.nanoTime());
                    mEncoderBlitWinSurface.swapBuffers();
                }
            }catch (Exception ex){
                // Exceptions are logged, and the loop continues with the next message.
                LogUtil.e(TAG, ex.getMessage());
            }
        }

        public void drawFrameToEncoderSurface(long itemId){
            if (isVulkan) {
                drawFrameToEncoderSurface_Vulkan(itemId);
            } else {
                drawFrameToEncoderSurface_OpenGL(itemId);
            }
        }
    }

    public void startGetDataThread() {
        try {
            if (mGetDataThread != null) {
                // Calling start() on an already started thread throws IllegalThreadStateException,
                // which is caught and logged below.
                mGetDataThread.setName("GR-" + GetDataThread.class.getSimpleName());
                mGetDataThread.start();
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.getMessage());
        }
    }

    /**
     * Clears the shared queue, so nothing from an earlier instance reaches the new thread. In
     * Vulkan mode it also gives VulkanRTSdk the encoder surface. It passes the render image only
     * when id, width and height are all non-zero; otherwise it just logs the three values.
     */
    public GetRenderTextureData(int width, int height, Surface surface, MediaEncoder.MediaEncoderListener listener) {
        mListener = listener;
        mGetDataThread = new GetDataThread(width, height, surface);
        mTextureId = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0L);
        mSurface = surface;
        LogUtil.i(TAG, "===========mTextureId:" + mTextureId);
        mLBQ.clear();

        if (UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan) {
            isVulkan = true;
            VulkanRTSdk.getInstance().SetCodecSurface(surface);
            int renderWidth = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_WIDTH, 0);
            int renderHeight = UserSettings.getInt(UserSettings.KEY_CAPTURE_TEXTURE_HEIGHT, 0);

            if (mTextureId != 0 && renderWidth != 0 && renderHeight != 0) {
                VulkanRTSdk.getInstance().SetRTVkImage(mTextureId, renderWidth, renderHeight);
            } else {
                LogUtil.i(TAG, "TextureId:" + mTextureId + " texWidth:" + renderWidth + " texHeight:" + renderHeight);
            }
        }
    }

    public void pause(){
        // Reads the render API setting on each call, independent of isVulkan; in OpenGL mode
        // nothing is paused.
        if (UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan) {
            LogUtil.e(TAG, "RenderPause");
            VulkanRTSdk.getInstance().Pause();
        }
    }

    public void resume(){
        if (UserSettings.getInt(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL) == RecorderTypeMgr.ENV_Vulkan) {
            VulkanRTSdk.getInstance().Resume();
        }
    }

    public void release(){
        // Clearing first drops queued frames and any pending CREATE, so RELEASE is the next
        // message handled.
        mLBQ.clear();
        mLBQ.offer(RELEASE);
    }

    public void shutdown(){
        // Queued behind existing messages, so pending frames and a RELEASE are handled before the
        // thread exits.
        mLBQ.offer(SHUT_DOWN);
    }

    public void createEncoderBlitWinSurface() {
        // Only enqueues the command; success or failure arrives later through the listener, called
        // on the worker thread.
        mLBQ.offer(CREATE_BIT_WIN_SURFACE);
    }

    public void onPostRender() {
        if (isVulkan) {
            // Queued even when the id is 0, since the Vulkan draw ignores the value.
            mLBQ.offer(mTextureId);
        } else {
            // Setting KEY_CAPTURE_TEXTURE_ID is read again until it yields a non-zero id.
            if(mTextureId == 0)
                mTextureId = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0L);

            // While no id is known, no frame is queued for this render.
            if(mTextureId != 0)
                mLBQ.offer(mTextureId);

        }
    }

    public void clearAllOnPostRender() {
        // Also drops queued commands, not only frames.
        mLBQ.clear();
    }

    public void setCaptureTexture(long textureId, int width, int height){
        // Only a changed id clears the queue, which drops frames still queued with the old id.
        if(mTextureId != textureId){
            mTextureId = textureId;
            LogUtil.v(TAG, "changeCaptureTexture: mTextureId:" + mTextureId);
            mLBQ.clear();
        }
    }
}
