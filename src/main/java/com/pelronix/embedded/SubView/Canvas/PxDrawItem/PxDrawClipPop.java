/*
 * Undoes the latest canvas save, ending the clip and matrix set by an earlier PxDrawClipPush; it
 * carries no data, so UpdateData consumes zero bytes.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;

import com.pelronix.embedded.PxLog;

public class PxDrawClipPop implements PxDrawItemBase{

    //// Defined PxDrawItemBase

    @Override
    public int Type() {
        return 3;
    }

    @Override
    public int OnDraw(Canvas canvas) {
        try {
            canvas.restore();
        } catch (Exception e) {
            PxLog.Error(String.format("ClipPop err: %s", e.getMessage()));
        }
        return 0;
    }

    @Override
    public int UpdateData(byte[] ibs, int index) {
        return 0;
    }
}
