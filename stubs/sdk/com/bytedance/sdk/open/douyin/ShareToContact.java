package com.bytedance.sdk.open.douyin;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

/**
 * Stand-in for the Douyin open SDK's share-to-contact flow: media or a web page for a friend.
 */
public class ShareToContact {
    public static class Request {
        public MediaContent mMediaContent;
        public String mState;
        public Bundle extras;
        public ContactHtmlObject htmlObject;
    }
}
