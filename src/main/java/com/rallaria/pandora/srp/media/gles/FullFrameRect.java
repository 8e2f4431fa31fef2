package com.rallaria.pandora.srp.media.gles;

/**
 * Draws a texture over the whole current surface.
 */
public class FullFrameRect {
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.FULL_RECTANGLE_COORDS);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    /** Frees the program too when doEglCleanup (needs the context current). */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) mProgram.release();
            mProgram = null;
        }
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(GlUtil.IDENTITY_MATRIX, texMatrix, mRectDrawable, textureId);
    }
}
