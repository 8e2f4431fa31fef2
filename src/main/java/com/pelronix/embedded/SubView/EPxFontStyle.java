package com.pelronix.embedded.SubView;

/**
 * Font style by the ordinal native sends: 0 normal, 1 italic. The name is part of font keys.
 */
public enum EPxFontStyle {
    EPxFontStyleNormal,
    EPxFontStyleItalic
}
