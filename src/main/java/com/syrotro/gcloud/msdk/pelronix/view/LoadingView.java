/*
 * Builds a full-size cover with a centred spinner, hidden until start() shows it. The static
 * current field lets start, cancel and destroy act on the newest cover without an instance. Each
 * new cover destroys the previous one first, so at most one is tracked. It shows nothing until the
 * caller has attached it with addViewToGroup.
 */
package com.syrotro.gcloud.msdk.pelronix.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

/**
 * The loading cover of the in-app browser: a spinner on the given colour over the page, one at a
 * time.
 */
public class LoadingView {
    private static LoadingView current;
    private final FrameLayout cover;

    /**
     * hexColor is the cover's colour, "#RRGGBB" or "RRGGBB".
     */
    public LoadingView(Activity activity, String hexColor) {
        destroy();
        cover = new FrameLayout(activity);
        try {
            // For example "FF0000" becomes "#FF0000". An unparsable colour is only logged, and the
            // spinner then shows over a cover with no background.
            cover.setBackgroundColor(Color.parseColor(hexColor.startsWith("#") ? hexColor : "#" + hexColor));
        } catch (IllegalArgumentException e) {
            MSDKLog.e("", "bad loading color " + hexColor);
        }
        cover.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cover.setVisibility(View.GONE);
        current = this;
    }

    public void addViewToGroup(ViewGroup group) {
        group.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void start() {
        if (current != null) {
            current.cover.setVisibility(View.VISIBLE);
        }
    }

    public static void cancel() {
        if (current != null) {
            current.cover.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the cover from whatever parent holds it and forgets it. Later start and cancel calls
     * then do nothing until a new LoadingView is made.
     */
    public static void destroy() {
        if (current != null && current.cover.getParent() != null) {
            ((ViewGroup) current.cover.getParent()).removeView(current.cover);
        }
        current = null;
    }
}
