package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

/**
 * Metrics of one bitmap-font glyph, filled by PxFontBitmap.
 */
public class PxBitmapGlyphInfo {
    public int mIntAdvance = 0;
    public int mIntLeftSideBearingRate = 0;
    public int mIntLeftTopX = 0;
    public int mIntLeftTopY = 0;
    public int mIntRightBottomX = 0;
    public int mIntRightBottomY = 0;
}
