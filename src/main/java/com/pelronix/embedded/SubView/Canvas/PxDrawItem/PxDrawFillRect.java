/*
 * Reads a matrix, rectangle, color and radii from the byte buffer, then fills the rectangle under
 * that matrix, with rounded corners when radii are present. The canvas state is saved and restored
 * around the draw, so the matrix does not carry over to later items.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.pelronix.embedded.PxLog;

public class PxDrawFillRect extends PxDrawBase implements PxDrawItemBase {

    private Matrix mMatrix = new Matrix();
    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();
    private float []mRadius = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
    private int mColor = 0;

    //// Private

    private boolean HasRadius() {
        // Only the first x and y radii are checked, and only those two are passed to
        // drawRoundRect.
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    private boolean SupportRadius() {
        // The drawRoundRect overload that takes float edges needs API 21, so older devices get a
        // plain rectangle.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    //// Defined PxDrawItemBase

    @Override
    public int Type() {
        return 7;
    }

    private void DrawRect(Canvas canvas) {
        if (false == HasRadius() || false == SupportRadius()) {
            canvas.drawRect(mRect, mPaint);
        } else {
            mPaint.setAntiAlias(true);

            canvas.drawRoundRect(
                    mRect.left,
                    mRect.top,
                    mRect.right,
                    mRect.bottom,
                    mRadius[0],
                    mRadius[1],
                    mPaint);
        }
    }

    @Override
    public int OnDraw(Canvas canvas) {
        // An empty rectangle draws nothing and skips the save and restore.
        if (mRect.width() == 0 || mRect.height() == 0) {
            return 0;
        }

        try {
            canvas.save();

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColor);
            canvas.setMatrix(mMatrix);
            DrawRect(canvas);

            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("FillRect err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] ibs, int index) {
        Reset(index);
        ParseMatrix(mMatrix, ibs);
        ParseRect(mRect, ibs);
        mColor = ParseColor(ibs);
        ParseRadius(mRadius, ibs);
        // Returns 76: 24 matrix, 16 rect, 4 color and 32 radius bytes.
        return GetOffsetLength();
    }
}
