/*
 * Panel variant whose window lets touches outside it pass to windows behind and sizes itself to
 * its content. When content changes, the container is measured against the screen size, exactly
 * for MATCH_PARENT dimensions and as an upper bound otherwise, and the window is set to wrap that
 * size.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class NotFullScreenFloatPanel extends FloatPanel {

    public NotFullScreenFloatPanel(Context context) {
        super(context);
        WindowManager.LayoutParams params = getAttributes();
        if (null != params) {
            // FLAG_NOT_TOUCH_MODAL sends touches outside the window to windows behind it instead
            // of this window taking them.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }

    @Override
    protected void onContentChange() {
        View child = mViewContainer.getWrappedChild();
        ViewGroup.LayoutParams params = child != null ? child.getLayoutParams() : null;
        // AT_MOST stays in effect when there is no child or it has no layout params.
        int widthMode = View.MeasureSpec.AT_MOST;
        int heightMode = View.MeasureSpec.AT_MOST;

        if (null != params) {
            widthMode = params.width == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            heightMode = params.height == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        }
        // Measuring here gives the container measured sizes right away, bounded by the screen
        // size.
        mViewContainer.measure(
                View.MeasureSpec.makeMeasureSpec(mScreenWidth,widthMode),
                View.MeasureSpec.makeMeasureSpec(mScreenHeight,heightMode));
        WindowManager.LayoutParams l = getAttributes();
        l.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        l.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
