package com.rallaria.pandora.srp.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallaria.pandora.srp.ui.dialog.SupportDialog;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class FloatPanel implements KeyEvent.Callback, FloatViewContainer.FloatContainerListener {

    private static final String TAG = "PSR FloatPanel";
    public static final int RESULT_CANCELED = 0;
    protected static final int DELAY_DEFAULT = 500;

    public boolean isNeedPermissionPhone = false;

    private FloatViewIntent mIntent;
    private boolean mCreated;
    protected boolean mAttached;
    private boolean mFinished;
    private boolean mShowing;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private volatile boolean mCalled;

    private volatile boolean mFinishOnTouchOutside;

    private Handler mUIHandler;

    private OnKeyListener mOnKeyListener;
    FloatViewContainer mViewContainer;
    WindowManager mWindowManager;
    private final WindowManager.LayoutParams mWindowAttributes = new WindowManager.LayoutParams();
    private MiExToast miToast;

    private int mResultCode = RESULT_CANCELED;
    private Intent mResultData = null;

    private boolean mActivityDialogMode;

    /**
     * Hides status and navigation bars, lays content out behind them, and uses sticky immersive so
     * the bars auto-hide again after a swipe.
     */
    private static final int mDefaultSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;//沉浸式状态栏

    /**
     * 可获取焦点
     */
    private final int FOCUS = 1;
    /**
     * 不可获取焦点
     */
    private final int NOT_FOCUS = 0;
    /**
     * 是否可获取焦点,默认为-1
     */
    private int windowFocusableCache = -1;

    private SparseArray<ManagedDialog> mManagedDialogs;

    int mScreenWidth,mScreenHeight;
    private DisplayMetrics mDisplayMetrics;

    public FloatPanel(Context context) {
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mUIHandler = new Handler(Looper.getMainLooper());
        mViewContainer = new FloatViewContainer(context);
        mViewContainer.setFloatContainerListener(this);

        // With a game activity, its window manager is used and the panel becomes an application
        // window on that activity (activity dialog mode). Otherwise the context's window manager
        // is used with a TYPE_TOAST window.
        Activity gameActivity = SRCommon.getGameActivity();
        mWindowManager = gameActivity != null ? gameActivity.getWindowManager() : null;
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            mActivityDialogMode = true;
        }

        // Real metrics include system bar areas. They must be read before setOrientation, which
        // derives the screen size from them.
        mDisplayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);

        setOrientation(null);

        // The permission check only happens outside activity dialog mode. In activity mode
        // isNeedPermissionPhone stays false, so the MiExToast path is never taken.
        if (!mActivityDialogMode) {
            isNeedPermissionPhone = FloatPanelUtil.isNeedPermissionPhone(context);
        }
        if (isNeedPermissionPhone) {
            initMiExToast(context);
        } else {
            LogUtil.i(TAG, "initFloatViewContainer is called!");
            initFloatViewContainer(context);
        }
    }

    /**
     * Metrics are read once in init. Here only width and height are swapped to match the
     * orientation. Example: metrics 1080x2340 in landscape give width 2340 and height 1080, and in
     * portrait 1080 and 2340. If config is null and there is no game activity, the sizes stay
     * unchanged (0 on first call).
     */
    protected void setOrientation(Configuration config) {
        if (config == null) {
            Activity activity = SRCommon.getGameActivity();
            if (activity == null) {
                LogUtil.e(TAG, "please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }

            config = activity.getResources().getConfiguration();
        }

        switch (config.orientation){
            case Configuration.ORIENTATION_LANDSCAPE:{
                mScreenWidth = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
            } break;
            case Configuration.ORIENTATION_PORTRAIT:{
                mScreenWidth = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
            } break;
            // Undefined or square orientation keeps the raw metric values.
            default:{
                mScreenWidth = mDisplayMetrics.widthPixels;
                mScreenHeight = mDisplayMetrics.heightPixels;
            } break;
        }
    }

    protected int getScreenWidth(){
        return mScreenWidth;
    }
    protected int getScreenHeight(){
        return mScreenHeight;
    }

    private void initFloatViewContainer(Context context) {

        mWindowAttributes.x = 0;
        mWindowAttributes.y = 0;
        mWindowAttributes.format = PixelFormat.RGBA_8888;
        mWindowAttributes.gravity = Gravity.TOP | Gravity.LEFT;
        if (mActivityDialogMode) {
            mWindowAttributes.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            mWindowAttributes.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if (mActivityDialogMode) {
            // 沿用游戏界面的SystemUI可见性，取不到时使用默认值
            int systemUiVisibility = FloatPanelUtil.getUnityPlayerSystemUiVisibility();
            LogUtil.i(TAG, "systemUiVisibility:" + systemUiVisibility);
            // -1 means the game's visibility could not be obtained.
            if (systemUiVisibility == -1) {
                systemUiVisibility = mDefaultSystemUiVisibility;
                LogUtil.i(TAG, "systemUiVisibility original:" + systemUiVisibility);
            }

            mWindowAttributes.systemUiVisibility = systemUiVisibility;
        }

        // Activity mode uses FLAG_FULLSCREEN; toast mode uses FLAG_LAYOUT_IN_SCREEN. Both fill the
        // screen with MATCH_PARENT.
        mWindowAttributes.flags = (mActivityDialogMode ?
                WindowManager.LayoutParams.FLAG_FULLSCREEN :
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mWindowAttributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        mWindowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowAttributes.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * activity悬浮窗需要设置这个
     */
    public void setDefaultSystemUiVisibility() {
        mWindowAttributes.systemUiVisibility = mDefaultSystemUiVisibility;
    }

    /**
     * 获取焦点
     */
    protected void focusWindow(){
        //0x00000008/WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        mWindowAttributes.flags = (mWindowAttributes.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        LogUtil.i(TAG,getClass().getSimpleName()+" focusWindow is called! ");
    }

    /**
     * 失去焦点
     */
    protected void unFocusWindow(){
        //0x00000008/WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        mWindowAttributes.flags = (mWindowAttributes.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        LogUtil.i(TAG,getClass().getSimpleName()+" unFocusWindow is called! ");
    }

    /**
     * 获取当前Window焦点状态
     * @return
     */
    private int getWindowFocusStatus(){
        if(mWindowAttributes == null){
            return -1;
        }
        //0x00000008/WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        boolean isFocus = ((mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return isFocus ? FOCUS : NOT_FOCUS;
    }

    /**
     * 刷新window,此时就会应用最新的window属性。
     */
    private void refreshWindowAttributes(){
        // updateViewLayout is valid only while the container is attached. The
        // IllegalArgumentException it throws for a detached view is logged, not rethrown.
        if(mWindowAttributes != null && !mFinished && mAttached) {
            try {
                mWindowManager.updateViewLayout(mViewContainer, mWindowAttributes);
                LogUtil.i(TAG,"refreshWindowAttributes is called! isfocusable:"+getWindowFocusStatus());
            }catch (IllegalArgumentException e){
                LogUtil.e(TAG,"refreshWindowAttributes fail because: "+e.getMessage());
            }
        }
    }

    /**
     * Sets the cutout mode only on the attributes object. It must run before show() adds the view,
     * or be followed by a layout update, to affect an attached window. In toast mode
     * getAttributes() returns the toast's params, which may be null, hence the check.
     */
    protected void fixAndroidPDisplayCutout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getAttributes();
            if (lp != null) {
                // 全屏贴边Dialog支持部分区域是安全区域，部分区域是非安全区域(每个异形屏在不同方向下的非安全区域可能不同)。
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
    }

    private void initMiExToast(Context context) {
        LogUtil.i(TAG, "initMiExToast");
        miToast = new MiExToast(context);
        miToast.setDuration(Toast.LENGTH_SHORT);
    }

    public FloatViewIntent getIntent() {
        return mIntent;
    }

    public void setIntent(FloatViewIntent intent) {
        mIntent = intent;
    }

    public View getViewContainer() {
        return mViewContainer;
    }

    public void setGravity(int gravity,int xOffset,int yOffset){
        miToast.setGravity(gravity,xOffset,yOffset);
    }

    void dispatchOnCreate() {
        // Checked here and again inside the action, because calls from background threads may
        // queue several posts before the first one runs.
        if (!mCreated) {
            runOnUIThread(mCreateAction);
        }
    }

    void dispatchOnStart() {
        runOnUIThread(mStartAction);
    }

    void dispatchOnStop() {
        runOnUIThread(mStopAction);
    }

    void dispatchOnDestroy() {
        runOnUIThread(mDestroyAction);
    }

    void dispatchOnNewIntent(final FloatViewIntent intent) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onNewIntent(intent);
            }
        });
    }

    void dispatchPanelResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onFloatPanelResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * 回调主函数，并检查super.onXxx()
     */
    private Runnable mCreateAction = new Runnable() {
        @Override
        public void run() {
            if (!mCreated) {
                mCalled = false;
                onCreate();
                checkSuperMethodCalled("onCreate()");
                mCreated = true;
            }
        }
    };

    private Runnable mStartAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStart();
            checkSuperMethodCalled("onStart()");
        }
    };

    private Runnable mStopAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStop();
            checkSuperMethodCalled("onStop()");
        }
    };

    private Runnable mDestroyAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onDestroy();
            checkSuperMethodCalled("onDestroy()");
        }
    };

    private Runnable mShowAction = new Runnable() {
        @Override
        public void run() {
            if (isNeedPermissionPhone) {
                showMiExToast();
            } else {
                showInner();
            }
        }
    };

    private Runnable mFinishAction = new Runnable() {
        @Override
        public void run() {
            if (isNeedPermissionPhone) {
                finishMiInner();
            } else {
                finishInner();
            }
        }
    };

    /**
     * 确保子类重写onXxx做的第一件事是调用super.onXxx()
     */
    protected void onCreate() {
        mCalled = true;
    }

    protected void onStart() {
        mCalled = true;
    }

    protected void onStop() {
        mCalled = true;
    }

    protected void onDestroy() {
        mCalled = true;

        // Dismisses every managed dialog still showing and drops the map. A later showDialog
        // creates new dialogs through onCreateDialog.
        if (mManagedDialogs != null) {
            final int numDialogs = mManagedDialogs.size();
            for (int i = 0; i < numDialogs; i++) {
                final ManagedDialog md = mManagedDialogs.valueAt(i);
                if (md.mDialog.isShowing()) {
                    md.mDialog.dismiss();
                }
            }
            mManagedDialogs = null;
        }
    }

    /**
     * 切换到其他FloatPanel时的返回数据，本方法由dispatchOnNewIntent调用
     */
    protected void onNewIntent(FloatViewIntent intent) {

    }

    /**
     * 切换到其他FloatPanel后返回结果，本方法由dispatchPanelResult调用
     */
    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * OnActivityResult的回调
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * 展示FloatPanel
     */
    public void show() {
        runOnUIThread(mShowAction);
    }

    /**
     * 隐藏FloatPanel
     */
    public void hide() {
        hide(true);
    }

    private void showMiExToast() {
        if (mViewContainer == null) {
            return;
        }
        // Already showing: only make the view visible again, without a second onStart.
        if (mShowing) {
            mViewContainer.setVisibility(View.VISIBLE);
            return;
        }
        dispatchOnCreate();
        dispatchOnStart();
        if (miToast == null) {
            return;
        }
        miToast.setView(mViewContainer);
        miToast.show();
        mShowing = true;
        mViewContainer.setVisibility(View.VISIBLE);
    }

    private void showInner() {
        if (mViewContainer == null) {
            return;
        }
        if (mShowing) {
            mViewContainer.setVisibility(View.VISIBLE);
            return;
        }

        dispatchOnCreate();
        dispatchOnStart();

        // A panel finished before or during the onCreate/onStart above is not added to the window
        // manager.
        if (mFinished) {
            finishInner();
            return;
        }

        if (!mAttached) {
            WindowManager.LayoutParams attributes = getAttributes();
            // If addView throws, mShowing and mAttached stay false, so a later show() tries
            // addView again. The view is still set VISIBLE before the exception propagates.
            try {
                mWindowManager.addView(mViewContainer, attributes);
                mShowing = true;
                mAttached = true;
            } finally {
                mViewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // A panel that was hidden with manual == false stayed attached and visible but lost
            // focus. On reshow, focus is given back after DELAY_DEFAULT (500 ms), and the cache is
            // reset to -1 so it is restored only once.
            mShowing = true;
            if (windowFocusableCache == FOCUS){
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        focusWindow();
                        refreshWindowAttributes();
                        windowFocusableCache = -1;
                    }
                },DELAY_DEFAULT);
            }
        }

        mViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 销毁FloatPanel
     */
    public void finish() {
        runOnUIThread(mFinishAction);
    }

    private void finishMiInner() {
        if (mViewContainer == null || mFinished) {
            return;
        }
        dispatchOnDestroy();
        // onDestroy is dispatched even when there is no toast, but then mFinished stays false.
        if (miToast == null) {
            return;
        }
        miToast.hide();
        mFinished = true;
        mShowing = false;
    }

    private void finishInner() {
        if (mViewContainer == null || mFinished) {
            return;
        }
        try {
            if (mAttached) {
                // removeViewImmediate detaches the view before returning, so the window is gone by
                // the time onDestroy runs below.
                mWindowManager.removeViewImmediate(mViewContainer);
            }
            mFinished = true;
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage(), e);
        } finally {
            // Runs onDestroy synchronously, even if removing the view threw. In that case
            // mFinished stays false, so a later finish() runs onDestroy again.
            mDestroyAction.run();//同步调用销毁。
            mShowing = false;
            mAttached = false;
        }
    }

    void hide(final boolean manual) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (isNeedPermissionPhone) {
                    hideMiInner(manual);
                } else {
                    hideInner(manual);
                }
            }
        });
    }

    private void hideMiInner(boolean mauanl) {
        mShowing = false;
        if (mViewContainer == null || mViewContainer.getVisibility() == View.GONE) {
            return;
        }
        mViewContainer.setVisibility(View.GONE);
        dispatchOnStop();
    }

    private void hideInner(boolean mauanl) {
        // Cleared before the visibility check, so isShowing() reports false even when the view was
        // already GONE. onStop is dispatched only when the view was not GONE.
        mShowing = false;
        if (mViewContainer != null && mViewContainer.getVisibility() != View.GONE) {
            // A non-manual hide keeps the view attached and visible and only makes the window not
            // focusable. The previous focus state is saved in windowFocusableCache so showInner
            // can restore it. A manual hide sets the view to GONE instead.
            if (!mauanl) {
                windowFocusableCache = getWindowFocusStatus();
                if (windowFocusableCache == FOCUS){
                    unFocusWindow();
                    refreshWindowAttributes();
                }
            } else {
                mViewContainer.setVisibility(View.GONE);
            }

            dispatchOnStop();
        }

        LogUtil.i(TAG,"hideInner:"+mauanl);
    }

    /**
     * Finds a view that was identified by the id attribute
     * from the XML that was processed in {@link #onCreate}.
     *
     * @return The view if found or null otherwise.
     */
    public View findViewById(int id) {
        return mViewContainer.findViewById(id);
    }

    /**
     * Use relative resource id analogue to setContentView()
     * Note: after calling this function,{@link #onContentChange()} will be called.
     */
    public void setContentView(final int layoutResID) {
        mViewContainer.setContentView(layoutResID);
        onContentChange();
    }

    /**
     * Use absolute view analogue to setContentView()
     * Note: after calling this function, {@link #onContentChange()} will be called.
     */
    public void setContentView(final View view) {
        mViewContainer.setContentView(view);
        onContentChange();
    }

    /**
     * Use absolute view analogue to setContentView()
     * Note: after calling this function,
     * {@link #onContentChange()} will be called.
     */
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        mViewContainer.setContentView(view, params);
        onContentChange();
    }

    /**
     * 设置DialogView的背景图
     *
     * @param resid 背景图的图片id
     */
    protected void setBackgroundResource(final int resid) {
        mViewContainer.setBackgroundResource(resid);
    }

    /**
     * 设置DialogView的背景图
     *
     * @param background 背景图的图片 Drawable
     */
    protected void setBackground(final Drawable background) {
        mViewContainer.setBackgroundDrawable(background);
    }

    /**
     * contentView变化之后，需要变化的地方写在这个方法中，比如dialog需要刷新window的大小
     * and it will be called at {@link #setContentView(View)} and
     * {@link #setContentView(int)}.
     */
    protected void onContentChange() {
    }

    /**
     * Called to process key events.  You can override this to intercept all
     * key events before they are dispatched to the window.  Be sure to call
     * this implementation for key events that should be handled normally.
     *
     * @param event The key event.
     * @return Return &lt;code&gt;true&lt;/code&gt; if this event was consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees the key first. event.dispatch then routes to
        // onKeyDown/onKeyUp/onKeyLongPress of this panel, using the container's dispatcher state
        // so long-press and tracking work. With no container the state is null.
        if (mOnKeyListener != null && mOnKeyListener.onKey(event.getKeyCode(), event)) {
            return true;
        }
        return event.dispatch(this, mViewContainer != null ? mViewContainer.getKeyDispatcherState() : null, this);
    }

    /**
     * Called to process touch screen events.  You can override this to
     * intercept all touch screen events before they are dispatched to the
     * window.  Be sure to call this implementation for touch screen events
     * that should be handled normally.
     *
     * @param ev The touch screen event.
     * @return boolean Return true if this event was consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return onTouchEvent(ev);
    }

    @Override
    public void onTouchOutside() {
        if (mFinishOnTouchOutside) {
            finish();
        }
    }

    /**
     * Called when a touch screen event was not handled by any of the views
     * under it.  This is most useful to process touch events that happen
     * outside of your window bounds, where there is no view to receive it.
     *
     * @param event The touch screen event being processed.
     * @return Return true if you have consumed the event, false if you haven't.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Consume changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        setOrientation(newConfig);
    }

    /**
     * Set the key event listener to be registered for this FloatPanel's content.
     *
     * @param listener The key event listener to use. This will be invoked
     *                 before the key event is given to the window.
     */
    public void setOnKeyListener(OnKeyListener listener) {
        mOnKeyListener = listener;
    }

    public LayoutInflater getLayoutInflater() {
        // Created on first use from the panel's context and then reused.
        if (mLayoutInflater == null) {
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        return mLayoutInflater;
    }

    public Context getContext() {
        return mContext;
    }

    public void setAttributes(WindowManager.LayoutParams params) {
        if (isNeedPermissionPhone) {
            miToast.params = params;
        } else {
            // copyFrom writes into the held object, so later flag edits and
            // refreshWindowAttributes still act on the same instance. In toast mode the given
            // object itself is stored.
            mWindowAttributes.copyFrom(params);
        }
    }

    public final WindowManager.LayoutParams getAttributes() {
        if (isNeedPermissionPhone) {
            return miToast.params;
        } else {
            return mWindowAttributes;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking the BACK press lets onKeyUp act only on a release that follows a press seen
        // here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // An untracked or cancelled BACK release does not finish the panel.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Sets whether this FloatPanel is finished when touched outside the window's
     * bounds. If set to true, the FloatPanel will be finished when touched outside the window.
     */
    public void setFinishOnTouchOutside(boolean finish) {
        if (finish == mFinishOnTouchOutside) {
            return;
        }

        // FLAG_WATCH_OUTSIDE_TOUCH makes outside touches reach the container, which calls
        // onTouchOutside. Only the attributes are changed; an attached window keeps its old flags
        // until its layout is updated.
        if (finish) {
            getAttributes().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }

        if (!finish) {
            getAttributes().flags &= ~(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        mFinishOnTouchOutside = finish;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * Called when the back key has been released and not handled by any of the
     * views inside of the FloatPanel.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns true if the FloatPanel is finishing.
     *
     * @return True if the FloatPanel is finishing.
     */
    public boolean isFinishing() {
        return mFinished;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    public final void setResult(int resultCode) {
        // Code and data are set together under this panel's lock. The one-argument form clears any
        // earlier data.
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = null;
        }
    }

    public final void setResult(int resultCode, Intent data) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    private void checkSuperMethodCalled(final String method) {
        if (!mCalled) {
            throw new RuntimeException(
                    "FloatPanel " + getClass().getName() +
                            " did not call through to super." + method);
        }
    }

    /**
     * Callback for creating dialogs that are managed by the FloatPanel.
     * The default implementation returns null.
     * If you are using {@link #showDialog(int)} then you can use this method to control
     * the creation of Dialogs.
     *
     * @param id The id of the dialog to be created.
     * @return The newly created Dialog OR null if no Dialog is created.
     */
    protected SupportDialog onCreateDialog(int id) {
        return null;
    }

    protected SupportDialog onCreateDialog(int id, Bundle args) {
        return onCreateDialog(id);
    }

    /**
     * Simple version of {@link #showDialog(int, Bundle)} that does not
     * take any arguments.  Simply calls {@link #showDialog(int, Bundle)}
     * with null arguments.
     */
    public final void showDialog(int id) {
        showDialog(id, null);
    }

    /**
     * Show a Dialog. This creates the Dialog if needed by calling onCreateDialog(int, Bundle).
     *
     * @param id   The id of the dialog.
     * @param args The dialog arguments.  Note that you can only count on them being used the
     *             first time you show a dialog.  After that, the dialog instance will be
     *             re-used.
     * @return Returns true if create Dialog successfully.
     */
    public final boolean showDialog(int id, Bundle args) {
        if (mManagedDialogs == null) {
            mManagedDialogs = new SparseArray<ManagedDialog>();
        }
        ManagedDialog md = mManagedDialogs.get(id);
        // A dialog is created once per id and then reused, so args reach onCreateDialog only on
        // the first show. When onCreateDialog returns null nothing is cached and false is
        // returned, so the next call tries again.
        if (md == null) {
            md = new ManagedDialog();
            md.mDialog = createDialog(id, null, args);
            if (md.mDialog == null) {
                return false;
            }
            mManagedDialogs.put(id, md);
        }

        md.mArgs = args;
        md.mDialog.show();
        return true;
    }

    /**
     * Dismiss a Dialog that was showing via showDialog(id). The dialog stays managed;
     * call removeDialog(id) to remove it.
     *
     * @param id The id of the managed dialog.
     */
    public final void dismissDialog(int id) {
        if (mManagedDialogs == null) {
            return;
        }
        ManagedDialog md = mManagedDialogs.get(id);
        if (md == null) {
            return;
        }
        md.mDialog.dismiss();
    }

    private SupportDialog createDialog(Integer dialogId, Bundle state, Bundle args) {
        final SupportDialog dialog = onCreateDialog(dialogId, args);
        if (dialog == null) {
            return null;
        }

        return dialog;
    }

    /**
     * Remove the given dialog from the list of managed dialogs.  If the dialog
     * is currently shown, it will be dismissed.
     *
     * @param id The id of the managed dialog.
     */
    public final void removeDialog(int id) {
        if (mManagedDialogs != null) {
            final ManagedDialog md = mManagedDialogs.get(id);
            if (md != null) {
                md.mDialog.dismiss();
                mManagedDialogs.remove(id);
            }
        }
    }

    public boolean isManualManage() {
        return false;
    }

    /**
     * 权限请求结果回调
     * @param requestCode request code
     * @param permissions format:new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
     * @param grantResults format as permissions format:new int[]{PackageManager.PERMISSION_GRANTED}
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }



    private static class ManagedDialog {
        SupportDialog mDialog;
        Bundle mArgs;
    }

    public interface OnKeyListener {
        /**
         * Called when a hardware key is dispatched to the view. This allows listeners to
         * get a chance to respond before the target view.
         * Key presses in software keyboards will generally NOT trigger this listener,
         * although some may elect to do so in some situations. Do not assume this
         * event originates from a hardware key.
         * <p>
         * Key presses in software input methods will generally not trigger the methods of this
         * listener.
         *
         * @param keyCode The integer keycode for this event.
         * @param event   The KeyEvent object containing full information about
         *                the event.
         * @return True if the listener has consumed the event, false otherwise.
         */
        boolean onKey(int keyCode, KeyEvent event);
    }

    /**
     * 在主线程调用时直接执行action，否则投递到主线程Handler执行
     */
    public void runOnUIThread(Runnable action) {
        if (action == null) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mUIHandler.post(action);
        }
    }

    /**
     * Always posts, even on the main thread, so the action runs no earlier than delayMills from
     * now.
     */
    public void runOnUIThread(Runnable action, long delayMills) {
        if (action == null) {
            return;
        }
        mUIHandler.postDelayed(action, delayMills);
    }
}
