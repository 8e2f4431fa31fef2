package com.pelronix.embedded.SubView;

/**
 * Pixel format of image data from native, by ordinal; images are read as packed RGBA.
 */
public enum EPxPixelFormat {
    EPxPixelFormatRGBA8888
}
