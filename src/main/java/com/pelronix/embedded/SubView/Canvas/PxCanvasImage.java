/*
 * Holds one image, identified by an integer id, as an Android Bitmap built from packed RGBA bytes.
 * UpdateImage checks the buffer size, converts the bytes into an int color buffer, recycles any
 * earlier bitmap through Clear and builds a new one. The size getters report the bitmap's
 * dimensions, or 10 when there is no bitmap.
 */
package com.pelronix.embedded.SubView.Canvas;

import android.graphics.Bitmap;

import com.pelronix.embedded.SubView.EPxPixelFormat;

public class PxCanvasImage {
    public PxCanvasImage(int nId, String strUrl) {
        mImageId = nId;
    }

    private Bitmap mBitmap = null;
    private int mImageId = 0;

    public String ImageUrl() {
        return "";
    }

    public int GetId() {
        return mImageId;
    }

    public int GetImageWidth() {
        // Reports 10 by 10 until UpdateImage succeeds, and again after Clear.
        return mBitmap != null ? mBitmap.getWidth() : 10;
    }

    public int GetImageHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 10;
    }

    public Bitmap GetBitmap() {
        return mBitmap;
    }

    private int mWidth;
    private int mHeight;
    private int[] mColorBuffer;

    public boolean UpdateImage(int nWidth, int nHeight, int nFlags, EPxPixelFormat pixelFormat, byte[] pData) {
        if (pData == null || nWidth <= 0 || nHeight <= 0) {
            return false;
        }
        // The sizes are multiplied as longs so this check cannot overflow; a 2x1 image needs at
        // least 8 bytes, and any extra bytes are ignored.
        long nPixelCount = (long) nWidth * (long) nHeight;
        if (nPixelCount * 4L > pData.length) {
            return false;
        }
        mWidth = nWidth;
        mHeight = nHeight;
        mColorBuffer = new int[nWidth * nHeight];

        // The old bitmap is recycled before it is replaced, so its pixel memory is released at
        // once.
        Clear();
        mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        mBitmap.setHasAlpha(true);

        // Source data is packed RGBA, 4 bytes per pixel.
        int nLen = mWidth * mHeight * 4;
        // Each 4-byte group starting at i becomes pixel i/4; for a 2x1 image, bytes 4 to 7 form
        // pixel 1. GetColor packs the four bytes into the int that setPixels writes row by row
        // with stride mWidth.
        for (int i = 0; i < nLen; i += 4) {
            byte r = pData[i];
            byte g = pData[i + 1];
            byte b = pData[i + 2];
            byte a = pData[i + 3];

            int cc = PxDrawUtil.GetColor(r, g, b, a);
            this.mColorBuffer[i / 4] = cc;
        }
        mBitmap.setPixels(mColorBuffer, 0, mWidth, 0, 0, mWidth, mHeight);
        return mBitmap != null;
    }

    public Boolean IsImageExternal() {
        return false;
    }

    /**
     * After recycling, GetBitmap returns null and the size getters fall back to 10.
     */
    public void Clear() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
