package com.kwai.opensdk.sdk.model.socialshare;

/**
 * Stand-in for the Kwai open SDK's web page object.
 */
public class KwaiWebpageObject {
    public String webpageUrl;
}
