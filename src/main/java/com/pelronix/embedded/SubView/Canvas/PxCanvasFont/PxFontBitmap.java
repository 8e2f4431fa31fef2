/*
 * Builds one styled typeface for a font key, reports its metrics in design units and renders
 * single glyph strings at pixel sizes. An info paint sized to 1000 units per em supplies ascent
 * and descent. The constructor caches these and turns them into a pixel scale. A separate draw
 * paint is resized on each call so that a requested pixel height spans ascent plus descent rather
 * than the em. DesBuildGlyphBitmap derives a glyph box and advance from the cached values, and
 * DrawTextToCanvas paints the glyph into the caller's canvas. The reference count starts at 1 and
 * is then changed only by addRef and decRef.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

import java.util.HashMap;
import java.util.Map;

public class PxFontBitmap {
    private int mIntFontId = 0; // fontid
    private Typeface mTypeFace = null; // font data
    private TextPaint mTextPaintForInfo = new TextPaint(); // for font info
    private String mStrFontKey; // fontkey
    private Map<Integer, Integer> mMapUnicodeToGlyphIndex = new HashMap(); // unicode map glyf index
    private Map<Integer, String> mMapUnicodeToString = new HashMap(); // map char

    /// info
    private int mIntDesAscent = 0; // Ascent
    private int mIntDesDescent = 0; // Descent
    /**
     * Starts at 1000, so GetDesUnitsPerEm returns it directly; its measuring branch runs only if
     * this field is zero.
     */
    private int mIntDesUnitsPerEm = 1000; // unit size
    private int mIntUsedRef = 0; // font use count
    /**
     * Ratio of ascent plus descent to units per em, computed once in the constructor;
     * FixPixelFontSize divides by it.
     */
    private float mNumPixelScale = 1; // pixel scale

    /**
     * Both offsets stay 0 in the shown code; a nonzero value widens the cached ascent or descent
     * and is subtracted back out in DesBuildGlyphBitmap.
     */
    private int mIntAscentOffset = 0;
    private int mIntDescentOffset = 0;

    private TextPaint mTextPaintForDraw = new TextPaint();

    public PxFontBitmap(int nFontId, Typeface typeFace, String strFontName, int nWeight, EPxFontStyle ePxFontStyle){
        mIntFontId = nFontId;

        // Built from the same name, weight and style that PxFontBitmapMgr uses for lookup, so
        // equal arguments map to the same key.
        mStrFontKey = PxFontTypeFace.MakePxFontKey(strFontName, nWeight, ePxFontStyle);

        mIntUsedRef = 1;

        boolean nItalic = (ePxFontStyle == EPxFontStyle.EPxFontStyleItalic);
        // Weight above 1000 is clamped to 1000 and a negative weight becomes 100 before the
        // weight-aware Typeface.create is called.
        if(PxCanvasMgr.SupportCustomTypeFace()) {
            if (nWeight > 1000) {
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
                nWeight = 1000;
            } else if (nWeight < 0) {
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
                nWeight = 100;
            }
            mTypeFace = Typeface.create(typeFace, nWeight, nItalic);
        }else
        {
            // Without weight support 450 splits regular from bold; 0, 1, 2 and 3 match Typeface
            // NORMAL, BOLD, ITALIC and BOLD_ITALIC, so weight 400 italic gives 2 and weight 700
            // upright gives 1.
            int textStyle = 0;
            if (nWeight < 450)
            {
                if(nItalic)
                {
                    textStyle = 2;
                }else{
                    textStyle = 0;
                }
            }else {
                if(nItalic)
                {
                    textStyle = 3;
                }else{
                    textStyle = 1;
                }
            }
            mTypeFace =  Typeface.create(typeFace, textStyle);
        }

        // Sizing the info paint to units per em makes its metrics come out directly in design
        // units.
        mTextPaintForInfo.setTextSize(GetDesUnitsPerEm());
        mTextPaintForInfo.setAntiAlias(true);
        mTextPaintForInfo.setTypeface(mTypeFace);
        mTextPaintForInfo.setColor(Color.BLACK);
        mTextPaintForInfo.setStyle(Paint.Style.FILL);

        // 20 is only a starting value; both drawing methods set the size again before they measure
        // or draw.
        mTextPaintForDraw.setTextSize(20);
        mTextPaintForDraw.setAntiAlias(true); //去除锯齿
        mTextPaintForDraw.setTypeface(mTypeFace);
        mTextPaintForDraw.setColor(Color.BLACK);
        mTextPaintForDraw.setStyle(Paint.Style.FILL);

        // Calling the getters here also fills the ascent and descent caches, which
        // DesBuildGlyphBitmap later reads as plain fields. For example, ascent -928 and descent
        // 244 are cached as 928 and -244, giving a scale of 1172/1000 = 1.172.
        mNumPixelScale = (float)(GetDesAscent()-GetDesDescent())/(float)GetDesUnitsPerEm();
    }

    public int addRef(){return ++mIntUsedRef;}
    public int decRef(){return --mIntUsedRef;}
    public int getFontId(){return mIntFontId;}
    public String getFontKey(){return mStrFontKey;}

    /**
     * The value is cached after the first call, but an ascent that truncates to 0 with a zero
     * offset is measured again on every call.
     */
    public int GetDesAscent()
    {
        if(mIntDesAscent == 0)
        {
            Paint.FontMetrics fontMetrics = mTextPaintForInfo.getFontMetrics();
            mIntDesAscent = Math.abs((int)(fontMetrics.ascent))+mIntAscentOffset;
        }
        return mIntDesAscent;
    }
    /**
     * Stored as a negative number, so ascent minus descent is the full vertical span.
     */
    public int GetDesDescent()
    {
        if(mIntDesDescent == 0)
        {
            Paint.FontMetrics fontMetrics = mTextPaintForInfo.getFontMetrics();
            mIntDesDescent = -Math.abs((int)(fontMetrics.descent))-mIntDescentOffset;
        }
        return mIntDesDescent;
    }
    public int GetDesLineGap(){return 0;}
    public int GetDesUnitsPerEm()
    {
        if(mIntDesUnitsPerEm == 0)
        {
            // 获取字体信息
            Paint.FontMetrics fontMetrics = mTextPaintForInfo.getFontMetrics();

            // 计算字符高度，得到的是个float，再强转成int
            float height1 = (fontMetrics.descent - fontMetrics.ascent);
            float height2 = (fontMetrics.bottom - fontMetrics.top);

            PxLog.Debug("GetDesUnitsPerEm height1:"+height1+" height2:"+height2);

            mIntDesUnitsPerEm = (int)(height1);
        }

        return mIntDesUnitsPerEm;
    }

    // 将以“px”为单位的字号转换为以“em”为单位的字号。
    public float GetDesPixelHeightScale(float value)
    {
        return value/GetDesUnitsPerEm();
    }
    /**
     * Shrinks a pixel height so that ascent plus descent, rather than the em, fills it: with a
     * scale of 1.172, 20 px becomes about 17.06.
     */
    public float FixPixelFontSize(float nFontPixelSize)
    {
        return nFontPixelSize/mNumPixelScale;
    }
    public int DesBuildGlyphBitmap(String strDrawText, int nFontPixelSizeH, PxBitmapGlyphInfo pxBitmapGlyphInfo)
    {
        // With zero offsets this is FixPixelFontSize(H) + 1; for H 20 and scale 1.172 that is 17 +
        // 1 = 18.
        int nFixFontSize = (int)FixPixelFontSize((float)nFontPixelSizeH*(float)(mIntDesUnitsPerEm-mIntAscentOffset-mIntDescentOffset)/(float)mIntDesUnitsPerEm)+1;

        // With zero offsets this equals H, for example 20.
        int nDrawTextHeight = (mIntDesUnitsPerEm-mIntAscentOffset-mIntDescentOffset)*nFontPixelSizeH/mIntDesUnitsPerEm;

        mTextPaintForDraw.setTextSize(nFixFontSize);

        int nDrawTextWidth = (int)Math.ceil(mTextPaintForDraw.measureText(strDrawText));

        // Left side bearing is fixed at 0, so the box starts at x 0 and the right bottom x equals
        // the measured width.
        pxBitmapGlyphInfo.mIntLeftSideBearingRate = 0;
        pxBitmapGlyphInfo.mIntLeftTopX = pxBitmapGlyphInfo.mIntLeftSideBearingRate*nDrawTextHeight/mIntDesUnitsPerEm;
        // Y is measured from the baseline and grows downward. With descent -244 and height 20,
        // 244*20/1000 is 4 by integer division, so the top is 4 - 20 = -16 and the bottom is 4.
        pxBitmapGlyphInfo.mIntLeftTopY = -(mIntDesDescent+mIntDescentOffset)*nDrawTextHeight/mIntDesUnitsPerEm - nDrawTextHeight;

        pxBitmapGlyphInfo.mIntRightBottomX = (pxBitmapGlyphInfo.mIntLeftTopX + nDrawTextWidth);
        pxBitmapGlyphInfo.mIntRightBottomY = -(mIntDesDescent+mIntDescentOffset)*nDrawTextHeight/mIntDesUnitsPerEm;
        // Stored in design units: a width of 11 px at H 20 gives 12*1000/20 = 600. H must be
        // nonzero because it is the divisor here.
        pxBitmapGlyphInfo.mIntAdvance = (nDrawTextWidth + 1) * mIntDesUnitsPerEm / nFontPixelSizeH;

        return nDrawTextWidth;
    }

    /**
     * The text size and the baseline depend only on nFontPixelHeight.
     */
    public int DrawTextToCanvas(Canvas paintCanvas, int nFontPixelWidth, int nFontPixelHeight, String strDrawText){
        int nFontSize = (int)(FixPixelFontSize(nFontPixelHeight));
        mTextPaintForDraw.setTextSize(nFontSize);

        Paint.FontMetrics fontMetrics = mTextPaintForDraw.getFontMetrics();
        // CLEAR mode wipes the shared canvas so that pixels left by the previous glyph do not
        // remain under the new one.
        paintCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The baseline sits one descent above the bottom edge, so descenders end at row
        // nFontPixelHeight; the glyph starts at x 0.
        paintCanvas.drawText(strDrawText, (float)(0), (float)(nFontPixelHeight-fontMetrics.descent), mTextPaintForDraw);

        return 0;
    }

    public int DesGlyphKernAdvance(int nGlyphIndex1, int nGlyphIndex2)
    {
        // kerning is not supported
        return 0;
    }
};
