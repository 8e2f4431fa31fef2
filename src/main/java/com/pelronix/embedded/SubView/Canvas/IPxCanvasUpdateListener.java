package com.pelronix.embedded.SubView.Canvas;

/**
 * Told when new draw data has arrived and the view must redraw.
 */
public interface IPxCanvasUpdateListener {
    void OnNeedUpdate();
}
