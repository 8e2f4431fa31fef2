/*
 * Hosts one content view for a floating panel and offers key, touch and configuration events to an
 * optional listener before normal FrameLayout dispatch. A down that lands more than 5 px past the
 * content's right or bottom edge, or left of or above the container origin, is reported once
 * through onTouchOutside, and the rest of that gesture is swallowed, tracked by isOutSide across
 * events. setContentView clears existing children first, so getWrappedChild, which the bounds test
 * relies on, sees the latest content view.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class FloatViewContainer extends FrameLayout {

    /**
     * Callbacks the owning panel implements; the two dispatch methods return true to consume an
     * event and stop default dispatch.
     */
    public interface FloatContainerListener {

        boolean dispatchKeyEvent(KeyEvent event);

        boolean dispatchTouchEvent(MotionEvent ev);

        void onConfigurationChanged(Configuration newConfig);

        void onTouchOutside();

    }

    private FloatContainerListener mListener;
    /**
     * Set on each ACTION_DOWN and read by the later move, up and cancel events of the same
     * gesture.
     */
    private boolean isOutSide = false;

    public FloatViewContainer(Context context) {
        super(context);
    }

    public void setFloatContainerListener(FloatContainerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mListener != null && mListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isOutOfBounds(int x, int y) {
        final View wrappedView = getWrappedChild();
        if (wrappedView != null) {
            // Example: a child at x=0 with width 200 gives an outside touch from x=206 up, while
            // 205 still counts as inside. The left and top tests use -5 in container coordinates,
            // not the child's own position.
            return x < -5
                    || y < -5
                    || (x > (wrappedView.getX() + wrappedView.getWidth() + 5))
                    || (y > (wrappedView.getY() + wrappedView.getHeight() + 5));
        }
        // With no child there is nothing to be outside of, so the touch goes on to normal
        // dispatch.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    final int x = (int) ev.getX();
                    final int y = (int) ev.getY();
                    if (isOutOfBounds(x, y)) {
                        isOutSide = true;
                        mListener.onTouchOutside();
                        Log.i("FloatViewContainer", "ACTION_DOWN=====");
                        // Consuming the down keeps an outside gesture from reaching the listener's
                        // dispatchTouchEvent and the child views.
                        return true;
                    } else {
                        isOutSide = false;
                        if (mListener != null) {
                            // An inside down notifies the listener through onConfigurationChanged
                            // with a null configuration, so implementations must accept null.
                            mListener.onConfigurationChanged(null);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Swallows the rest of a gesture that began outside; the flag is reset only by
                    // the next down.
                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_UP=====");
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {

                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_MOVE=====");
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Events not swallowed above are offered to the listener first; super dispatch runs only
        // if it declines or no listener is set.
        if (mListener != null && mListener.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            mListener.onConfigurationChanged(newConfig);
        }
        postInvalidate();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Each call resets the Resources to a default Configuration with the current display
        // metrics, so lookups through this view are made against defaults rather than the device's
        // current configuration.
        Configuration config = new Configuration();
        config.setToDefaults();
        if (res != null) {
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        // Falls back to a second super call only when the first one returned null.
        return res != null ? res : super.getResources();
    }

    public void setContentView(int layoutResID) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, this);
    }

    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view without layout params fills the container.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        removeAllViews();
        addView(view, params);
    }

    /**
     * Content is held as the first child; returns null when the container is empty.
     */
    public View getWrappedChild() {
        if (getChildCount() <= 0) {
            return null;
        }
        return getChildAt(0);
    }

}
