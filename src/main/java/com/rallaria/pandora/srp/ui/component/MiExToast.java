/*
 * Shows one View as a TYPE_TOAST window through the application's WindowManager, with no timeout.
 * show adds the window once, hide removes it, and setGravity moves it in place while it is shown.
 * The window takes no focus and lets touches outside it pass to the windows behind.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * A toast-type window that stays until hidden, used for float panels on ROMs that refuse overlay
 * windows without permission.
 */
public class MiExToast {
    /**
     * Public layout parameters; changes made directly take effect on the next show or setGravity.
     */
    public WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final WindowManager mWindowManager;
    private View mView;
    private boolean mShowing;
    private int mDuration;

    public MiExToast(Context context) {
        // The application context is used, so the manager does not hold on to an Activity.
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        // The window never takes key focus, and touches outside its bounds go to the windows
        // behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        params.gravity = gravity;
        params.x = xOffset;
        params.y = yOffset;
        // Only a window that is shown can be relaid; otherwise the new values wait for show.
        if (mShowing) mWindowManager.updateViewLayout(mView, params);
    }

    public void show() {
        // A second show is ignored, and nothing is shown without a view.
        if (mShowing || mView == null) return;
        mWindowManager.addView(mView, params);
        mShowing = true;
    }

    public void hide() {
        if (!mShowing) return;
        mWindowManager.removeView(mView);
        mShowing = false;
    }
}
