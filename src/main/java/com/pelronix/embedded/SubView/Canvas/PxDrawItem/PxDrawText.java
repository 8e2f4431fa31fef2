/*
 * Decodes one text draw command from a byte buffer and paints it on an Android Canvas. UpdateData
 * must run before OnDraw, because it fills the font id, text, matrix, rectangle and color that
 * OnDraw reads. It returns the consumed length reported by GetOffsetLength. OnDraw looks the font
 * up through PxCanvasMgr, which also refreshes the vertical text offset, and then draws under the
 * parsed matrix.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxCanvasFont;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;

import java.util.Arrays;

public class PxDrawText extends PxDrawBase implements PxDrawItemBase {

    ////////////////////////////////////////////////// TextDataInfo ////////////////////////////////////////////////////////
    private Matrix mMatrix = new Matrix();
    private Rect mTextRect = new Rect();
    /**
     * Starts empty, so a draw before any successful parse paints no glyphs.
     */
    private String mDrawText = "";
    private int mColor = 0;
    private int mFontId = 0;
    private float mBlur = 0.0f;
    /**
     * Refreshed from the font on every lookup in GetPaintByFontId and added to the rectangle top
     * to give the baseline y.
     */
    private float mTextOffset = 0.0f;

    private float mSpacing = 0.0f;
    private float mStrokeWidth = 0.0f;
    private int mStrokeColor = 0;

    //////////////////////////////////////////////// TextDataInfo End ///////////////////////////////////////////////////////

    @Override
    public int Type() {
        return 4;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            Paint paint = GetPaintByFontId();
            if ( paint != null ) {

                canvas.save();

                // setMatrix replaces the canvas transform instead of concatenating with it; the
                // surrounding save/restore puts the previous transform back for later items.
                canvas.setMatrix(mMatrix);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(mColor);

                // mTextOffset was just refreshed by GetPaintByFontId, so that lookup must stay
                // ahead of this call.
                canvas.drawText(mDrawText, mTextRect.left, mTextRect.top + mTextOffset, paint);

                canvas.restore();
            }
        } catch ( Exception e ) {
            PxLog.Error(String.format("DrawText err: %s", e.getMessage()));
        }
        return 0;
    }

    private boolean ValidLen( int _dataLen ) {
        // Requires more than 61 bytes remaining after from; shorter input is rejected before any
        // field is read.
        return ( _dataLen > 61 );
    }

    @Override
    public int UpdateData(byte[] data, int from) {
        if ( ValidLen(data.length - from) ) {
            Reset(from);

            mFontId = ParseInt(data);

            // The byte length of the text follows the font id; the text bytes start at the current
            // mOffset and are decoded with the platform default charset.
            int strLen = ParseInt(data);
            if ( mOffset + strLen < data.length ) {
                mDrawText = new String(Arrays.copyOfRange(data, mOffset, mOffset + strLen));
            } else {
                PxLog.Error("DrawText parse error   strLen:" + (mOffset + strLen) + " < data.length:" + data.length);
            }
            // Advances past the text even when the bounds check fails, so the fields after it are
            // read from the same positions either way.
            mOffset += strLen;

            // Matrix, rectangle, color, blur, spacing, stroke width and stroke color follow in
            // this fixed order; reordering these reads changes the expected byte layout.
            ParseMatrix(mMatrix, data);
            ParseRect(mTextRect, data);
            mColor = ParseColor(data);
            mBlur = ParseFloat(data);
            mSpacing = ParseFloat(data);
            mStrokeWidth = ParseFloat(data);
            mStrokeColor = ParseColor(data);

            return GetOffsetLength();
        } else {
            PxLog.Error("Draw Text Error len:" + data.length);
        }
        // A rejected buffer reports 10 as the consumed length instead of a parsed length.
        return 10;
    }

    /**
     * Returns null when PxCanvasMgr has no font for mFontId, and OnDraw then skips drawing
     * entirely.
     */
    private Paint GetPaintByFontId() {
        PxCanvasFont font = PxCanvasMgr.Ptr().GetFontById(mFontId);
        if ( font != null ) {
            mTextOffset = font.GetOffset();
            return font.GetFontPaint();
        }
        return null;
    }

}
