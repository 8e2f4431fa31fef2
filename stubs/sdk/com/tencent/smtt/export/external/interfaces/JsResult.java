package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 (TBS) web view SDK: the answer to a page's alert, on the system web view's.
 */
public class JsResult {
    final android.webkit.JsResult result;

    public JsResult(android.webkit.JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void cancel() {
        result.cancel();
    }
}
