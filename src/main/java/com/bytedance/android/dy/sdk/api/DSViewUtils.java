/*
 * Sets the visibility of the view with the given id under parent, and does nothing when the parent
 * or the child is missing.
 */
package com.bytedance.android.dy.sdk.api;

import android.view.View;

public class DSViewUtils {

    public static void setVisibility(View parent, int id, int visibility) {
        if (parent == null) {
            return;
        }
        View targetView = parent.findViewById(id);
        if (targetView == null) {
            return;
        }
        targetView.setVisibility(visibility);
    }

}
