/*
 * Draws the border of a rectangle item. UpdateData reads the matrix, rect, four side widths, a
 * line type, four side colors and radii. SelectBorderType then picks the style OnDraw follows: one
 * rounded rect, one plain rect, or four separately colored side lines.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxDrawUtil;

/**
 * draw Rect elements in canvas
 */
public class PxDrawRect extends PxDrawBase implements PxDrawItemBase {

    private Matrix mMatrix = new Matrix();
    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();

    /**
     * Indexed left, top, right, bottom, as the Colorful branch draws them; Round and Simple use
     * only index 0.
     */
    private int[] mWidths = {
            0, 0, 0, 0
    };

    private int[] mColors = {
            0, 0, 0, 0
    };

    /**
     * Only the first pair is read, as the x and y corner radius.
     */
    private float[] mRadius = {
            0, 0,
            0, 0,
            0, 0,
            0, 0
    };

    private BorderType mBorderType = BorderType.Simple;

    @Override
    public int Type() {
        return 5;
    }

    private boolean HasRadius(){
        return mRadius[0] > 0 || mRadius[1] > 0;
    }

    /**
     * Canvas.drawRoundRect with float edges needs API 21.
     */
    private boolean SupportRoundBorder(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Each stroke is inset by half its width because a stroke is centered on its path. Width 4 on
     * a rect from 0 to 100 puts the path at 2 and 98, so the ink covers exactly 0 to 100. A Round
     * or Simple border whose index 0 width is 0 draws nothing.
     */
    @Override
    public int OnDraw(Canvas canvas){
        //如果宽度为0，边框不绘制
        if (mRect.width() == 0 || mRect.height() == 0)
            return 0;

        try{
            canvas.save();
            canvas.setMatrix(mMatrix);

            mPaint.setStyle(Paint.Style.STROKE);

            if(mBorderType==BorderType.Round && SupportRoundBorder() && mWidths[0]>0){
                float fHalfStep = mWidths[0] / 2f;
                mPaint.setStrokeWidth(mWidths[0]);
                mPaint.setColor(mColors[0]);
                mPaint.setAntiAlias(true);
                canvas.drawRoundRect(mRect.left+fHalfStep,mRect.top+fHalfStep,mRect.right-fHalfStep,mRect.bottom-fHalfStep,mRadius[0],mRadius[1],mPaint);
            }
            else if (mBorderType == BorderType.Simple && mWidths[0]>0){
                float fHalfStep = mWidths[0] / 2f;
                mPaint.setStrokeWidth(mWidths[0]);
                mPaint.setColor(mColors[0]);
                canvas.drawRect(mRect.left+fHalfStep,mRect.top+fHalfStep,mRect.right-fHalfStep,mRect.bottom-fHalfStep,mPaint);
            }
            else if (mBorderType == BorderType.Colorful){
                //left
                if (mWidths[0] > 0){
                    float fHalfStep = mWidths[0] / 2f;
                    mPaint.setStrokeWidth(mWidths[0]);
                    mPaint.setColor(mColors[0]);
                    canvas.drawLine(mRect.left+fHalfStep,mRect.top,mRect.left+fHalfStep,mRect.top+mRect.height(),mPaint);
                }
                //top
                if (mWidths[1] > 0){
                    float fHalfStep = mWidths[1] / 2f;
                    mPaint.setStrokeWidth(mWidths[1]);
                    mPaint.setColor(mColors[1]);
                    canvas.drawLine(mRect.left,mRect.top+fHalfStep,mRect.left+mRect.width(),mRect.top+fHalfStep,mPaint);
                }
                //right
                if (mWidths[2] > 0){
                    float fHalfStep = mWidths[2] / 2f;
                    mPaint.setStrokeWidth(mWidths[2]);
                    mPaint.setColor(mColors[2]);
                    canvas.drawLine(mRect.left+mRect.width()-fHalfStep,mRect.top,mRect.left+mRect.width()-fHalfStep,mRect.top+mRect.height(),mPaint);
                }
                //bottom
                if (mWidths[3] > 0){
                    float fHalfStep = mWidths[3] / 2f;
                    mPaint.setStrokeWidth(mWidths[3]);
                    mPaint.setColor(mColors[3]);
                    canvas.drawLine(mRect.left,mRect.top+mRect.height()-fHalfStep,mRect.left+mRect.width(),mRect.top+mRect.height()-fHalfStep,mPaint);
                }
            }
            canvas.restore();
        }
        catch (Exception e){
            PxLog.Error(String.format("Draw Border err: %s",e.getMessage()));
        }
        return 0;
    }

    /**
     * Round applies whenever a radius is set on API 21 or later, even if the sides differ.
     * Otherwise Simple needs HasDiffElement to report no difference among the four widths and
     * among the four colors; anything else is Colorful.
     */
    private void SelectBorderType(){
        if (HasRadius() && SupportRoundBorder()){
            mBorderType = BorderType.Round;
        }else if(!PxDrawUtil.HasDiffElement(mWidths,4) && !PxDrawUtil.HasDiffElement(mColors,4)){
            mBorderType = BorderType.Simple;
        }else{
            mBorderType = BorderType.Colorful;
        }
    }

    /**
     * Fields are read in sequence from the position set by Reset, in the record's order, and the
     * border style is chosen only after every field is parsed.
     */
    @Override
    public int UpdateData(byte[] buf, int offset){
        Reset(offset);
        ParseMatrix(mMatrix,buf);
        ParseRect(mRect,buf);
        ParseWidth(mWidths,buf);
        ParseLineType(buf);
        ParseColor(mColors,buf);
        ParseRadius(mRadius,buf);
        SelectBorderType();
        return GetOffsetLength();
    }
}
