/*
 * Lets the SDK add extra parts to a request's URI through an optional implementation class loaded
 * by reflection. When that class is missing or does not implement IKwaiExtension, appendUri does
 * nothing.
 */
package com.kwai.opensdk.sdk.extension;

import android.net.Uri;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.utils.LogUtil;

public class KwaiExtensionProxy implements IKwaiExtension {
    private static final String TAG = "KwaiExtensionProxy";
    private IKwaiExtension mExtensionImpl = null;

    public KwaiExtensionProxy() {
        try {
            // Any failure to find or create the class is swallowed, which leaves mExtensionImpl
            // null.
            Object object = Class.forName("com.opensdk.extension.KwaiExtensionImpl").newInstance();
            if (object instanceof IKwaiExtension) {
                mExtensionImpl = (IKwaiExtension) object;
            }
        } catch (Exception e) {
            // do nothing
        }
        LogUtil.i(TAG, "Is extension implementation existed: " + (mExtensionImpl != null));
    }

    @Override
    public void appendUri(Uri.Builder builder, BaseReq req) {
        if (mExtensionImpl == null) {
            return;
        }
        mExtensionImpl.appendUri(builder, req);
    }
}
