/*
 * Receives typed text, with flags for end of input, lost focus and replacing.
 */
package com.pelronix.embedded;

public interface IPxInputTextListener {
    void OnInputText(String strNewText, boolean bEndInput, boolean bLostFocus, boolean bReplace);
}
