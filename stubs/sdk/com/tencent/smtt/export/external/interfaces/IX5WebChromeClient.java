package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 (TBS) web view SDK: the chrome client's callback types.
 */
public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
