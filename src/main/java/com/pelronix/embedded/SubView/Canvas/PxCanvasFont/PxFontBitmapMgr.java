/*
 * Keeps one process-wide registry of PxFontBitmap instances, shared by font key and counted by
 * reference, and serves callers that address fonts by integer id. Init must run before Instance
 * returns anything other than null, and CreateBitmapFont also needs PxCanvasMgr.Ptr() to be set. A
 * font stays in the list until DestroyBitmapFont calls have balanced every create of it, and every
 * lookup scans that list linearly. Glyph rendering reuses one square ARGB bitmap and its canvas,
 * which grow to fit the largest request seen.
 */
package com.pelronix.embedded.SubView.Canvas.PxCanvasFont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;
import com.pelronix.embedded.SubView.EPxFontStyle;

import java.util.ArrayList;
import java.util.List;

public class PxFontBitmapMgr  {

    /**
     * Null before Init and again after UnInit; Init does nothing while an instance exists.
     */
    static private PxFontBitmapMgr gInstanceBitmapMgr = null;

    private int mIntFontIdBase = 0;
    private List<PxFontBitmap> mListPxFontBitmap = new ArrayList();

    /**
     * Side length of the square scratch bitmap; it starts at 200 and only ever grows.
     */
    private int mIntBitmapSize = 200;
    private Bitmap mBitmapDraw = Bitmap.createBitmap(mIntBitmapSize,mIntBitmapSize, Bitmap.Config.ARGB_8888);
    private Canvas mCanvasDraw = new Canvas(mBitmapDraw);

    static public void  Init(){
        if(gInstanceBitmapMgr == null)
        {
            gInstanceBitmapMgr = new PxFontBitmapMgr();
            gInstanceBitmapMgr.OnInit();
        }
    }
    static public void  UnInit(){

        if(gInstanceBitmapMgr != null)
        {
            gInstanceBitmapMgr.OnUnInit();
            gInstanceBitmapMgr = null;
        }
    }
    static  public PxFontBitmapMgr Instance(){return  gInstanceBitmapMgr;}

    protected void OnInit(){
    }

    protected void OnUnInit(){
        // Fonts left in the list mean some CreateBitmapFont call had no matching
        // DestroyBitmapFont; this only logs and leaves the list as it is.
        if(mListPxFontBitmap.size() > 0)
        {
            PxLog.Error("mListPxFontBitmap size error:" + mListPxFontBitmap.size());
        }
    }

    
    /**
     * fontInfo must have at least four slots and receives ascent, negative descent, line gap 0 and
     * units per em. Returns the font id, or -1 when PxCanvasMgr is not ready.
     */
    public int CreateBitmapFont(String strFontFamily, int nWeight, EPxFontStyle ePxFontStyle, int[] fontInfo){

        if(PxCanvasMgr.Ptr() == null)
        {
            PxLog.Error("CreateBitmapFont error not init not PxCanvasMgr");
            return -1;
        }
        String strFontKey = PxFontTypeFace.MakePxFontKey(strFontFamily, nWeight, ePxFontStyle);

        // A hit reuses the existing font and raises its count, so repeated creates with the same
        // family, weight and style return the same id. A miss still logs an error from inside the
        // lookup.
        PxFontBitmap pxFontBitmap = getPxFontBitmapByKey(strFontKey);
        if(pxFontBitmap != null)
        {
            fontInfo[0] = pxFontBitmap.GetDesAscent();
            fontInfo[1] = pxFontBitmap.GetDesDescent();
            fontInfo[2] = pxFontBitmap.GetDesLineGap();
            fontInfo[3] = pxFontBitmap.GetDesUnitsPerEm();

            pxFontBitmap.addRef();
            return pxFontBitmap.getFontId();
        }

        Typeface typeFace = PxCanvasMgr.Ptr().GetFontTypeFace(strFontFamily, nWeight, ePxFontStyle);

        // Ids start at 1 and increase with each new font, so this instance never hands out the id
        // of a removed font again.
        int nId = NewBitmapFontId();
        pxFontBitmap = new PxFontBitmap(nId, typeFace, strFontFamily, nWeight, ePxFontStyle);

        fontInfo[0] = pxFontBitmap.GetDesAscent();
        fontInfo[1] = pxFontBitmap.GetDesDescent();
        fontInfo[2] = pxFontBitmap.GetDesLineGap();
        fontInfo[3] = pxFontBitmap.GetDesUnitsPerEm();

        mListPxFontBitmap.add(pxFontBitmap);

        return nId;
    }

    /**
     * Returns true whenever the id is found, whether or not the count has reached zero.
     */
    public boolean DestroyBitmapFont(int nFontId){

        for(PxFontBitmap pxFontBitmap: gInstanceBitmapMgr.mListPxFontBitmap)
         {
            if(pxFontBitmap.getFontId() == nFontId)
            {
                if(pxFontBitmap.decRef() <= 0)
                {
                    // Removal happens at most once and the method returns right after, so the
                    // for-each iterator never advances over the changed list.
                    gInstanceBitmapMgr.mListPxFontBitmap.remove(pxFontBitmap);
                }

                return true;
            }
        }

        PxLog.Error("DestroyBitmapFont FontId not found " + nFontId);
        return false;
    }

    protected int NewBitmapFontId(){
        return ++mIntFontIdBase;
    }

    /**
     * Returns null and logs an error when no font has this id.
     */
    public PxFontBitmap getPxFontBitmapById(int nFontId){

        for(PxFontBitmap pxFontBitmap: mListPxFontBitmap)
        {
            if(pxFontBitmap.getFontId() == nFontId)
            {
                return pxFontBitmap;
            }
        }
        PxLog.Error("getPxFontBitmapById not found FontId:" + nFontId);
        return null;
    }

    public PxFontBitmap getPxFontBitmapByKey(String strFontKey){

        for(PxFontBitmap pxFontBitmap: mListPxFontBitmap)
        {
            if(pxFontBitmap.getFontKey().equals(strFontKey))
            {
                return pxFontBitmap;
            }
        }
        PxLog.Error("getPxFontBitmapByKey not found FontId:" + strFontKey);
        return null;
    }

    /**
     * Code points above 0xFFFF become a two-char surrogate pair; an invalid code point makes
     * Character.toChars throw IllegalArgumentException.
     */
    protected String UnicodeToString(int nUnicodeChar)
    {
        char[] chars = Character.toChars(nUnicodeChar);

        String strDrawText = new String(chars);

        return strDrawText;
    }

    /**
     * Fills pxBitmapGlyphInfo using nOutDataMaxHeight as the pixel height. Returns 0 on success or
     * -1 for an unknown id.
     */
    public int GetGlyphBitmapFontInfo(int nBitmapFontId, int nUnicodeChar, PxBitmapGlyphInfo pxBitmapGlyphInfo, int nOutDataMaxWidth, int nOutDataMaxHeight) {
        PxFontBitmap pxFontBitmap = getPxFontBitmapById(nBitmapFontId);
        if(pxFontBitmap != null)
        {
            String strDrawText = UnicodeToString(nUnicodeChar);
            pxFontBitmap.DesBuildGlyphBitmap(strDrawText, nOutDataMaxHeight, pxBitmapGlyphInfo);
        }else{
            PxLog.Error("GetGlyphBitmapData pxFontBitmap null id:" + nBitmapFontId);
            return -1;
        }
        return 0;
    }

    /**
     * OutData must hold at least width times height ints, for example 1200 for a 30 by 40 glyph.
     * Pixels are written row by row as ARGB ints.
     */
    public int RenderGlyphBitmapFontData(int nBitmapFontId, int nUnicodeChar, int nFontPixelWidth, int nFontPixelHeight, int[] OutData) {
        PxFontBitmap pxFontBitmap = getPxFontBitmapById(nBitmapFontId);
        if(pxFontBitmap != null)
        {
            String strDrawText = UnicodeToString(nUnicodeChar);
            int nFontPixelSizeW = nFontPixelWidth;
            int nFontPixelSizeH = nFontPixelHeight;

            // grow the shared drawing bitmap when the glyph does not fit
            if(nFontPixelSizeW>mIntBitmapSize || nFontPixelSizeH>mIntBitmapSize) {
                // A 250 by 40 request creates a new 250 by 250 bitmap, and that larger size is
                // kept for every later glyph.
                mIntBitmapSize = Math.max(nFontPixelSizeW, nFontPixelSizeH);
                mBitmapDraw = Bitmap.createBitmap(mIntBitmapSize, mIntBitmapSize, Bitmap.Config.ARGB_8888);
                mCanvasDraw = new Canvas(mBitmapDraw);
            }
            pxFontBitmap.DrawTextToCanvas(mCanvasDraw, nFontPixelSizeW, nFontPixelSizeH, strDrawText);
            // The stride equals the width, so rows are packed without gaps; only the top-left
            // width-by-height area is copied.
            mBitmapDraw.getPixels(OutData,0, nFontPixelSizeW,0,0, nFontPixelSizeW, nFontPixelSizeH);
        }else{
            PxLog.Error("GetGlyphBitmapData pxFontBitmap null id:" + nBitmapFontId);
            return -1;
        }
        return 0;
    }
}
