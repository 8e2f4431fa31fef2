/*
 * Pairs a caller-supplied TextPaint with a font id and a size, and measures text and vertical
 * metrics from it. The constructor writes the size and anti-aliasing into that paint, so the
 * caller's own paint object is changed. A null paint is logged in the constructor; after that,
 * every measuring method logs an error and returns 1 instead of throwing.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Paint;
import android.text.TextPaint;

import com.pelronix.embedded.PxLog;

public class PxFontTextPaint {
    private TextPaint mTextPaint = new TextPaint();
    private int mIntFontId = -1;
    private int mIntFontSize = 16;

    public PxFontTextPaint(TextPaint inTextPaint, int nFontId, int nFontSize) {
        mTextPaint = inTextPaint;
        if(mTextPaint == null)
        {
            PxLog.Error("PxFontTextPaint textPaint null");
        }else {
            mTextPaint.setTextSize(nFontSize);
            mTextPaint.setAntiAlias(true);
        }

        mIntFontId = nFontId;
        mIntFontSize = nFontSize;
    }
    public TextPaint getTextPaint(){return  mTextPaint;}
    public int getFontId(){return mIntFontId;}
    public int getFontSize(){return mIntFontSize;}

    public float textWidth(String text) {

        if(mTextPaint != null)
        {
            return mTextPaint.measureText(text);
        }else{
            PxLog.Error("textWidth mTextPaint null");
        }

        return 1;
    }

    public int getFontHeight() {
        if(mTextPaint == null)
        {
            PxLog.Error("getFontHeight mTextPaint null");
        }else{

            // 获取字体信息
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

            // 计算字符高度，得到的是个float，再强转成int
            float height1 = (fontMetrics.descent - fontMetrics.ascent);
            float height2 = (fontMetrics.bottom - fontMetrics.top);
            // Bottom minus top is the full line extent, which also covers the tallest glyphs.
            return (int)(height2);
        }

        return 1;
    }

    public int getOffset() {
        if(mTextPaint == null)
        {
            PxLog.Error("getOffset mTextPaint null");
        }else {

            // 获取字体信息
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

            // 计算字符高度，得到的是个float，再强转成int
            float height2 = (fontMetrics.bottom - fontMetrics.top);
            // Reduces to -top: top -20 and bottom 5 give 25 - 5 = 20, the distance from the line
            // top down to the baseline.
            float height3 = (height2 - fontMetrics.bottom);
            return (int) (height3);
        }

        return 1;
    }

    public int getFontAscent() {
        if(mTextPaint == null) {
            PxLog.Error("getFontAscent mTextPaint null");
        }else{
          Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
          return  Math.abs((int)(fontMetrics.ascent));
        }

        return 1;
    }

    public int getFontDescent() {
        if(mTextPaint == null) {
            PxLog.Error("GetFontDescent mTextPaint null");
        }else{
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
            // Returned as the positive descent, truncated toward zero, so 4.7 gives 4.
            return  (int)(fontMetrics.descent);
        }
        return 1;
    }
    public int getFontXHeight() {
        if(mTextPaint == null) {
            PxLog.Error("GetFontDescent mTextPaint null");
        }else{

            // 获取字体信息
            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

            // 计算字符高度，得到的是个float，再强转成int
            float height1 = (fontMetrics.descent - fontMetrics.ascent);

            // Descent minus ascent, for example 4.7 - (-18.3) = 23.
            return (int)(height1);
        }
        return 1;
    }

    // 是否支持绘制空格数据
    public  boolean beSupportDrawSpaces()
    {
        return false;
    }
};
