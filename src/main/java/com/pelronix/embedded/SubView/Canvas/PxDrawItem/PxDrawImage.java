/*
 * Draws one image item on an Android canvas from a binary record. UpdateData parses the matrix,
 * destination and source rects, color, corner radii, slice insets and repeat mode, then looks up
 * the bitmap by id through PxCanvasMgr and caches its size. OnDraw applies the matrix and may clip
 * to a rounded rect. It then either draws a nine-slice image, when all four slice insets are
 * nonzero, or draws the bitmap stretched or tiled by the repeat mode. Both paths end in
 * DrawOneImage and share the scratch rects, and nothing is drawn until UpdateData has resolved a
 * bitmap.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;

import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.PxCanvasImage;
import com.pelronix.embedded.SubView.Canvas.PxCanvasMgr;

/**
 * draw image elements in canvas
 */
public class PxDrawImage extends PxDrawBase implements PxDrawItemBase {

    /**
     * Resolved from the image id in UpdateData; OnDraw draws nothing while it is null or recycled.
     */
    private Bitmap mBitmap = null;

    /**
     * Applied with setMatrix, which replaces the canvas's current matrix rather than combining
     * with it.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * Destination area on the canvas and source area parsed from the record; how the source is
     * used depends on the drawing path.
     */
    private Rect pxDstRect = new Rect();
    private Rect pxSrcRect = new Rect();
    /**
     * Scratch rects rewritten by each corner and center draw and by every tile in DrawOneImage.
     * They must never be passed as the rects of a repeat draw, because the tile loop rewrites them
     * while still reading its arguments.
     */
    private Rect pxTempDstRect = new Rect();
    private Rect pxTempSrcRect = new Rect();

    private Paint mPaint = new Paint();
    Path mClipPath = new Path();

    SliceImage mSliceImage = new SliceImage();

    /**
     * Only the first pair is read, as the x and y radius of every corner of the clip.
     */
    private float[] mRadius = {
            0, 0,
            0, 0,
            0, 0,
            0, 0
    };

    private int mImageId = 0;
    private int mColor = 0;

    /**
     * Index into ImageRepeatType, taken from the last field UpdateData parses.
     */
    private int mRepeat = 0;
    private int mAttachment = 0;
    private boolean mIsSliceImage = false;
    /**
     * Bitmap size captured when the bitmap was resolved; the repeat modes in DrawNormalImage use
     * it as the full source of each tile.
     */
    private int mSizeWidth = 0;
    private int mSizeHeight = 0;

    /**
     * The float-edge Path.addRoundRect used for the clip needs API 21, so older devices draw
     * without rounded corners.
     */
    private boolean SupportRadius(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A nine-slice draw needs all four insets; if any is zero the image is drawn as a normal image
     * instead.
     */
    private boolean IsSliceValid(){
        return !(mSliceImage.sliceTopX==0 || mSliceImage.sliceTopY==0 || mSliceImage.sliceBottomX==0 || mSliceImage.sliceBottomY==0);
    }

    @Override
    public int Type() {
        return 6;
    }

    /**
     * NoRepeat scales srcRect into destRect. Any other value clips to destRect and tiles srcRect
     * at its own size in both directions from destRect's top-left. Each count is the whole number
     * of tiles plus one, so a partial last tile is covered: 250 wide over a 100 wide source gives
     * 3 tiles at 0, 100 and 200, the last cut at 250. A zero-sized source makes the integer
     * division throw, which OnDraw catches.
     */
    private void DrawOneImage(Canvas canvas,Rect destRect,Rect srcRect,ImageRepeatType imageRepeatType){
        if (imageRepeatType == ImageRepeatType.NoRepeat){
            canvas.drawBitmap(mBitmap,srcRect,destRect,mPaint);
        }else{
            canvas.save();
            canvas.clipRect(destRect.left,destRect.top,destRect.right,destRect.bottom);
            int nXCnt = (int)Math.floor(destRect.width() / srcRect.width())+1;
            int nYCnt = (int)Math.floor(destRect.height() / srcRect.height())+1;
            for (int i=0;i<nYCnt;i++){
                for (int j=0;j<nXCnt;j++){
                    int nOffsetLeft = destRect.left + j*srcRect.width();
                    int nOffsetTop = destRect.top + i*srcRect.height();
                    pxTempDstRect.set(nOffsetLeft,nOffsetTop,nOffsetLeft+srcRect.width(),nOffsetTop+srcRect.height());
                    pxTempSrcRect.set(srcRect.left,srcRect.top,srcRect.left+srcRect.width(),srcRect.top+srcRect.height());
                    DrawOneImage(canvas,pxTempDstRect,pxTempSrcRect,ImageRepeatType.NoRepeat);
                }
            }
            canvas.restore();
        }
    }

    /**
     * Nine-slice draw: sliceTopX and sliceBottomX act as the left and right inset widths, and
     * sliceTopY and sliceBottomY as the top and bottom inset heights, in both source and
     * destination. Corners are copied unscaled, edges are stretched or tiled along one axis, and
     * the center is drawn only for the Fill model.
     */
    private void DrawSliceImage(Canvas canvas){
        float fWDraw,fHDraw;
        //top left
        fWDraw = mSliceImage.sliceTopX;
        fHDraw = mSliceImage.sliceTopY;
        // Each corner is clamped to the destination size and the source piece gets the same
        // clamped size, so corners are never scaled.
        if (pxDstRect.width() < fWDraw) fWDraw = pxDstRect.width();
        if (pxDstRect.height() < fHDraw) fHDraw = pxDstRect.height();
        pxTempDstRect.set(pxDstRect.left,pxDstRect.top,(int)(pxDstRect.left+fWDraw),(int)(pxDstRect.top+fHDraw));
        pxTempSrcRect.set(pxSrcRect.left,pxSrcRect.top,(int)(pxSrcRect.left+fWDraw),(int)(pxSrcRect.top+fHDraw));
        DrawOneImage(canvas,pxTempDstRect,pxTempSrcRect,ImageRepeatType.NoRepeat);
        //top right
        fWDraw = mSliceImage.sliceBottomX;
        fHDraw = mSliceImage.sliceTopY;
        if (pxDstRect.width() < fWDraw) fWDraw = pxDstRect.width();
        if (pxDstRect.height() < fHDraw) fHDraw = pxDstRect.height();
        int nDrawOffsetX = (int)(pxDstRect.left+pxDstRect.width()-fWDraw);
        int nDrawOffsetY = pxDstRect.top;
        // The source x steps back by the full inset while the width is the clamped one, so a
        // clamped right corner shows the inset's left part. A 40 wide destination with a 60 wide
        // inset copies source columns width-60 to width-20.
        int nSrcOffsetX = pxSrcRect.left+pxSrcRect.width()-mSliceImage.sliceBottomX;
        int nSrcOffsetY = pxSrcRect.top;
        pxTempDstRect.set(nDrawOffsetX,nDrawOffsetY,(int)(nDrawOffsetX+fWDraw),(int)(nDrawOffsetY+fHDraw));
        pxTempSrcRect.set(nSrcOffsetX,nSrcOffsetY,(int)(nSrcOffsetX+fWDraw),(int)(nSrcOffsetY+fHDraw));
        DrawOneImage(canvas,pxTempDstRect,pxTempSrcRect,ImageRepeatType.NoRepeat);
        //bottom left
        fWDraw = mSliceImage.sliceTopX;
        fHDraw = mSliceImage.sliceBottomY;
        if (pxDstRect.width() < fWDraw) fWDraw = pxDstRect.width();
        if (pxDstRect.height() < fHDraw) fHDraw = pxDstRect.height();
        nDrawOffsetX = pxDstRect.left;
        nDrawOffsetY = (int)(pxDstRect.top+pxDstRect.height()-fHDraw);
        nSrcOffsetX = pxSrcRect.left;
        nSrcOffsetY = pxSrcRect.top+pxSrcRect.height()-mSliceImage.sliceBottomY;
        pxTempDstRect.set(nDrawOffsetX,nDrawOffsetY,(int)(nDrawOffsetX+fWDraw),(int)(nDrawOffsetY+fHDraw));
        pxTempSrcRect.set(nSrcOffsetX,nSrcOffsetY,(int)(nSrcOffsetX+fWDraw),(int)(nSrcOffsetY+fHDraw));;
        DrawOneImage(canvas,pxTempDstRect,pxTempSrcRect,ImageRepeatType.NoRepeat);
        //bottom right
        fWDraw = mSliceImage.sliceBottomX;
        fHDraw = mSliceImage.sliceBottomY;
        if (pxDstRect.width() < fWDraw) fWDraw = pxDstRect.width();
        if (pxDstRect.height() < fHDraw) fHDraw = pxDstRect.height();
        nDrawOffsetX = (int)(pxDstRect.left+pxDstRect.width()-fWDraw);
        nDrawOffsetY = (int)(pxDstRect.top+pxDstRect.height()-fHDraw);
        nSrcOffsetX = pxSrcRect.left+pxSrcRect.width()-mSliceImage.sliceBottomX;
        nSrcOffsetY = pxSrcRect.top+pxSrcRect.height()-mSliceImage.sliceBottomY;
        pxTempDstRect.set(nDrawOffsetX,nDrawOffsetY,(int)(nDrawOffsetX+fWDraw),(int)(nDrawOffsetY+fHDraw));
        pxTempSrcRect.set(nSrcOffsetX,nSrcOffsetY,(int)(nSrcOffsetX+fWDraw),(int)(nSrcOffsetY+fHDraw));
        DrawOneImage(canvas,pxTempDstRect,pxTempSrcRect,ImageRepeatType.NoRepeat);

        //top center, bottom center
        float fDstCenterW = pxDstRect.width() - mSliceImage.sliceTopX - mSliceImage.sliceBottomX;
        float fSrcCenterW = pxSrcRect.width() - mSliceImage.sliceTopX - mSliceImage.sliceBottomX;
        float fDstCenterH = pxDstRect.height() - mSliceImage.sliceTopY - mSliceImage.sliceBottomY;
        float fSrcCenterH = pxSrcRect.height() - mSliceImage.sliceTopY - mSliceImage.sliceBottomY;
        // Top and bottom edges need room between the left and right insets. In the example,
        // Stretch scales the 20 wide strip to 160; any other repeat tiles it 160/20+1 = 9 times.
        // Fresh rects are used because the tiling rewrites the temp rects.
        if (fDstCenterW > 0){
            Rect dstRect = new Rect();
            Rect srcRect = new Rect();

            nDrawOffsetX = pxDstRect.left+mSliceImage.sliceTopX;
            nDrawOffsetY = pxDstRect.top;
            nSrcOffsetX = pxSrcRect.left+mSliceImage.sliceTopX;
            nSrcOffsetY = pxSrcRect.top;
            dstRect.set(nDrawOffsetX,nDrawOffsetY,(int)(nDrawOffsetX+fDstCenterW),nDrawOffsetY+mSliceImage.sliceTopY);
            srcRect.set(nSrcOffsetX,nSrcOffsetY,(int)(nSrcOffsetX+fSrcCenterW),nSrcOffsetY+mSliceImage.sliceTopY);
            DrawOneImage(canvas,dstRect,srcRect,mSliceImage.repeat==BorderImageRepeatType.Stretch?ImageRepeatType.NoRepeat:ImageRepeatType.RepeatX);

            nDrawOffsetX = pxDstRect.left+mSliceImage.sliceTopX;
            nDrawOffsetY = pxDstRect.top+pxDstRect.height()-mSliceImage.sliceBottomY;
            nSrcOffsetX = pxSrcRect.left+mSliceImage.sliceTopX;
            nSrcOffsetY = pxSrcRect.top+pxSrcRect.height()-mSliceImage.sliceBottomY;
            dstRect.set(nDrawOffsetX,nDrawOffsetY,(int)(nDrawOffsetX+fDstCenterW),nDrawOffsetY+mSliceImage.sliceBottomY);
            srcRect.set(nSrcOffsetX,nSrcOffsetY,(int)(nSrcOffsetX+fSrcCenterW),nSrcOffsetY+mSliceImage.sliceBottomY);
            DrawOneImage(canvas,dstRect,srcRect,mSliceImage.repeat==BorderImageRepeatType.Stretch?ImageRepeatType.NoRepeat:ImageRepeatType.RepeatX);
        }
        //left center, right center
        if (fDstCenterH > 0){
            Rect dstRect = new Rect();
            Rect srcRect = new Rect();

            nDrawOffsetX = pxDstRect.left;
            nDrawOffsetY = pxDstRect.top+mSliceImage.sliceTopY;
            nSrcOffsetX = pxSrcRect.left;
            nSrcOffsetY = pxSrcRect.top+mSliceImage.sliceTopY;
            dstRect.set(nDrawOffsetX,nDrawOffsetY,nDrawOffsetX+mSliceImage.sliceTopX,(int)(nDrawOffsetY+fDstCenterH));
            srcRect.set(nSrcOffsetX,nSrcOffsetY,nSrcOffsetX+mSliceImage.sliceTopX,(int)(nSrcOffsetY+fSrcCenterH));
            DrawOneImage(canvas,dstRect,srcRect,mSliceImage.repeat==BorderImageRepeatType.Stretch?ImageRepeatType.NoRepeat:ImageRepeatType.RepeatY);

            nDrawOffsetX = pxDstRect.left+pxDstRect.width()-mSliceImage.sliceBottomX;
            nDrawOffsetY = pxDstRect.top+mSliceImage.sliceTopY;
            nSrcOffsetX = pxSrcRect.left+pxSrcRect.width()-mSliceImage.sliceBottomX;
            nSrcOffsetY = pxSrcRect.top+mSliceImage.sliceTopY;
            dstRect.set(nDrawOffsetX,nDrawOffsetY,nDrawOffsetX+mSliceImage.sliceBottomX,(int)(nDrawOffsetY+fDstCenterH));
            srcRect.set(nSrcOffsetX,nSrcOffsetY,nSrcOffsetX+mSliceImage.sliceBottomX,(int)(nSrcOffsetY+fSrcCenterH));
            DrawOneImage(canvas,dstRect,srcRect,mSliceImage.repeat==BorderImageRepeatType.Stretch?ImageRepeatType.NoRepeat:ImageRepeatType.RepeatY);
        }
        // The center is always stretched, whatever the repeat setting.
        if (fDstCenterW > 0 && fDstCenterH > 0 && mSliceImage.model == BorderImageModel.Fill) {
            //draw center
            pxTempDstRect.set(pxDstRect.left+mSliceImage.sliceTopX, pxDstRect.top+mSliceImage.sliceTopY, (int)(pxDstRect.left+fDstCenterW+mSliceImage.sliceTopX), (int)(pxDstRect.top+fDstCenterH+mSliceImage.sliceTopY));
            pxTempSrcRect.set(pxSrcRect.left+mSliceImage.sliceTopX, pxSrcRect.top+mSliceImage.sliceTopY, (int)(pxSrcRect.left+fSrcCenterW+mSliceImage.sliceTopX), (int)(pxSrcRect.top+fSrcCenterH+mSliceImage.sliceTopY));
            DrawOneImage(canvas, pxTempDstRect, pxTempSrcRect, ImageRepeatType.NoRepeat);
        }
    }

    /**
     * Draws the whole bitmap over pxDstRect by repeat mode. In the repeat modes pxSrcRect does not
     * crop; its left and top only shift the tiles, and each tile draws the full bitmap.
     */
    private void DrawNormalImage(Canvas canvas){
        // mRepeat indexes the enum order directly, so that order must match the parsed byte. An
        // out-of-range byte throws, and OnDraw catches it.
        ImageRepeatType imageRepeatType = ImageRepeatType.values()[mRepeat];
        if (imageRepeatType == ImageRepeatType.NoRepeat){
            canvas.drawBitmap(mBitmap,pxSrcRect,pxDstRect,mPaint);
        }else if (imageRepeatType == ImageRepeatType.RepeatX){
            canvas.save();
            canvas.clipRect(pxDstRect.left,pxDstRect.top,pxDstRect.right,pxDstRect.bottom);
            //根据源图片的高的缩放比例，放大width
            float fSour = (float)mSizeWidth / mSizeHeight;
            int nScaledH = pxDstRect.height() + pxSrcRect.top;//目的高度为DrawRect的高度 + SourceTop
            int nScaledW = (int)(nScaledH * fSour);//目的宽度为根据比例缩放
            int nTimes = (int)Math.floor(pxDstRect.width() / nScaledW)+2;//根据缩放的宽度，计算缩放的数量

            float fSouLeft = (float)pxSrcRect.left / pxSrcRect.height();
            float fSouTop = (float)pxSrcRect.top / pxSrcRect.height();
            float fNewOffsetLeft = fSouLeft * pxDstRect.height();
            float fNewOffsetUp = fSouTop * pxDstRect.height();
            for (int i=0;i<nTimes;i++){
                Rect dstImageRect = new Rect();
                Rect srcImageRect = new Rect();

                int nNewLeft = (int)(pxDstRect.left + i * nScaledW - fNewOffsetLeft);
                int nNewTop =  (int)(pxDstRect.top - fNewOffsetUp);

                dstImageRect.set(nNewLeft,nNewTop,nNewLeft + nScaledW,nNewTop + nScaledH);
                srcImageRect.set(0,0,mSizeWidth,mSizeHeight);
                DrawOneImage(canvas,dstImageRect,srcImageRect,ImageRepeatType.NoRepeat);
            }
            canvas.restore();
        }else if (imageRepeatType == ImageRepeatType.RepeatY){
            canvas.save();
            canvas.clipRect(pxDstRect.left,pxDstRect.top,pxDstRect.right,pxDstRect.bottom);

            // Vertical counterpart of RepeatX: the tile width is the destination width plus the
            // source left, the height follows the aspect ratio, and tiles stack downward. The left
            // shift here scales by widths, not heights.
            float fSour = (float)mSizeHeight / mSizeWidth;//源图片的高宽比例
            int nScaledW = pxDstRect.width() + pxSrcRect.left;//目的宽度为DrawRect的宽度 + SourceLeft
            int nScaledH = (int)(nScaledW * fSour);//目的高度为根据比例缩放
            int nTimes = (int)Math.floor(pxDstRect.height() / nScaledH)+2;//根据缩放的高度，计算缩放的数量

            float fSouLeft = (float)pxSrcRect.left / pxSrcRect.width();
            float fSouTop = (float)pxSrcRect.top / pxSrcRect.height();
            float fNewOffsetLeft = fSouLeft * pxDstRect.width();
            float fNewOffsetUp = fSouTop * pxDstRect.height();

            for (int i=0;i<nTimes;i++){
                Rect dstImageRect = new Rect();
                Rect srcImageRect = new Rect();

                int nNewLeft = (int)(pxDstRect.left - fNewOffsetLeft);
                int nNewTop =  (int)(pxDstRect.top + i * nScaledH - fNewOffsetUp);

                dstImageRect.set(nNewLeft,nNewTop,nNewLeft + nScaledW,nNewTop + nScaledH);
                srcImageRect.set(0,0,mSizeWidth,mSizeHeight);
                DrawOneImage(canvas,dstImageRect,srcImageRect,ImageRepeatType.NoRepeat);
            }
            canvas.restore();
        }else if (imageRepeatType == ImageRepeatType.RepeatXAndY){
            canvas.save();
            canvas.clipRect(pxDstRect.left,pxDstRect.top,pxDstRect.right,pxDstRect.bottom);

            // Tiles keep the bitmap's own size, two more than fit each way. They are shifted by
            // the source left and top, both divided by the source height and scaled by the
            // destination height.
            int nImageW = mSizeWidth;
            int nImageH = mSizeHeight;
            int nTimesW = (int)Math.floor(pxDstRect.width() / nImageW)+2;
            int nTimesH = (int)Math.floor(pxDstRect.height() / nImageH)+2;

            float fSouLeft = (float)pxSrcRect.left / pxSrcRect.height();
            float fSouTop = (float)pxSrcRect.top / pxSrcRect.height();
            int nNewOffsetLeft = (int)(fSouLeft * pxDstRect.height());
            int nNewOffsetUp = (int)(fSouTop * pxDstRect.height());

            for (int i=0;i<nTimesH;i++){
                for (int j=0;j<nTimesW;j++){
                    int nNewLeft = pxDstRect.left + j * nImageW - nNewOffsetLeft;
                    int nNewTop =  pxDstRect.top + i * nImageH - nNewOffsetUp;

                    Rect dstImageRect = new Rect();
                    Rect srcImageRect = new Rect();

                    dstImageRect.set(nNewLeft,nNewTop,nNewLeft + nImageW,nNewTop + nImageH);
                    srcImageRect.set(0,0,mSizeWidth,mSizeHeight);
                    DrawOneImage(canvas,dstImageRect,srcImageRect,ImageRepeatType.NoRepeat);
                }
            }
            canvas.restore();
        }
    }
    /**
     * Takes the save count on entry so the catch can unwind any saves a throw left open. Returns 0
     * on every path, drawn or not.
     */
    @Override
    public int OnDraw(Canvas canvas){
        int nSaveCount = canvas.getSaveCount();
        try {
            // These early returns come before any save, so they need no restore.
            if (mBitmap == null || mBitmap.isRecycled())
                return 0;

            int nSize = mBitmap.getWidth();
            int nLength = mBitmap.getHeight();
            if(nSize <= 0 || nLength <= 0)
                return 0;

            canvas.save();

            canvas.setMatrix(mMatrix);
            mPaint.setAntiAlias(true);
            mPaint.setColor(mColor);

            // A second save is made only for the rounded clip. The restore below tests the same
            // condition on the unchanged mRadius, so saves and restores stay paired.
            if (mRadius[0] > 0 && SupportRadius()){
                mPaint.setAntiAlias(true);
                canvas.save();
                mClipPath.reset();
                mClipPath.addRoundRect(pxDstRect.left,pxDstRect.top,pxDstRect.right,pxDstRect.bottom,mRadius[0],mRadius[1], Path.Direction.CW);
                canvas.clipPath(mClipPath);
            }

            // Assigns and tests in one step, so mIsSliceImage records which path this draw took.
            if (mIsSliceImage = IsSliceValid()){
                DrawSliceImage(canvas);
            }else {
                DrawNormalImage(canvas);
            }

            if (mRadius[0] > 0 && SupportRadius()){
                canvas.restore();
            }

            canvas.restore();

        }catch (Exception e){
            // Unwinds to the entry count, undoing however many saves the failed draw had made.
            canvas.restoreToCount(nSaveCount);
            PxLog.Error(String.format("DrawImage err: %s",e.getMessage()));
        }
        return 0;
    }

    /**
     * Reads fields in this fixed order from the position set by Reset, so the order must match the
     * record's layout. Returns what GetOffsetLength reports after the last read.
     */
    @Override
    public int UpdateData(byte[] buf, int offset){
        Reset(offset);
        mImageId = ParseInt(buf);
        ParseMatrix(mMatrix,buf);
        ParseRect(pxDstRect,buf);
        ParseRect(pxSrcRect,buf);
        mColor = ParseColor(buf);
        ParseRadius(mRadius,buf);
        ParseImageSlice(buf,mSliceImage);

        mRepeat = ParseByte(buf);

        // When the id is unknown, the previous bitmap and its sizes stay in place. An image
        // without pixels yet leaves a null bitmap, which OnDraw skips.
        PxCanvasImage pxCanvasImage = PxCanvasMgr.Ptr().GetImageById(mImageId);
        if (pxCanvasImage != null && (mBitmap = pxCanvasImage.GetBitmap()) != null){
            mSizeWidth = mBitmap.getWidth();
            mSizeHeight = mBitmap.getHeight();
        }
        return GetOffsetLength();
    }
}
