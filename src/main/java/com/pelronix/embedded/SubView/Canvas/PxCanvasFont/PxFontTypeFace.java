/*
 * Holds an Android Typeface with the family, custom family, weight and style it was made for, plus
 * a string key built from them. The constructor sets every field once and only getters follow, so
 * the key always matches the stored values. MakePxFontKey is static, so callers can build the same
 * key for a lookup without an instance.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Typeface;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

public class PxFontTypeFace {
    private Typeface mTypeface = null;
    private String mStrFontFamily;
    private String mStrCustomFontFamily;
    private int mIntWeight;
    private EPxFontStyle mEmPxFontStyle;
    private String mStrFontKey;

    public PxFontTypeFace(
            Typeface tf,
            String fontFamily,
            String customFontFamily,
            int weight,
            EPxFontStyle fontStyle) {
        mTypeface = tf;
        mStrFontFamily = fontFamily;

        mStrCustomFontFamily = customFontFamily;
        // An empty custom family falls back to the plain family, so the key is built from
        // whichever name is in effect.
        if (customFontFamily.isEmpty()) {
            mStrCustomFontFamily = fontFamily;
        }

        mIntWeight = weight;

        mEmPxFontStyle = fontStyle;

        mStrFontKey = MakePxFontKey(mStrCustomFontFamily, weight, fontStyle);
    }

    public static String MakePxFontKey(
            String fontFamily, int nWeight, EPxFontStyle emPxFontStyle) {
        boolean bItalic = emPxFontStyle == EPxFontStyle.EPxFontStyleItalic;

        // Weight is clamped only when custom typefaces are supported: 1500 becomes 1000 and -5
        // becomes 100, giving a key such as serif-1000- followed by the style's text; otherwise
        // the weight is kept as given.
        if (PxCanvasMgr.SupportCustomTypeFace()) {
            if (nWeight > 1000) {
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
                nWeight = 1000;
            } else if (nWeight < 0) {
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
                nWeight = 100;
            }
        }

        return fontFamily + "-" + nWeight + "-" + emPxFontStyle.toString();
    }

    public Typeface getTypeFace() {
        return mTypeface;
    }

    public String getFontFamily() {
        return mStrFontFamily;
    }

    public String getCustomFontFamily() {
        return mStrCustomFontFamily;
    }

    public int getWeight() {
        return mIntWeight;
    }

    public EPxFontStyle getPxFontStyle() {
        return mEmPxFontStyle;
    }

    public String getFontKey() {
        return mStrFontKey;
    }
}
