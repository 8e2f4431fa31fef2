package com.rallaria.pandora.srp.media.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * A pbuffer surface, to make the context current before any window surface exists.
 */
public class OffscreenSurface {
    protected EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
