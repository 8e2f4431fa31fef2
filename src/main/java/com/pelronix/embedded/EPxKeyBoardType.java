package com.pelronix.embedded;

/**
 * Keyboard kind a page asks for, by the ordinal native sends: PxInputSystem.EPxInputKeyBoard_Default
 * (0), _Number (1) and _Password (2).
 */
public enum EPxKeyBoardType {
    EPxKeyBoardTypeDefault,
    EPxKeyBoardTypeNumber,
    EPxKeyBoardTypePassword
}
