package com.tencent.smtt.export.external.interfaces;

/**
 * Stand-in for the X5 (TBS) web view SDK: the answer to a page's prompt, on the system web view's.
 */
public class JsPromptResult extends JsResult {
    public JsPromptResult(android.webkit.JsPromptResult result) {
        super(result);
    }

    public void confirm(String value) {
        ((android.webkit.JsPromptResult) result).confirm(value);
    }
}
