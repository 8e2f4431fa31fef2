package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Canvas;

/**
 * One draw record: its type code, its drawing, and its parse from the paint buffer (returning the
 * bytes read).
 */
public interface PxDrawItemBase {
    int Type();
    int OnDraw(Canvas canvas);
    int UpdateData(byte[] buf, int offset);
}
