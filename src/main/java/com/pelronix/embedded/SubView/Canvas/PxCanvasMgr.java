package com.pelronix.embedded.SubView.Canvas;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;

import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxCanvasFont;
import com.pelronix.embedded.SubView.Canvas.PxCanvasFont.PxFontTypeFace;
import com.pelronix.embedded.SubView.EPxDrawCapabilitySupportType;
import com.pelronix.embedded.SubView.EPxFontStyle;
import com.pelronix.embedded.SubView.EPxPixelFormat;
import com.pelronix.embedded.SubView.IPxRegisterFontListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PxCanvasMgr
{
    /**
     * Prefixes that decide how LoadFont reads a font path; the asset and local prefixes are cut
     * off by their length before the path is used.
     */
    private static final String LOCAL_PREFIX = "file://";
    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";
    private static final String ASSET_PREFIX = "asset://";

    /**
     * Counter behind NewGlyphIndex; it is static, so Destroy does not reset it and numbering goes
     * on across instances.
     */
    private static int gIntGlyphIndexBase = 0;
    /**
     * Set by Ptr and cleared by Destroy; the static font loaders check it for null and skip
     * registration while it is absent.
     */
    private static PxCanvasMgr gInstanceCanvasMgr = null;

    private List<PxCanvasImage> mListImage = new ArrayList<PxCanvasImage>();
    private List<PxCanvasFont> mListFont = new ArrayList<PxCanvasFont>();
    /**
     * Typeface registry searched by family, custom family and key; the constructor seeds it with
     * Typeface.DEFAULT under the default name, weight 400, normal style.
     */
    private List<PxFontTypeFace> mListLoadedPxFontTypeFace = new ArrayList<PxFontTypeFace>();
    private String mStrDefaultFontName = "default";
    private int mIntDefaultFontSize = 16;

    /**
     * One id pool feeds both images and fonts, so no live image and live font share an id.
     */
    private int mBaseId = 0;
    private List<Integer> mListId = new ArrayList<Integer>();

    private PxCanvasMgr()
    {
        mListLoadedPxFontTypeFace.add(new PxFontTypeFace(Typeface.DEFAULT, mStrDefaultFontName, mStrDefaultFontName, 400, EPxFontStyle.EPxFontStyleNormal));
    }

    private static Typeface LoadFontAssetByPath(String strFontPath) {
        AssetManager AssetMgr = PxEmbedMgr.GetMainContext().getAssets();
        Typeface typeface = Typeface.createFromAsset(AssetMgr, strFontPath.substring(ASSET_PREFIX.length()));
        return  typeface;
    }

    private static boolean IsAssetFile( String strFontPath ) {
        return strFontPath.startsWith(ASSET_PREFIX);
    }

    private static boolean IsLocalFile(String strFontPath) {
        return strFontPath.startsWith(LOCAL_PREFIX);
    }

    private static boolean IsRemoteFile(String strFontPath) {
        return strFontPath.startsWith(HTTP_PREFIX) || strFontPath.startsWith(HTTPS_PREFIX);
    }

    private static String GetCachePathFontUrl(String strFontPath) {
        String[] tokens = strFontPath.split("/");
        if (tokens.length > 1) {
            String strFontName = tokens[tokens.length - 1];
            String strLocalPath = PxEmbedMgr.GetCachePath() + File.separator + "font" + File.separator + strFontName;
            File file = new File(strLocalPath);
            if (file.exists()) {
                return strLocalPath;
            }
        }
        return "";
    }

    private static boolean IsFontInCache(String strFontPath) {
        String fontPathInCache = GetCachePathFontUrl(strFontPath);
        return !fontPathInCache.isEmpty();
    }

    private static String GetLocalPathFromUrl(String strFontPathUrl) {
        return strFontPathUrl.substring(LOCAL_PREFIX.length());
    }

    /**
     * Picks a loader by prefix: asset, then remote, then local. Any other prefix leaves the
     * typeface null. Exceptions are logged and count as failure. On success the typeface is
     * registered under strFontFamily, and the listener is told whether loading worked.
     */
    public static Typeface LoadFont(String strFontFamily, String strFontPathUrl, final IPxRegisterFontListener iRegisterFontListener) {
        Typeface typeface = null;
        try {
            if (IsAssetFile(strFontPathUrl)) {
                typeface = LoadFontAssetByPath(strFontPathUrl);
            } else if (IsRemoteFile(strFontPathUrl)) {
                if (!IsFontInCache(strFontPathUrl)) {
                    // An uncached remote font returns early with Typeface.DEFAULT, so nothing is
                    // registered here and the listener is not called; the listener is handed to
                    // the download task instead.
                    RemoteFileDownloadTask task = new RemoteFileDownloadTask(strFontFamily, iRegisterFontListener);
                    task.execute(strFontPathUrl);
                    return Typeface.DEFAULT;
                } else {
                    typeface = Typeface.createFromFile(GetCachePathFontUrl(strFontPathUrl));
                }
            } else if (IsLocalFile(strFontPathUrl)) {
                typeface = Typeface.createFromFile(GetLocalPathFromUrl(strFontPathUrl));
            }
        } catch (Exception e) {
            PxLog.Error(String.format("LoadFont err: %s", e.getMessage()));
        }

        if (typeface != null) {
            AddLoadedFontTypeface(strFontFamily, typeface);
        }

        if (iRegisterFontListener != null) {
            iRegisterFontListener.OnRegisterCall(typeface != null);
        }
        return typeface;
    }

    /**
     * Registers the typeface as weight 400, normal style, whatever its real style. Duplicate
     * family names are not checked, and nothing is stored when no instance exists.
     */
    public static boolean AddLoadedFontTypeface(String strFontFamily, Typeface typeface) {
        if (gInstanceCanvasMgr != null) {
            gInstanceCanvasMgr.mListLoadedPxFontTypeFace.add(
                    new PxFontTypeFace(typeface, strFontFamily, strFontFamily, 400, EPxFontStyle.EPxFontStyleNormal));
        }
        return false;
    }

    /**
     * Pre-increment, so the first index handed out is 1.
     */
    public static int NewGlyphIndex() {
        return ++gIntGlyphIndexBase;
    }

    /**
     * InitCanvas runs only when a new instance is built, right after it is assigned.
     */
    public static PxCanvasMgr Ptr() {
        if (gInstanceCanvasMgr == null) {
            gInstanceCanvasMgr = new PxCanvasMgr();
            PxCanvas.InitCanvas();
        }
        return gInstanceCanvasMgr;
    }

    /**
     * UnitCanvas is called even when no instance exists. A later Ptr builds a fresh manager with
     * empty lists and an id base of 0.
     */
    public static void Destroy() {
        PxCanvas.UnitCanvas();

        if (gInstanceCanvasMgr != null) {
            gInstanceCanvasMgr.ClearAll();
            gInstanceCanvasMgr = null;
        }
    }

    /**
     * Freed ids are reused first, oldest first. E.g. after ids 1, 2 and 3 are allocated and 2 then
     * 1 are deleted, the next calls return 2, then 1, then 4.
     */
    private int GetFreeId() {
        if (mListId.size() > 0) {
            Integer nId = mListId.remove(0);
            return nId;
        } else {
            return ++mBaseId;
        }
    }

    private void FreeId(int nId) {
        mListId.add(new Integer(nId));
    }

    public PxCanvasImage GetImageById(int nImageId) {
        for (PxCanvasImage pxCanvasImage : mListImage) {
            if (pxCanvasImage.GetId() == nImageId) {
                return pxCanvasImage;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes a caller makes to it change the manager's font set.
     */
    public List<PxCanvasFont> GetAllFont() {
        return mListFont;
    }

    public PxCanvasFont GetFontById(int nFont) {
        for (PxCanvasFont pxCanvasFont : mListFont) {
            if (pxCanvasFont.GetId() == nFont) {
                return pxCanvasFont;
            }
        }
        return null;
    }

    public void ClearAll() {
    }

    public int CreateImage(String strUrl) {
        PxCanvasImage pxCanvasImage = new PxCanvasImage(GetFreeId(), strUrl);
        mListImage.add(pxCanvasImage);
        return pxCanvasImage.GetId();
    }

    public boolean UpdateImage(int nImgId, int nWidth, int nHeight, int nFlag, EPxPixelFormat ePxPixelFormat, byte[] imageData) {
        PxCanvasImage pxCanvasImage = GetImageById(nImgId);
        if (pxCanvasImage != null) {
            return pxCanvasImage.UpdateImage(nWidth, nHeight, nFlag, ePxPixelFormat, imageData);
        } else {
            PxLog.Error("InitImageByRawData error not found image: " + nImgId);
        }
        return false;
    }

    public boolean IsImageExternal(int nImageId) {
        PxCanvasImage pxCanvasImage = GetImageById(nImageId);
        if (pxCanvasImage != null) {
            return pxCanvasImage.IsImageExternal();
        } else {
            PxLog.Error("IsImageExternal error not found image: " + nImageId);
        }
        return false;
    }

    public int GetImageWidth(int nImageId) {
        PxCanvasImage pxCanvasImage = GetImageById(nImageId);
        if (pxCanvasImage != null) {
            return pxCanvasImage.GetImageWidth();
        } else {
            PxLog.Error("GetImageWidth error not found image: " + nImageId);
        }
        return 0;
    }

    public int GetImageHeight(int nImageId) {
        PxCanvasImage pxCanvasImage = GetImageById(nImageId);
        if (pxCanvasImage != null) {
            return pxCanvasImage.GetImageHeight();
        } else {
            PxLog.Error("GetImageHeight error not found image: " + nImageId);
        }
        return 0;
    }

    /**
     * The id goes back to the pool before removal, so the next CreateImage or CreateFont may reuse
     * it.
     */
    public boolean DeleteImage(int nImageId) {
        PxCanvasImage pxCanvasImage = GetImageById(nImageId);
        if (pxCanvasImage != null) {
            FreeId(pxCanvasImage.GetId());
            pxCanvasImage.Clear();
            mListImage.remove(pxCanvasImage);
            return true;
        } else {
            PxLog.Error("GetImageHeight error not found image: " + nImageId);
        }
        return false;
    }

    /**
     * Returns true without loading when a registered family already has this name; the check reads
     * the shared instance's list. Otherwise the result is true for any non-null typeface,
     * including the Typeface.DEFAULT placeholder of a pending download.
     */
    public boolean AddFontByPath(String strFontName, String strFontPath) {
        if (gInstanceCanvasMgr != null) {
            for (PxFontTypeFace pxFontTypeFace : gInstanceCanvasMgr.mListLoadedPxFontTypeFace) {
                if (pxFontTypeFace.getFontFamily().equals(strFontName)) {
                    return true;
                }
            }
        }
        Typeface typeface = LoadFont(strFontName, strFontPath, null);
        if (typeface != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null buffer throws inside the try and ends as a logged false.
     */
    public boolean AddFontByBuffer(String strFontName, byte[] arrayFontDataBuffer) {
        try {
            if (arrayFontDataBuffer.length <= 0) {
                PxLog.Error("AddFontByBuffer error data error ");
                return false;
            }
            String strFontPath = RemoteFileDownloadTask.GetFontCacheDir();
            // The file name is the font name appended directly to the cache directory string. An
            // existing file is reused and the new buffer is not written.
            File fileExist = new File(strFontPath + strFontName);
            if (!fileExist.exists()) {
                File dirFile = new File(strFontPath);
                if (!dirFile.exists()) {
                    // mkdir creates only the last directory level.
                    dirFile.mkdir();
                }
                OutputStream fileOut = new FileOutputStream(strFontPath + strFontName);
                fileOut.write(arrayFontDataBuffer, 0, arrayFontDataBuffer.length);
                fileOut.flush();
                fileOut.close();
            }

            Typeface typeface = Typeface.createFromFile(strFontPath + strFontName);
            if (typeface != null) {
                AddLoadedFontTypeface(strFontName, typeface);
                return true;
            }
        } catch (Exception err) {
            PxLog.Error(String.format("AddFontByBuffer err: %s", err.getMessage()));
        }

        return false;
    }

    /**
     * API 28 (P) is the first level with Typeface.create(Typeface, weight, italic), which
     * GetFontTypeFace relies on.
     */
    public static boolean SupportCustomTypeFace() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scores how well a family can be drawn. It returns 100 for the default name, for a registered
     * family or custom family, or when the system resolves the requested style to something other
     * than the default typeface. It returns 90 when only a fallback style resolves and 80
     * otherwise. Weight 450 or more means bold and nItalic 1 means italic; e.g. weight 700 with
     * nItalic 0 asks for BOLD. Both API branches apply the same steps.
     */
    public int CheckFontSupport(String strFontFamily, int nWeight, int nItalic) {
        if (strFontFamily.equals(mStrDefaultFontName)) {
            return 100;
        }
        int nTypeFace = 0;
        boolean bItalic = false;
        if (nItalic == 1) {
            bItalic = true;
        }
        boolean bIsBold = false;
        if (nWeight >= 450) {
            bIsBold = true;
        }
        if (bIsBold && bItalic) {
            nTypeFace = Typeface.BOLD_ITALIC;
        } else if (bIsBold) {
            nTypeFace = Typeface.BOLD;
        } else if (bItalic) {
            nTypeFace = Typeface.ITALIC;
        } else {
            nTypeFace = Typeface.NORMAL;
        }

        if (SupportCustomTypeFace()) {
            for (PxFontTypeFace pxFontTypeFace : mListLoadedPxFontTypeFace) {
                if (pxFontTypeFace.getFontFamily().equals(strFontFamily)) {
                    return 100;
                } else {
                    if (pxFontTypeFace.getCustomFontFamily().equals(strFontFamily)) {
                        return 100;
                    }
                }
            }
            // Typeface.create by name falls back to the default family for names the system lacks,
            // so matching the default typeface of the same style means the family did not resolve.
            Typeface typefaceCheckCustom = Typeface.create(strFontFamily, nTypeFace);
            Typeface typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, nTypeFace);
            if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                return 100;
            } else {
                // Fallbacks are tried in order: bold alone if bold was asked, then italic alone if
                // italic was asked, then normal. The first that differs from the default gives 90.
                if (bIsBold) {
                    typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.BOLD);
                    typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                        return 90;
                    }
                }
                if (bItalic) {
                    typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.ITALIC);
                    typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                        return 90;
                    }
                }
                typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.NORMAL);
                typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                    return 90;
                } else {
                    return 80;
                }
            }
        } else {
            for (PxFontTypeFace pxFontTypeFace : mListLoadedPxFontTypeFace) {
                if (pxFontTypeFace.getFontFamily().equals(strFontFamily)) {
                    return 100;
                } else {
                    if (pxFontTypeFace.getCustomFontFamily().equals(strFontFamily)) {
                        return 100;
                    }
                }
            }
            Typeface typefaceCheckCustom = Typeface.create(strFontFamily, nTypeFace);
            Typeface typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, nTypeFace);
            if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                return 100;
            } else {
                if (bIsBold) {
                    typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.BOLD);
                    typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
                    if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                        return 90;
                    }
                }
                if (bItalic) {
                    typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.ITALIC);
                    typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
                    if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                        return 90;
                    }
                }
                typefaceCheckCustom = Typeface.create(strFontFamily, Typeface.NORMAL);
                typefaceCheckDefault = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                if (!typefaceCheckCustom.equals(typefaceCheckDefault)) {
                    return 90;
                } else {
                    return 80;
                }
            }
        }
    }

    /**
     * Resolves a typeface in this order: exact key from MakePxFontKey, then a family or custom
     * family match, then a system lookup by name with a style derived from weight and italic, then
     * Typeface.DEFAULT. The result is then restyled to the requested weight and italic.
     */
    public Typeface GetFontTypeFace(String fontName, int weight, EPxFontStyle eFontStyle) {
        Typeface typeface = null;
        String strPxFontKey = PxFontTypeFace.MakePxFontKey(fontName, weight, eFontStyle);
        for (PxFontTypeFace pxFontTypeFace : mListLoadedPxFontTypeFace) {
            if (pxFontTypeFace.getFontKey().equals(strPxFontKey)) {
                typeface = pxFontTypeFace.getTypeFace();
                break;
            }
        }
        if (typeface == null) {
            for (PxFontTypeFace pxFontTypeFace : mListLoadedPxFontTypeFace) {
                if (pxFontTypeFace.getFontFamily().equals(fontName)) {
                    typeface = pxFontTypeFace.getTypeFace();
                    break;
                } else {
                    if (pxFontTypeFace.getCustomFontFamily().equals(fontName)) {
                        typeface = pxFontTypeFace.getTypeFace();
                        break;
                    }
                }
            }
        }
        boolean bItalic = false;
        // Only EPxFontStyleItalic counts as italic; every other style value is drawn upright.
        if (eFontStyle == EPxFontStyle.EPxFontStyleItalic) {
            bItalic = true;
        }
        if (typeface == null ) {
            if (weight < 450) {
                typeface = Typeface.create(fontName, bItalic ? Typeface.ITALIC : Typeface.NORMAL);
            } else {
                typeface = Typeface.create(fontName, bItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD);
            }
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
        }
        if (SupportCustomTypeFace()) {
            // Weight is clamped before use; e.g. 1200 becomes 1000 and -5 becomes 100. Values from
            // 0 to 1000 pass unchanged.
            if (weight > 1000) {
                PxLog.Warn("PxCanvasFont nWeight more 1000, to 1000");
                weight = 1000;
            } else if (weight < 0) {
                PxLog.Warn("PxCanvasFont nWeight less 0, to 100");
                weight = 100;
            }
            typeface = Typeface.create(typeface, weight, bItalic);
        } else {
            // Below API 28 weight collapses to two levels at 450; e.g. 400 is drawn normal and 500
            // bold.
            if (weight < 450) {
                typeface = Typeface.create(typeface, bItalic ? Typeface.ITALIC : Typeface.NORMAL);
            } else {
                typeface = Typeface.create(typeface, bItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD);
            }
        }
        return typeface;
    }

    /**
     * The typeface is resolved once here, so fonts registered later do not change fonts that
     * already exist.
     */
    public int CreateFont(String fontName, int fontSize, int weight, int unDecoration, EPxFontStyle style) {
        Typeface typeface = GetFontTypeFace(fontName, weight, style);
        PxCanvasFont pxCanvasFont = new PxCanvasFont(GetFreeId(), typeface, fontName, fontSize, weight, unDecoration, style);
        mListFont.add(pxCanvasFont);
        return pxCanvasFont.GetId();
    }

    public int GetFontHeight(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.GetFontHeight();
        } else {
            PxLog.Error("GetFontHeight error not found font: " + nFontId);
        }
        return 0;
    }

    public int GetFontAscent(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.GetFontAscent();
        } else {
            PxLog.Error("GetFontAscent error not found font: " + nFontId);
        }
        return 0;
    }

    public int GetFontDescent(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.GetFontDescent();
        } else {
            PxLog.Error("GetFontDescent error not found font: " + nFontId);
        }
        return 0;
    }

    public int GetFontXHeight(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.GetFontXHeight();
        }  else {
            PxLog.Error("GetFontXHeight error not found font: " + nFontId);
        }
        return 0;
    }

    public boolean GetFontDrawSpaces(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.GetFontDrawSpaces();
        }  else {
            PxLog.Error("GetFontDrawSpaces error not found font: " + nFontId);
        }
        return false;
    }

    public boolean DeleteFont(int nFontId) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            // Returns the id to the shared pool for reuse by images or fonts.
            FreeId(pxCanvasFont.GetId());
            pxCanvasFont.Clear();
            mListFont.remove(pxCanvasFont);
            return true;
        } else {
            PxLog.Error("GetImageHeight error not found font: " + nFontId);
        }

        return false;
    }

    /**
     * Records the font with PxEmbedMgr, then loads it; the return value is always true, so the
     * outcome is reported only through registerFontListener.
     */
    public boolean RegFont(String name, String url, String weight, EPxFontStyle style, final IPxRegisterFontListener registerFontListener) {
        PxEmbedMgr.AddFontByPath(name, url, false);
        LoadFont(name, url, registerFontListener);
        return true;
    }

    public float TextWidth(int nFontId, String text) {
        PxCanvasFont pxCanvasFont = GetFontById(nFontId);
        if (pxCanvasFont != null) {
            return pxCanvasFont.TextWidth(text);
        } else {
            PxLog.Error("TextWidth error not found font: " + nFontId);
        }

        return 0;
    }

    /**
     * Divides by 0.75 points per pixel; e.g. 12 pt gives 16 px.
     */
    public float PtToPix(int ptVal) {
        float PIXEL_TO_PT_FACTOR = 0.75f;
        return ptVal / PIXEL_TO_PT_FACTOR;
    }

    public int DefaultFontSize(){
        return mIntDefaultFontSize;
    }

    public String DefaultFontName(){
        return mStrDefaultFontName;
    }

    public void SetDefaultFontSize(int nNewSize) {
        mIntDefaultFontSize = nNewSize;
    }

    /**
     * Changes the name that CheckFontSupport treats as always supported; the registry entry seeded
     * at construction keeps its original name.
     */
    public void SetDefaultFontName(String strNewName){
        mStrDefaultFontName = strNewName;
    }

    public boolean CheckSupport(EPxDrawCapabilitySupportType type) {
        return false;
    }
}
