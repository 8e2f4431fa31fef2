/*
 * Adapts OpenInnerBrowserHandler to native code: each call forwards the URL together with the
 * stored native id.
 */
package com.tencent.gamehelper.open;

public class OpenInnerBrowserHandlerBridge implements OpenInnerBrowserHandler {

    private long nativeId = 0;

    public OpenInnerBrowserHandlerBridge(long nativeId) {
        this.nativeId = nativeId;
    }

    @Override
    public void onOpenBrowser(final String url) {
        nativeOnOpenBrowser(nativeId, url);
    }

    /**
     * Both destroy and finalize release the native handler for the same id.
     */
    public void destroy() {
        nativeReleaseHandler(nativeId);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            nativeReleaseHandler(nativeId);
        } finally {
            super.finalize();
        }

    }

    private static native void nativeOnOpenBrowser(final long nativeId, final String url);

    private static native void nativeReleaseHandler(final long nativeId);
}
