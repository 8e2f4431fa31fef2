package com.kwai.opensdk.sdk.extension;

import android.net.Uri;

import com.kwai.opensdk.sdk.model.base.BaseReq;

/**
 * Stand-in for the Kwai open SDK's extension point: adds to the URI of a request.
 */
public interface IKwaiExtension {
    void appendUri(Uri.Builder builder, BaseReq req);
}
