package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

/**
 * A rect's border: one width and colour, rounded corners, or each side its own.
 */
public enum BorderType {
    Simple,
    Round,
    Colorful
}
