/*
 * Parses a byte stream of draw commands into a list of draw items and replays them on an Android
 * Canvas, and forwards image and font requests from the view-draw interface to the PxCanvasMgr
 * singleton. New frame data enters through UpdateDrawData. ParseCanvasData first returns the
 * previous frame's items to a static per-command-type pool, then decodes each record, reusing
 * pooled items or creating new ones, and the update listener is asked to redraw. OnDraw then draws
 * each item in stream order. The pool is shared by every instance, is created by InitCanvas and
 * dropped by UnitCanvas, so InitCanvas must run before any parse.
 */
package com.pelronix.embedded.SubView.Canvas;

import android.graphics.Canvas;

import com.pelronix.embedded.Native.PxEmbedNative;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxFontBitmapMgr;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawClipPop;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawClipPush;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawFillRect;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawImage;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawItemBase;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawLine;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawRect;
import com.pelronix.embedded.SubView.Canvas.PxDrawItem.PxDrawText;
import com.pelronix.embedded.SubView.EPxDrawCapabilitySupportType;
import com.pelronix.embedded.SubView.EPxFontInfo;
import com.pelronix.embedded.SubView.EPxFontStyle;
import com.pelronix.embedded.SubView.EPxPixelFormat;
import com.pelronix.embedded.SubView.IPxRegisterFontListener;
import com.pelronix.embedded.SubView.IPxViewDrawListener;

import java.util.ArrayList;
import java.util.List;

public class PxCanvas implements IPxViewDrawListener {
    /**
     * Command codes double as indices into the free pool array, and Count sizes that array; only
     * codes 2 to 8 (ClipPush to DrawLine) produce draw items.
     */
    public static final int EPxDrawCMD_Start = 0;
    public static final int EPxDrawCMD_End = 1;
    public static final int EPxDrawCMD_ClipPush = 2;
    public static final int EPxDrawCMD_ClipPop = 3;
    public static final int EPxDrawCMD_DrawText = 4;
    public static final int EPxDrawCMD_DrawRect = 5;
    public static final int EPxDrawCMD_DrawImage = 6;
    public static final int EPxDrawCMD_FillRect = 7;
    public static final int EPxDrawCMD_DrawLine = 8;
    public static final int EPxDrawCMD_DrawSlot = 9;
    public static final int EPxDrawCMD_DrawCanvas = 10;
    public static final int EPxDrawCMD_Count = 11;

    /**
     * Builds one empty free list per command code and initialises the font bitmap manager;
     * getFreeItem indexes this array without a null check, so this must run first.
     */
    public static void InitCanvas() {
        mListFreeItems = new ArrayList[EPxDrawCMD_Count];
        for (int i = 0; i < EPxDrawCMD_Count; i++) {
            mListFreeItems[i] = new ArrayList<>();
        }
        PxFontBitmapMgr.Init();
    }

    /**
     * Clears and drops every pool, then uninitialises the font manager; items freed after this are
     * not pooled but discarded.
     */
    public static void UnitCanvas() {
        if (mListFreeItems != null) {
            for (int i = 0; i < EPxDrawCMD_Count; i++) {
                mListFreeItems[i].clear();
                mListFreeItems[i] = null;
            }
            mListFreeItems = null;
        }
        PxFontBitmapMgr.UnInit();
    }

    /**
     * Static, so all PxCanvas instances share it: the index is the command code, the contents are
     * items from earlier frames waiting for reuse.
     */
    private static ArrayList<PxDrawItemBase>[] mListFreeItems = null;

    /**
     * Items of the current frame in the order they appeared in the stream, which is the order
     * OnDraw draws them.
     */
    private List<PxDrawItemBase> mListItem = new ArrayList<>();

    /**
     * The item's own Type() picks the pool; if the pools are gone the item is dropped.
     */
    private void AddItemToFreePool(PxDrawItemBase item) {
        if (mListFreeItems != null && null != mListFreeItems[item.Type()]) {
            mListFreeItems[item.Type()].add(item);
        }
    }

    /**
     * Recycles every item of the current frame and leaves the list empty for the next parse.
     */
    private void FreeDrawItem() {
        for (PxDrawItemBase item : mListItem) {
            AddItemToFreePool(item);
        }
        mListItem.clear();
    }

    /**
     * Reached only when the pool for nType is empty or nType is out of range; returns null for
     * codes with no drawable item and, after logging, for unknown codes, so the caller skips that
     * record.
     */
    private PxDrawItemBase CreateDrawItem(int nType) {
        PxDrawItemBase item = null;
        switch (nType) {
            case EPxDrawCMD_ClipPush: {
                item = new PxDrawClipPush();
            }
            break;
            case EPxDrawCMD_ClipPop: {
                item = new PxDrawClipPop();
            }
            break;
            case EPxDrawCMD_DrawText: {
                item = new PxDrawText();
            }
            break;
            case EPxDrawCMD_DrawRect: {
                item = new PxDrawRect();
            }
            break;
            case EPxDrawCMD_DrawImage: {
                item = new PxDrawImage();
            }
            break;
            case EPxDrawCMD_FillRect: {
                item = new PxDrawFillRect();
            }
            break;
            case EPxDrawCMD_DrawLine: {
                item = new PxDrawLine();
            }
            break;
            case EPxDrawCMD_Start:
            case EPxDrawCMD_End:
            case EPxDrawCMD_DrawCanvas:
            case EPxDrawCMD_DrawSlot: {
                item = null;
            }
            break;
            default: {
                PxLog.Error("getFreeItem unkonw type:" + nType);
            }
            break;
        }
        return item;
    }

    /**
     * Takes the first pooled item of that type if there is one, otherwise a new one; a type byte
     * above 127 arrives negative and takes the unknown-code path.
     */
    private PxDrawItemBase getFreeItem(int nType) {
        PxDrawItemBase item = null;
        // The range test comes first so an out-of-range code never indexes the pool array.
        if (nType < 0 || nType >= EPxDrawCMD_Count || mListFreeItems[nType].isEmpty()) {
            item = CreateDrawItem(nType);
        } else {
            item = mListFreeItems[nType].get(0);
            mListFreeItems[nType].remove(0);
        }

        return item;
    }

    public PxCanvas(IPxCanvasUpdateListener updateListener){
        this.mIPxCanvasUpdateListener = updateListener;
    }

    // Each record is a 1-byte command type, a 4-byte payload length and the payload.
    public int ParseCanvasData(byte[] data, int nOffset, int nDataLen) {
        // Input no longer than one 5-byte header is rejected, so even a lone record with an empty
        // payload returns -1 and the previous frame's items stay.
        if (null == data || nDataLen <= 5) {
            return -1;
        }
        try {
            // The previous frame is pooled before decoding, so a successful parse fully replaces
            // it.
            FreeDrawItem();
            int nStartOffset = nOffset;
            // Runs while a full 5-byte header remains inside the nDataLen bytes starting at the
            // original offset. Example: start 0, length 12, a first record of type 5 with length 2
            // spans bytes 0 to 6; the next header at 7 leaves exactly 5 bytes, so a zero-length
            // record there is read and the loop stops at 12.
            while ((nDataLen + nStartOffset) > nOffset && (nDataLen + nStartOffset - nOffset) >= 5) {
                byte cDrawType = data[nOffset];
                nOffset += 1;

                int nLen = PxEmbedNative.byte2int(data[nOffset], data[nOffset + 1], data[nOffset + 2], data[nOffset + 3]);
                nOffset += 4;

                // The item reads its payload starting at nOffset; the cursor then advances by nLen
                // whether or not an item was made, so Start, End, slot and canvas records are
                // stepped over.
                PxDrawItemBase item = getFreeItem(cDrawType);
                if (null != item) {
                    mListItem.add(item);
                    item.UpdateData(data, nOffset);
                }
                nOffset += nLen;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FreeDrawItem();
            return -1;
        }
        return 0;
    }

    /**
     * Draws whatever the last parse left in the list, in stream order.
     */
    public void OnDraw(Canvas canvas) {
        for (PxDrawItemBase item : mListItem) {
            item.OnDraw(canvas);
        }
    }

    public void FreeAll() {
        FreeDrawItem();
    }

    private IPxCanvasUpdateListener mIPxCanvasUpdateListener = null;

    /**
     * Reports every optional capability as unsupported.
     */
    @Override
    public boolean CheckSupportCapability(EPxDrawCapabilitySupportType ePxDrawCapabilitySupportType) {
        return false;
    }

    /**
     * From here through DeleteFont each call is passed to the PxCanvasMgr singleton, and any id
     * returned comes from the manager.
     */
    @Override
    public int CreateImage(String strUrl) {
        return PxCanvasMgr.Ptr().CreateImage(strUrl);
    }

    @Override
    public boolean UpdateImage(int nId, int nWidth, int nHeight, int nFlags, EPxPixelFormat ePxPixelFormat, byte[] pData) {
        return PxCanvasMgr.Ptr().UpdateImage(nId, nWidth, nHeight, nFlags, ePxPixelFormat, pData);
    }

    @Override
    public int GetImageWidth(int nImgId) {
        return PxCanvasMgr.Ptr().GetImageWidth(nImgId);
    }

    @Override
    public int GetImageHeight(int nImgId) {
        return PxCanvasMgr.Ptr().GetImageHeight(nImgId);
    }

    @Override
    public boolean IsImageExternal(int nImgId) {
        return PxCanvasMgr.Ptr().IsImageExternal(nImgId);
    }

    @Override
    public boolean DeleteImage(int nImageId) {
        return PxCanvasMgr.Ptr().DeleteImage(nImageId);
    }

    @Override
    public int CreateFont(String strFamily, int nSize, int nWeight, int nDecoration, EPxFontStyle ePxFontStyle) {
        return PxCanvasMgr.Ptr().CreateFont(strFamily, nSize, nWeight, nDecoration, ePxFontStyle);
    }

    /**
     * Maps the info kind to the matching manager query; DrawSpaces is reported as 1 or 0, and a
     * kind not listed yields 0.
     */
    @Override
    public int GetFontInfo(int nFontId, EPxFontInfo ePxFontInfo) {
        int ret = 0;
        switch (ePxFontInfo) {
            case EPxFontInfoAscent:
                ret = PxCanvasMgr.Ptr().GetFontAscent(nFontId);
                break;
            case EPxFontInfoHeight:
                ret = PxCanvasMgr.Ptr().GetFontHeight(nFontId);
                break;
            case EPxFontInfoDrawSpaces:
                ret = PxCanvasMgr.Ptr().GetFontDrawSpaces(nFontId) ? 1:0;
                break;
            case EPxFontInfoXHeight:
                ret = PxCanvasMgr.Ptr().GetFontXHeight(nFontId);
                break;
            case EPxFontInfoDescent:
                ret = PxCanvasMgr.Ptr().GetFontDescent(nFontId);
                break;
        }
        return ret;
    }

    /**
     * Returns 0 whatever the manager does; the listener is handed to the manager along with the
     * font details.
     */
    @Override
    public int RegisterFont(String strFamilyName, String strUrl, String strDefaultBold, EPxFontStyle style, IPxRegisterFontListener listener) {
        PxCanvasMgr.Ptr().RegFont(strFamilyName, strUrl, strDefaultBold, style, listener);
        return 0;
    }

    @Override
    public float MeasureTextWidth(int nFontId, String strText) {
        return PxCanvasMgr.Ptr().TextWidth(nFontId, strText);
    }

    @Override
    public int GetDefaultFontSize() {
        return PxCanvasMgr.Ptr().DefaultFontSize();
    }

    @Override
    public String GetDefaultFontName() {
        return PxCanvasMgr.Ptr().DefaultFontName();
    }

    @Override
    public float PointToPixel(int nPoint) {
        return PxCanvasMgr.Ptr().PtToPix(nPoint);
    }

    @Override
    public boolean DeleteFont(int nFontId) {
        return PxCanvasMgr.Ptr().DeleteFont(nFontId);
    }

    /**
     * Slot and canvas requests up to DeleteCanvas keep no state here and answer 0 or false.
     */
    @Override
    public int CreateSlot(String strPageUrl, String strViewId) {
        return 0;
    }

    @Override
    public boolean DeleteSlot(int nSlotId) {
        return false;
    }

    @Override
    public int CreateCanvas(int nWidth, int nHeight, EPxPixelFormat ePxPixelFormat) {
        return 0;
    }

    @Override
    public int ResetCanvas(int nWidth, int nHeight, EPxPixelFormat ePxPixelFormat) {
        return 0;
    }

    @Override
    public void UpdateCanvasData(int nCanvasId, byte[] pData) {
    }

    @Override
    public boolean DeleteCanvas(int nCanvasId) {
        return false;
    }

    /**
     * The parse result is not checked, so the listener is asked to redraw even after a failed
     * parse has emptied the frame.
     */
    @Override
    public void UpdateDrawData(byte[] pData, int nStartOffset, int nDataLen) {
        ParseCanvasData(pData, nStartOffset, nDataLen);
        mIPxCanvasUpdateListener.OnNeedUpdate();
    }

}
