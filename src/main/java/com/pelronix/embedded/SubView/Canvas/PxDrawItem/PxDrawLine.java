/*
 * Draws one straight line item. UpdateData reads the matrix, stroke width, a type value, color and
 * both end points in that order, and OnDraw strokes the line under that matrix.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.pelronix.embedded.PxLog;

/**
 * draw line elements in canvas
 */
public class PxDrawLine extends PxDrawBase implements PxDrawItemBase {

    private Matrix mMatrix = new Matrix();
    private Paint mPaint = new Paint();

    private float[] mPointStart = {0,0};
    private float[] mPointEnd = {0,0};

    private int mColor = 0;
    private int mWidth = 0;
    private int mType = 0;

    @Override
    public int Type() {
        return 8;
    }

    /**
     * Strokes with the shared paint at the parsed width and color. The matrix replaces the canvas
     * matrix only between save and restore, so later items see the prior state.
     */
    @Override
    public int OnDraw(Canvas canvas){
        //如果宽度为0，线条不绘制
        if (mWidth == 0)
            return 0;

        try{
            canvas.save();
            canvas.setMatrix(mMatrix);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mWidth);
            mPaint.setColor(mColor);
            canvas.drawLine(mPointStart[0],mPointStart[1],mPointEnd[0],mPointEnd[1],mPaint);

            canvas.restore();
        }catch (Exception e){
            PxLog.Error(String.format("DrawLine err: %s",e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] buf, int offset){
        Reset(offset);
        ParseMatrix(mMatrix,buf);
        mWidth = ParseInt(buf);
        mType = ParseInt(buf);
        mColor = ParseColor(buf);
        ParsePoint(mPointStart,buf);
        ParsePoint(mPointEnd,buf);
        return GetOffsetLength();
    }
}
