package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin open SDK's media object: the local paths or content URIs to share.
 */
public class ImageObject {
    public ArrayList<String> mImagePaths;
}
