/*
 * Receives the generated URL when openCamp finds no camp app installed.
 */
package com.tencent.gamehelper.open;

public interface OpenInnerBrowserHandler {

    void onOpenBrowser(String url);
}
