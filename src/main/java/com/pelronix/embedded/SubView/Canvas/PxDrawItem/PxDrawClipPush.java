/*
 * Reads a matrix and a clip rectangle from the byte buffer and applies them inside a canvas save,
 * which a later PxDrawClipPop restores.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.pelronix.embedded.PxLog;

public class PxDrawClipPush extends PxDrawBase implements PxDrawItemBase {

    private Matrix mMatrix = new Matrix();
    private Rect mClipRect = new Rect();

    //// Defined PxDrawItemBase

    @Override
    public int Type() {
        return 2;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            // The save stays open after this method, so every item drawn until the matching pop is
            // clipped and transformed.
            canvas.save();
            canvas.setMatrix(mMatrix);
            canvas.clipRect(mClipRect);
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPush err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] ibs, int index) {
        Reset(index);
        ParseMatrix(mMatrix, ibs);
        ParseRect(mClipRect, ibs);
        // Returns 40: 24 matrix bytes plus 16 rect bytes.
        return GetOffsetLength();
    }
}
