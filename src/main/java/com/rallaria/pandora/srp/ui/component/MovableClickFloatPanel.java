/*
 * Adds finger dragging and click detection to the position-remembering panel, plus placement from
 * code. onTouchEvent records the finger and window start on down, moves the window by the finger's
 * total displacement once it exceeds an 8 px slop while keeping it on screen, and treats an up
 * without a drag as a click routed to the onPanelClick hook. setPosition takes the panel center as
 * screen fractions, converts it to window offsets, and hides the view when a fraction lies outside
 * 0..1. lockMove freezes dragging while clicks are still detected.
 */
package com.rallaria.pandora.srp.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MovableClickFloatPanel extends MarkableFloatPanel {

    /**
     * Raw finger coordinates and window offsets captured on down; every move offset is measured
     * from these, not from the previous move.
     */
    private float mLastRawX, mLastRawY, mTouchStartX, mTouchStartY;

    /**
     * Cleared by any move beyond the slop, so the following up counts as the end of a drag rather
     * than a click.
     */
    private boolean mClickable = true;

    private boolean isLockMove = false;
    protected IRecorderProtocol mRecordMgr;

    public MovableClickFloatPanel(Context context) {
        super(context);
        unFocusWindow();
    }

    public void setRecordManager(IRecorderProtocol mgr) {
        mRecordMgr = mgr;
    }

    /**
     * Pixels in raw screen coordinates, not scaled by density.
     */
    private static final int TOUCH_SLOP = 8;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With isNeedPermissionPhone set, touches are not handled here, so the panel cannot be
        // dragged or clicked through this path.
        if(isNeedPermissionPhone){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                WindowManager.LayoutParams params = getAttributes();
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                mTouchStartX = params.x;
                mTouchStartY = params.y;
                // Returns false so the down is not consumed here.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                float offsetX = event.getRawX() - mLastRawX;
                float offsetY = event.getRawY() - mLastRawY;
                // Motion under 8 px on both axes counts as jitter and leaves a click possible.
                if (Math.abs(offsetX) < TOUCH_SLOP && Math.abs(offsetY) < TOUCH_SLOP) {
                    return false;
                }
                mClickable = false;
                // Example: window at (100, 200) and finger moved by (+30, -10) gives target (130,
                // 190).
                float targetX = mTouchStartX + offsetX;
                float targetY = mTouchStartY + offsetY;
                // A locked panel still marks the gesture as a drag, so no click fires, but the
                // window stays put.
                if (!isLockMove) {
                    updateViewPosition(targetX, targetY);
                }
                return false;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Up or cancel after a drag is consumed and re-arms clicks. Without a drag, only up
                // fires onPanelClick.
                if (!mClickable) {
                    mClickable = true;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onPanelClick();
                }
                return false;
            }

            case MotionEvent.ACTION_OUTSIDE: {
                onPanelOutSideClick();
                return false;
            }

            default:
                return false;

        }

    }

    /**
     * Empty hooks for subclasses; onPanelClick runs on an up that ends a gesture with no drag.
     */
    protected void onPanelClick() {

    }

    protected void onPanelOutSideClick() {


    }

    /**
     * Repeated calls do nothing more; the lock affects finger dragging only, not setPosition.
     */
    public void lockMove() {
        if (isLockMove) {
            return;
        }
        isLockMove = true;
    }

    public void unLockMove() {
        if (!isLockMove) {
            return;
        }
        isLockMove = false;
    }

    /**
     * x and y are the panel center as fractions of the screen; values below 0 or above 1 place it
     * at an edge and hide it.
     */
    public void setPosition(final float x, final float y) {

        try {
            // The layout update is handed to runOnUIThread, while hideOutOfScreen below runs
            // directly on the calling thread.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the update while the panel is not attached, since updateViewLayout
                        // needs a view added to the window manager.
                        if (!mAttached) {
                            return;
                        }
                        WindowManager.LayoutParams l = getAttributes();
                        Point inScreenPoint = getInScreenPosition(x, y);
                        l.x = inScreenPoint.x;
                        l.y = inScreenPoint.y;
                        getWindowManager().updateViewLayout(getViewContainer(), l);
                    }catch (Exception ex) {
                        LogUtil.e("MovableClickFloatPanel", ex.getMessage());
                    }
                }
            });
            hideOutOfScreen(x, y);
        } catch (Exception e) {
            LogUtil.e("MovableClickFloatPanel[setPosition]", e.getMessage(), e);
        }
    }

    // Converts a center position given as screen fractions into window coordinates.
    private Point getInScreenPosition(float fromCenterX, float fromCenterY) {
        // With the game activity available the math runs in dp from its display metrics: density 2
        // and a 1080 px width give 540 dp, a 100 px view is 50 dp, and center 0.5 gives 270-25=245
        // dp, or 490 px.
        int toX, toY;
        Activity mActivity = SRCommon.getGameActivity();

        if (mActivity != null) {
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            float density = dm.density;
            // Integer truncation of the screen size in dp drops any fractional dp before scaling
            // back to pixels.
            int screenWidthDp = (int) (dm.widthPixels / density);
            int screenHeightDp = (int) (dm.heightPixels / density);

            int viewWidthPx = getViewContainer().getMeasuredWidth();
            int viewHeightPx = getViewContainer().getMeasuredHeight();

            float viewWidthDp = viewWidthPx / density;
            float viewHeightDp = viewHeightPx / density;

            float targetXdp = screenWidthDp * fromCenterX - viewWidthDp / 2;
            float targetYdp = screenHeightDp * fromCenterY - viewHeightDp / 2;

            int targetXpx = (int) (targetXdp * density);
            int targetYpx = (int) (targetYdp * density);

            if (fromCenterX < 0) {
                toX = 0;
            } else if (fromCenterX <= 1) {
                toX = Math.max(0, targetXpx);
            } else {
                // Above 1 places the view flush with the right edge, and the y branch below does
                // the same for the bottom.
                toX = getScreenWidth() - viewWidthPx;
            }

            if (fromCenterY < 0) {
                toY = 0;
            } else if (fromCenterY <= 1) {
                toY = Math.max(0, targetYpx);
            } else {
                toY = getScreenHeight() - viewHeightPx;
            }

        } else {
            // Without an activity the same fraction math runs in pixels, but values above 1 put
            // the left or top edge at the screen size itself.
            if (fromCenterX < 0) {
                toX = 0;
            } else if (fromCenterX <= 1) {
                toX = (int) (getScreenWidth() * fromCenterX - getViewContainer().getMeasuredWidth() / 2);
                if (toX < 0) {
                    toX = 0;
                }
            } else {
                toX = getScreenWidth();
            }

            if (fromCenterY < 0) {
                toY = 0;
            } else if (fromCenterY <= 1) {
                toY = (int) (getScreenHeight() * fromCenterY - getViewContainer().getMeasuredHeight() / 2);
                if (toY < 0) {
                    toY = 0;
                }
            } else {
                toY = getScreenHeight();
            }
        }

        return new Point(toX, toY);
    }

    private void hideOutOfScreen(float x, float y) {
        // A GONE container keeps its visibility, and only the current position is saved.
        if (getViewContainer().getVisibility() == View.GONE) {
            LogUtil.i("MovableClickFloatPanel", "visible is gone!");
            saveMarkPosition();
            return;
        }
        // The panel is made invisible, though still laid out, when any fraction is outside 0..1,
        // and visible otherwise.
        if (x < 0
                || y < 0
                || x > 1
                || y > 1) {
            getViewContainer().setVisibility(View.INVISIBLE);
        } else {
            getViewContainer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clamps the target so the whole container stays on screen: on a 1080 px screen with width
     * 100, x=1050 becomes 980 and a negative x becomes 0.
     */
    private void updateViewPosition(float targetX, float targetY) {
        WindowManager.LayoutParams params = getAttributes();
        int oldX = params.x;
        int oldY = params.y;

        int toolbarWidth = getViewContainer().getMeasuredWidth();
        int toolbarHeight = getViewContainer().getMeasuredHeight();

        if (targetX < 0) {
            params.x = 0;
        } else if (targetX > (getScreenWidth() - toolbarWidth)) {
            params.x = getScreenWidth() - toolbarWidth;
        } else {
            params.x = (int) targetX;
        }

        if (targetY < 0) {
            params.y = 0;
        } else if (targetY > (getScreenHeight() - toolbarHeight)) {
            params.y = getScreenHeight() - toolbarHeight;
        } else {
            params.y = (int) targetY;
        }

        // updateViewLayout is called only when the clamped offsets actually changed.
        if (params.x != oldX || params.y != oldY) {
            try {
                getWindowManager().updateViewLayout(getViewContainer(), params);
            } catch (Exception e) {
                LogUtil.e("MovableClickFloatPanel[updateViewPosition]", e.getMessage(),e);
            }
        }
    }
}
