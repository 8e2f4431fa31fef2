package com.pelronix.embedded;

/**
 * A custom keyboard. It hands typed text back through the given listener.
 */
public interface IPxInputDelegate {
    boolean OnActivateInput(EPxKeyBoardType ePxKeyBoardType, String strDefaultText, String pszHintText, IPxInputTextListener listener);
    boolean OnDeactivateInput();
}
