/*
 * The constructor gets and initializes the default display. It then tries GL version 3 and then 2
 * when FLAG_TRY_GLES3 is set, or only version 2 otherwise. It keeps the first config and context
 * that are created without an EGL error, and throws if none is. The surface helpers all use this
 * display and config, so the window and pbuffer surfaces they make can be made current with the
 * context. release resets the fields, so a second call skips the EGL calls.
 */
package com.rallaria.pandora.srp.media.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and context, optionally sharing textures with another context. Flag 1 asks for a
 * config that can feed a video encoder; flag 2 tries OpenGL ES 3 first.
 */
public class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;
    public static final int FLAG_TRY_GLES3 = 0x02;
    /**
     * This attribute key is put into getConfig's list only when FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;

    public EglCore(EGLContext sharedContext, int flags) {
        // A null share context means no sharing, and EGL14 expects EGL_NO_CONTEXT in that case.
        if (sharedContext == null) sharedContext = EGL14.EGL_NO_CONTEXT;
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor version into
        // version[1].
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] versions = (flags & FLAG_TRY_GLES3) != 0 ? new int[]{3, 2} : new int[]{2};
        for (int glVersion : versions) {
            EGLConfig config = getConfig(flags, glVersion);
            if (config == null) continue;
            EGLContext context = EGL14.eglCreateContext(mEGLDisplay, config, sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
            // Both the handle and eglGetError are checked, so a context refused for one version
            // falls through to the next, for example ES 3 on a device that offers only ES 2.
            if (context != null && context != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                mEGLConfig = config;
                mEGLContext = context;
                return;
            }
        }
        throw new RuntimeException("unable to create EGL context");
    }

    private EGLConfig getConfig(int flags, int glVersion) {
        int renderable = glVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderable,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        // Only the first match in EGL's preference order is kept. If nothing matches,
        // numConfigs[0] is 0 and configs[0] stays null, so the constructor skips that version.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }

    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread first, so eglDestroyContext frees it at once
            // rather than when it stops being current.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    EGLSurface createWindowSurface(Object surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null) throw new RuntimeException("window surface was null");
        return eglSurface;
    }

    EGLSurface createOffscreenSurface(int width, int height) {
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig,
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        if (eglSurface == null) throw new RuntimeException("offscreen surface was null");
        return eglSurface;
    }

    void makeCurrent(EGLSurface eglSurface) {
        // The same surface is bound for both drawing and reading on the calling thread. A failure
        // throws instead of returning false.
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    /**
     * The time is in nanoseconds and stamps the frame of the next swap on this surface.
     */
    void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }
}
