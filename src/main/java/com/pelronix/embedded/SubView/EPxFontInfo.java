package com.pelronix.embedded.SubView;

/**
 * Font metric native asks for, by ordinal.
 */
public enum EPxFontInfo {
    EPxFontInfoAscent,
    EPxFontInfoHeight,
    EPxFontInfoDrawSpaces,
    EPxFontInfoXHeight,
    EPxFontInfoDescent
}
