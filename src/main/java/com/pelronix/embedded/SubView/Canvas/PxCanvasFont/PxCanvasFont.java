/*
 * Wraps one TextPaint set up at construction with a size, anti-aliasing and a typeface, and
 * answers text-width and vertical-metric queries from it for a font id. Each metric getter reads
 * the paint's FontMetrics on every call, so results follow any change made through the paint that
 * GetFontPaint hands out.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.pelronix.embedded.SubView.EPxFontStyle;

public class PxCanvasFont {

    private TextPaint mFontPaint = new TextPaint();
    private int mFontId = 0;
    private int mFontSize = 16;
    private int mFontWeight = 400;
    private boolean mItalic = false; // if Italic
    private String mFontName;

    /**
     * Only the size, anti-aliasing and typeface are applied to the paint; weight and italic are
     * just kept in fields.
     */
    public PxCanvasFont(int nFontId, Typeface typeFace, String inFontName, int nFontSize, int nWeight, int unDecoration, EPxFontStyle ePxFontStyle) {
        mFontId = nFontId;
        mFontSize = nFontSize;
        mFontName = inFontName;
        mFontPaint.setTextSize(nFontSize);
        mFontPaint.setAntiAlias(true);
        mFontPaint.setTypeface(typeFace);

        mFontWeight = nWeight;

        mItalic = (ePxFontStyle == EPxFontStyle.EPxFontStyleItalic);
    }

    public int GetId() {
        return mFontId;
    }

    public String GetFontName() {
        return mFontName;
    }


    public float TextWidth(String text) {
        return mFontPaint.measureText(text);
    }

    public int GetFontSize() {
        return mFontSize;
    }

    /**
     * Uses bottom minus top, the full line extent, so the result also covers the tallest glyphs;
     * the cast truncates any fraction.
     */
    public int GetFontHeight() {
        Paint.FontMetrics fontMetrics = mFontPaint.getFontMetrics();

        float height1 = (fontMetrics.descent - fontMetrics.ascent);
        float height2 = (fontMetrics.bottom - fontMetrics.top);
        return (int)(height2);
    }

    /**
     * Reduces to -top, the distance from the line top down to the baseline: top -20 and bottom 5
     * give 25 - 5 = 20.
     */
    public int GetOffset() {
        Paint.FontMetrics fontMetrics = mFontPaint.getFontMetrics();

        float height2 = (fontMetrics.bottom - fontMetrics.top);
        float height3 = (height2 - fontMetrics.bottom);
        return (int)(height3);
    }

    public int GetFontAscent() {

        Paint.FontMetrics fontMetrics = mFontPaint.getFontMetrics();
        return  Math.abs((int)(fontMetrics.ascent));
    }

    /**
     * Given as a negative number, so a descent of 4.7 truncates to 4 and comes back as -4.
     */
    public int GetFontDescent() {
        Paint.FontMetrics fontMetrics = mFontPaint.getFontMetrics();
        return -Math.abs((int)(fontMetrics.descent));
    }

    public int GetFontXHeight() {
        Paint.FontMetrics fontMetrics = mFontPaint.getFontMetrics();

        float height1 = (fontMetrics.descent - fontMetrics.ascent);
        return (int)(height1);
    }

    public boolean GetFontDrawSpaces()
    {
        return false;
    }

    public Paint GetFontPaint() {
        return mFontPaint;
    }

    /**
     * Only the id is reset to 0; the paint and the other fields keep their values.
     */
    public void Clear() {
        mFontId = 0;
    }
}
