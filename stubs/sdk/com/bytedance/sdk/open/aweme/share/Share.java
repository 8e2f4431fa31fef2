package com.bytedance.sdk.open.aweme.share;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin open SDK's share flow: the request to the edit or publish page.
 */
public class Share {
    public static class Request {
        public MediaContent mMediaContent;
        public boolean newShare;
        public String mState;
        public Bundle extras;
        public ArrayList<String> mHashTagList;
        public ShareParam shareParam;
        public boolean shareToPublish;
    }
}
