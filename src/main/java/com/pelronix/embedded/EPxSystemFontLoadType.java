package com.pelronix.embedded;

/**
 * How the engine loads system fonts. StartUp sends the ordinal to native.
 */
public enum EPxSystemFontLoadType {
    EPxSystemFontLoadAll
}
