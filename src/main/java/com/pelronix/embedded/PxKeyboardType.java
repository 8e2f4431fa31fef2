package com.pelronix.embedded;

/**
 * Cover opens the floating editor activity over the game; NoCover types into a hidden edit text.
 */
public enum PxKeyboardType {
    Cover,
    NoCover
}
