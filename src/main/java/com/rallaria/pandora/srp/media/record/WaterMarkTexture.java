/*
 * Loads a watermark image named in user settings, from external storage first and then assets, and
 * uploads it as a GL texture. It is drawn as a rectangle sprite scaled to the recording width and
 * placed at a user-chosen fraction of the frame. If no image loads, the constructor returns early
 * and draw does nothing. The constructor, draw and release make GL calls, so they need a current
 * GL context.
 */
package com.rallaria.pandora.srp.media.record;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.gles.Drawable2d;
import com.rallaria.pandora.srp.media.gles.GlUtil;
import com.rallaria.pandora.srp.media.gles.Sprite2d;
import com.rallaria.pandora.srp.media.gles.Texture2dProgram;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class WaterMarkTexture {
    private static final String TAG = "PSR WaterMarkTexture";
    private static final boolean DEBUG = false;

    private float[] mDisplayProjectionMatrix =
            new float[16];
    private Texture2dProgram mTexture2dProgram;
    private int mTextureHandle;
    private Sprite2d mSprite2d;

    public WaterMarkTexture(int recWidth, int recHeight) {
        Bitmap bitmap = null;
        String path = UserSettings.getString(UserSettings.KEY_WATER_MARK_SRC);
        float customX = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_X, 1.0f);
        float customY = UserSettings.getFloat(UserSettings.KEY_WATER_MARK_Y, 1.0f);
        // Fractions outside 0..1 fall back to 1.0. In the ortho projection below, y grows upward,
        // so 1,1 is the top-right corner.
        if (customX < 0 || customX > 1.0f) {
            customX = 1.0f;
        }
        if (customY < 0 || customY > 1.0f) {
            customY = 1.0f;
        }

        if (null != path && (!path.isEmpty())) {
            bitmap = PathUtil.getImageFromExtStorage(SRCommon.getContext(), path);
            if (bitmap == null) bitmap = PathUtil.getImageFromAsset(SRCommon.getContext(), path);
        }

        if (bitmap == null) {
            LogUtil.e(TAG, "getBitmapFromAsset failed.");
            return;
        }
        mTextureHandle = GlUtil.createImageTexture(bitmap);
        mTexture2dProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
        Drawable2d d2d = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
        mSprite2d = new Sprite2d(d2d);

        LogUtil.i(TAG, "width:" + recWidth + ", height:" + recHeight);
        LogUtil.i(TAG, "Bitmap Size:" + bitmap.getWidth() + ", " + bitmap.getHeight());

        // The image is sized relative to a 960-pixel-wide frame. At a 1920 width, scale is 2 and a
        // 100x50 bitmap becomes 200x100.
        float scale = recWidth / 960.0f;
        float scaleWidth = bitmap.getWidth() * scale;
        float scaleHeight = bitmap.getHeight() * scale;
        mSprite2d.setScale(scaleWidth, scaleHeight);
        float offx = scaleWidth / 2;
        float offy = scaleHeight / 2;

        float cx = recWidth * customX;
        float cy = recHeight * customY;
        // Each coordinate is moved half the scaled size inward so the image stays inside the
        // frame. With cx = 1920 and offx = 100 the x is 1820; with cx = 0 it is 100.
        mSprite2d.setPosition(cx > offx ? (cx - offx) : (cx + offx), cy > offy ? (cy - offy) : (cy + offy));
        mSprite2d.setTexture(mTextureHandle);
        Matrix.orthoM(mDisplayProjectionMatrix, 0, 0, recWidth, 0,
                recHeight, -1, 1);
        // The bitmap is not used again once its pixels have been passed to createImageTexture.
        bitmap.recycle();
    }

    public void draw() {
        if (null == mSprite2d) {
            return;
        }
        // GL_ONE as the source factor suits premultiplied-alpha images. Blending is switched off
        // after the draw so later draws are unaffected.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glEnable(GLES20.GL_BLEND);
        mSprite2d.draw(mTexture2dProgram, mDisplayProjectionMatrix);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        LogUtil.i(TAG, "release");
        if (null != mTexture2dProgram) {
            mTexture2dProgram.release();
        }
        mTexture2dProgram = null;
        if (mTextureHandle > 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureHandle}, 0);
        }
        // Resetting to -1 keeps a second release from deleting the texture again.
        mTextureHandle = -1;
    }
}
