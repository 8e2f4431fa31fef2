package com.bytedance.android.openlive.broadcast.api;

import android.view.View;

/**
 * Stand-in for the Douyin broadcast SDK's IBroadcastLocationView: a view the plugin provides.
 */
public interface IBroadcastLocationView {
    View getView();

    void release();
}
