package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

/**
 * How an image fills its rect, by the ordinal in its draw record.
 */
public enum ImageRepeatType {
    NoRepeat,
    RepeatX,
    RepeatY,
    RepeatXAndY
}
