/*
 * Decodes drawing parameters from a little-endian byte buffer: 32-bit ints and floats, ARGB
 * colors, affine matrices, rectangles and points. It also has pairwise checks over the start of an
 * int array.
 */
package com.pelronix.embedded.SubView.Canvas;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

public class PxDrawUtil {
    /**
     * Scratch array reused by every SetMatrix call.
     */
    static float[] sMatrix = new float[9];

    /**
     * Compares every pair among the first iNums entries; 0 or 1 entries give false, and an iNums
     * above nums.length throws.
     */
    public static boolean HasSameElement(int[] nums, int iNums) {
        for(int i = 0; i < iNums; i++) {
            int nSameItem = nums[i];
            for(int j = i + 1; j < iNums; j++) {
                if (nSameItem == nums[j]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True as soon as any two of the first iNums entries differ.
     */
    public static boolean HasDiffElement(int[] nums, int iNums) {
        for(int i = 0; i < iNums; i++) {
            int nDiffItem = nums[i];
            for(int j = i + 1; j < iNums; j++) {
                if (nDiffItem != nums[j]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads four bytes, lowest first; e.g. 00 00 80 3F gives bits 0x3F800000, which is 1.0f.
     * Masking with 0xFF stops sign extension.
     */
    public static float GetFloat(byte[] buf, int offset) {
        float fRet = 0;
        int nT = buf[offset++] & 0XFF;
        nT |= ((buf[offset++] & 0XFF) << 8);
        nT |= ((buf[offset++] & 0XFF) << 16);
        nT |= ((buf[offset++] & 0XFF) << 24);

        fRet = Float.intBitsToFloat(nT);
        return fRet;
    }

    public static int GetInt(byte[] buf, int offset) {
        int nT = buf[offset++] & 0XFF;
        nT |= ((buf[offset++] & 0XFF) << 8);
        nT |= ((buf[offset++] & 0XFF) << 16);
        nT |= ((buf[offset++] & 0XFF) << 24);
        return nT;
    }

    public  static  int GetColor(byte cR, byte cG, byte cB, byte cA){
        // Packs as ARGB; e.g. R=0xFF, G=0, B=0, A=0x80 gives 0x80FF0000.
        int dwColor = (((cA & 0xFF) << 24) | ((cR & 0xFF) << 16) | ((cG & 0xFF) << 8) | (cB & 0xFF));
        return dwColor;
    }

    public static void SetMatrix(Matrix matrix, byte[] buf, int offset) {
        // The six buffer floats are placed column by column into Android's row-major 3x3 matrix as
        // scaleX, skewY, skewX, scaleY, transX, transY; the bottom row is fixed at 0, 0, 1.
        sMatrix[0] = GetFloat(buf, offset);
        sMatrix[3] = GetFloat(buf, offset + 4);
        sMatrix[1] = GetFloat(buf, offset + 8);
        sMatrix[4] = GetFloat(buf, offset + 12);
        sMatrix[2] = GetFloat(buf, offset + 16);
        sMatrix[5] = GetFloat(buf, offset + 20);
        sMatrix[6] = 0.0f;
        sMatrix[7] = 0.0f;
        sMatrix[8] = 1.0f;

        matrix.setValues(sMatrix);
    }

    public static void SetRect(Rect rect, byte[] buf, int offset) {
        int l = (int)GetFloat(buf, offset);
        int t = (int)GetFloat(buf, offset + 4);
        int r = (int)GetFloat(buf, offset + 8);
        int b = (int)GetFloat(buf, offset + 12);
        // The third and fourth floats are added to left and top, so they act as width and height;
        // e.g. 10, 20, 30, 40 gives a rect from (10,20) to (40,60). The casts truncate toward
        // zero.
        rect.set(l, t, l + r, t + b);
    }

    public static void SetPoint(Point point, byte[] buf, int offset) {
        int x = (int)GetFloat(buf, offset);
        int y = (int)GetFloat(buf, offset + 4);
        point.set(x, y);
    }

}
