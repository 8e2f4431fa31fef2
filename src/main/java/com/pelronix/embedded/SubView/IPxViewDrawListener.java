/*
 * Images, fonts, slots and canvases are named by the int ids that the Create calls return. The
 * matching Get, Update, Is and Delete calls take those ids back. CheckSupportCapability lets
 * native skip a capability the Java side does not draw. The draw records themselves arrive through
 * UpdateDrawData, and image or canvas pixels come with an EPxPixelFormat describing their layout.
 */
package com.pelronix.embedded.SubView;

/**
 * Drawing and resources of a view that native paints through Java (PxCanvas).
 */
public interface IPxViewDrawListener {
    boolean CheckSupportCapability(EPxDrawCapabilitySupportType ePxDrawCapabilitySupportType);
    int CreateImage(String strUrl);
    boolean UpdateImage(int nId, int nWidth, int nHeight, int nFlags, EPxPixelFormat ePxPixelFormat, byte[] pData);
    int GetImageWidth(int nImgId);
    int GetImageHeight(int nImgId);
    boolean IsImageExternal(int nImgId);
    boolean DeleteImage(int nImageId);
    int CreateFont(String strFamily, int nSize, int nWeight, int nDecoration, EPxFontStyle ePxFontStyle);
    int GetFontInfo(int nFontId, EPxFontInfo ePxFontInfo);
    int RegisterFont(String strFamilyName, String strUrl, String strDefaultBold, EPxFontStyle style, IPxRegisterFontListener listener);
    float MeasureTextWidth(int nFontId, String strText);
    int GetDefaultFontSize();
    String GetDefaultFontName();
    float PointToPixel(int nPoint);
    boolean DeleteFont(int nFontId);
    int CreateSlot(String strPageUrl, String strViewId);
    boolean DeleteSlot(int nSlotId);
    int CreateCanvas(int nWidth, int nHeight, EPxPixelFormat ePxPixelFormat);
    int ResetCanvas(int nWidth, int nHeight, EPxPixelFormat ePxPixelFormat);
    void UpdateCanvasData(int nCanvasId, byte[] pData);
    boolean DeleteCanvas(int nCanvasId);
    /**
     * The records occupy nDataLen bytes of pData, starting at nStartOffset, so a caller can pass a
     * shared buffer without copying it first.
     */
    void UpdateDrawData(byte[] pData, int nStartOffset, int nDataLen);
}
