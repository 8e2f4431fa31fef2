package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

/**
 * Stand-in for the Kwai open SDK's media of a post: the files, the "#tag" text and whether the app
 * may fall back to another page.
 */
public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    public String mTag;
    public boolean mDisableFallback;
}
