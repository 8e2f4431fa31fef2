/*
 * Callers set scale, position and texture, then call draw. draw builds the model-view matrix,
 * multiplies the projection by it and passes the result to the program together with an identity
 * texture matrix. Both matrices are fields that are overwritten on every draw.
 */
package com.rallaria.pandora.srp.media.gles;

import android.opengl.Matrix;

/**
 * A textured rectangle placed by its centre and scaled to a size, in the projection's units.
 */
public class Sprite2d {
    private final Drawable2d mDrawable;
    private float mScaleX = 1f, mScaleY = 1f, mPosX, mPosY;
    private int mTextureId = -1;
    private final float[] mModelView = new float[16];
    private final float[] mScratch = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(mModelView, 0);
        Matrix.translateM(mModelView, 0, mPosX, mPosY, 0f);
        // Each vertex is scaled first and then moved. A unit square scaled to 100x50 and placed at
        // (200,300) spans x 150..250 and y 275..325.
        Matrix.scaleM(mModelView, 0, mScaleX, mScaleY, 1f);
        Matrix.multiplyMM(mScratch, 0, projectionMatrix, 0, mModelView, 0);
        program.draw(mScratch, GlUtil.IDENTITY_MATRIX, mDrawable, mTextureId);
    }
}
