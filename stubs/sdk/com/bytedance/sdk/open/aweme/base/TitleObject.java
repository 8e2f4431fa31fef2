package com.bytedance.sdk.open.aweme.base;

import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;

import java.util.ArrayList;

/**
 * Stand-in for the Douyin open SDK's title: title, short title and the hashtags marked in it.
 */
public class TitleObject {
    public String title;
    public String shortTitle;
    public final ArrayList<HashtagTitleMarker> markers = new ArrayList<>();

    public void addMarker(HashtagTitleMarker marker) {
        markers.add(marker);
    }
}
