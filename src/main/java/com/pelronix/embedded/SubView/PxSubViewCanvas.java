/*
 * Hosts an embedded PixUI page inside an ordinary Android View that draws through a PxCanvas
 * rather than a Surface. Attaching the view to a window builds the canvas and a PxSubViewCtrl,
 * replays any URL recorded earlier by LoadUrl, and hooks layout and touch events. After that,
 * size, visibility, touch and draw callbacks are forwarded to the controller or the canvas.
 * Detaching destroys the controller and frees the canvas, except while a saved instance state is
 * pending, so that a restored view keeps its native page. The public load and message methods work
 * only once the controller exists; otherwise they log and return an error value.
 */
package com.pelronix.embedded.SubView;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.Canvas.IPxCanvasUpdateListener;
import com.pelronix.embedded.SubView.Canvas.PxCanvas;

/**
 *  基于PxCanvas实现PixUI的SubView
 */
public class PxSubViewCanvas  extends View {

    /*页面事件监听*/
    private IPxViewListener mIPxViewListener = null;
    /**
     * True only between a completed onCreate and the next onDestroy; LoadUrl and LoadData use it
     * to choose between loading now and the not-ready path.
     */
    private Boolean mBeViewLoaded;
    /*用于延迟加载*/
    private Boolean mBePreUrl;
    /**
     * Last URL given to LoadUrl. It stays set after a load, so each re-creation after a detach
     * loads it again until Close clears it.
     */
    private String mPreLoadUrl;
    /*Canvas-Only*/
    private PxCanvas mPxCanvas; // 画布管理对象
    /*是否处于保存状态*/
    private Boolean mBeSaveStatus;
    /*所有PixUI相关操作*/
    private PxSubViewCtrl mPxViewCtrl = null;

    /**
     * Read only when the controller is created, so SetSyncModule has an effect only before the
     * view is attached, or after a detach has destroyed the controller.
     */
    private boolean mBeAsync = false;

    /**
     * Kept so the layout listener is registered only once; onDestroy does not remove it, so it
     * survives detach and re-attach.
     */
    private OnLayoutChangeListener mLayoutListener = null;

    /**
     * Each constructor sets the same initial state; nothing native is created until the view is
     * attached to a window.
     */
    public PxSubViewCanvas(Context context) {
        super(context);
        this.mBeViewLoaded = false;
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        this.mPxCanvas = null;
        this.mBeSaveStatus = false;
        this.mPxViewCtrl = null;
        this.mBeAsync = false;
    }

    public PxSubViewCanvas(Context context, int width, int height) {
        super(context);
        this.mBeViewLoaded = false;
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        this.mPxCanvas = null;
        this.mBeSaveStatus = false;
        this.mPxViewCtrl = null;
        this.mBeAsync = false;
    }

    public PxSubViewCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mBeViewLoaded = false;
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        this.mPxCanvas = null;
        this.mBeSaveStatus = false;
        this.mPxViewCtrl = null;
        this.mBeAsync = false;
    }

    public PxSubViewCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mBeViewLoaded = false;
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        this.mPxCanvas = null;
        this.mBeSaveStatus = false;
        this.mPxViewCtrl = null;
        this.mBeAsync = false;
    }

    public PxSubViewCanvas(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mBeViewLoaded = false;
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        this.mPxCanvas = null;
        this.mBeSaveStatus = false;
        this.mPxViewCtrl = null;
        this.mBeAsync = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // While this flag is true, onDetachedFromWindow skips onDestroy, so the controller and
        // native view outlive the detach and onCreate reuses them on the next attach.
        this.mBeSaveStatus = true;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        // Redraws the retained canvas content, then clears the flag so that a later detach
        // destroys normally.
        invalidate();
        this.mBeSaveStatus = false;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == SCREEN_STATE_ON) {
            // Turning the screen on also clears the flag, so a saved state that is never restored
            // does not keep the native view alive past the next detach.
            this.mBeSaveStatus = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        /*处于保存状态时不销毁*/
        if (this.mBeSaveStatus == false) {
            // onDestroy leaves the recorded URL in place, so a later attach loads it again.
            this.onDestroy();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onCreate must run first so that onResume has a controller to resume; invalidate then
        // requests the first onDraw through the canvas.
        this.onCreate();
        this.onResume();
        this.invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // visibility belongs to changedView, which may be an ancestor, so this view's own
        // visibility is not checked here; onResume and onPause do nothing without a controller.
        if(visibility == View.VISIBLE){
            this.onResume();
        } else {
            this.onPause();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // This runs alongside onVisibilityChanged, so the controller may see the same pause or
        // resume from both callbacks.
        if(isVisible){
            this.onResume();
        } else {
            this.onPause();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onLayoutView also sends the size after layout, so PxUpdateSize may be called twice for
        // one change.
        this.onSizeUpdate(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first attach creates the canvas.
        if (this.mPxCanvas != null) {
            this.mPxCanvas.OnDraw(canvas);
        }
    }


    private void onCreate() {
        // Captured by the anonymous listeners below, which need this view rather than the inner
        // class's own this.
        PxSubViewCanvas canvas = this;
        /*创建Canvas画布对象*/
        if (this.mPxCanvas == null) {
            // Created once per view and kept across destroy, which only calls FreeAll; each native
            // update request becomes invalidate, which later reaches onDraw.
            this.mPxCanvas = new PxCanvas(new IPxCanvasUpdateListener() {
                @Override
                public void OnNeedUpdate() {
                    canvas.invalidate();
                }
            });
        }

        /*创建PxSubViewCtrl,接下来的操作都在PxSubViewCtrl*/
        if (this.mPxViewCtrl == null) {
            // The surface is null because drawing goes through mPxCanvas, passed as the draw
            // listener. The width and height can be 0 when attach comes before the first layout;
            // the controller then creates a 10 by 10 native view, and the layout listener sends
            // the real size afterwards.
            this.mPxViewCtrl = new PxSubViewCtrl(this.mIPxViewListener, this.mPxCanvas, null, this.getWidth(), this.getHeight(), 1.0f, this.mBeAsync);
            if (this.mBePreUrl == true) {
                // Replays a URL recorded by LoadUrl before this attach or before the previous
                // destroy.
                int nRet = this.mPxViewCtrl.PxLoadUrl(this.mPreLoadUrl);
                // Any non-zero result, whether -2 from the main-thread check or a native error
                // code, is reported to the listener as -2.
                if (nRet != 0) {
                    IPxViewListener pageListener = this.mIPxViewListener;
                    if (pageListener != null) {
                        pageListener.OnLoadComplete(this.mPreLoadUrl, -2);
                    }
                }
            }

            /*加载完成后，监听Layout事件*/
            this.mBeViewLoaded = true;
            // The null check keeps a re-created controller from adding a second layout listener.
            if (this.mLayoutListener == null) {
                this.mLayoutListener = new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        canvas.onLayoutView();
                    }
                };
                this.addOnLayoutChangeListener(this.mLayoutListener);
            }
            /*设置Touch监听事件*/
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // setOnTouchListener keeps only one listener, so setting it again on each
                    // creation adds no duplicate; the returned value decides whether the event is
                    // consumed.
                    return canvas.onTouch(event);
                }
            });

            IPxViewListener pageListener = this.mIPxViewListener;
            if (pageListener != null) {
                // Reported once the controller exists and the optional URL load has been started,
                // whatever the result of that load.
                pageListener.OnViewLoaded(0, "success");
            }
        }
    }

    private void onResume() {
        if (this.mPxViewCtrl != null) {
            this.mPxViewCtrl.PxResume();
        }
    }

    /**
     * 布局变化时更新页面尺寸
     **/
    public void onLayoutView() {
        // Called by the layout listener with the view's current size after layout.
        if (this.mPxViewCtrl != null) {
            this.mPxViewCtrl.PxUpdateSize(this.getWidth(), this.getHeight());
        }
    }

    private void onSizeUpdate(int w, int h, int oldw, int oldh) {
        if (this.mPxViewCtrl != null) {
            this.mPxViewCtrl.PxUpdateSize(w, h);
        }
    }

    private void onPause() {
        if (this.mPxViewCtrl != null) {
            this.mPxViewCtrl.PxPause();
        }
    }

    private void onDestroy() {
        if (this.mPxViewCtrl != null) {
            // The controller is dropped even if PxDestroy fails, so the next attach creates a new
            // native view.
            this.mPxViewCtrl.PxDestroy();
            this.mPxViewCtrl = null;
        }
        if (this.mPxCanvas != null) {
            // The canvas object itself is kept and reused by the next onCreate.
            this.mPxCanvas.FreeAll();
        }
        // With this false, LoadUrl records the URL for the next attach instead of loading it.
        this.mBeViewLoaded = false;
    }

    /**
     * 触屏事件处理
     **/
    private boolean onTouch(MotionEvent event) {
        // Without a controller the event is still reported as consumed.
        boolean bRet = true;
        if (mPxViewCtrl != null) {
            bRet = mPxViewCtrl.PxTouchEvent(event);
        }
        return bRet;
    }

    /**
     * 获取当前PxSubView的ID，未初始化时返回0
     **/
    public int GetPxViewId() {
        if (this.mPxViewCtrl != null) {
            return mPxViewCtrl.GetPxViewId();
        }
        return 0;
    }

    /**
     * 设置页面事件监听
     **/
    public void SetPxViewListener(IPxViewListener l) {
        // The listener is read only in onCreate, so a change made while attached takes effect at
        // the next attach.
        this.mIPxViewListener = l;
    }

    /**
     * 设置Touch事件发送方式，默认按鼠标事件发送；
     * @param beUseTouch true：按触摸事件发送，false：按鼠标事件发送
     * @return 成功为true，失败为false
     */
    public boolean SetTouchType(boolean beUseTouch) {
        // The choice lives in the controller and is lost when onDestroy drops it; a new controller
        // starts in mouse mode.
        if (this.mPxViewCtrl != null) {
            this.mPxViewCtrl.SetUseTouch(beUseTouch);
            return true;
        }
        return false;
    }

    /**
     *  设置消息中心的模式，是否为async，用于处理消息传递是异步的还是同步的，默认为同步的
     *  @param beAsync     true：异步，false：同步
     *  @return 成功为true，失败为false
     */
    public boolean SetSyncModule(boolean beAsync) {
        // Allowed only while no controller exists, because the mode is fixed when PxSubViewCtrl is
        // created.
        if (this.mPxViewCtrl == null) {
            this.mBeAsync = beAsync;
            return true;
        }
        return false;
    }

    /**
     * 加载PixUI页面，尚未创建完成时先记录url，待创建后再加载
     **/
    public int LoadUrl(String strUrl) {
        int nRet = -1;
        // The URL is recorded even when loading now, so it is reloaded if the view is destroyed
        // and attached again.
        if (this.mBeViewLoaded == true) {
            if (this.mPxViewCtrl != null) {
                this.mBePreUrl = true;
                this.mPreLoadUrl = strUrl;
                nRet = this.mPxViewCtrl.PxLoadUrl(strUrl);
            } else {
                PxLog.Error("PxSubViewCanvas LoadUrl Error not init");
            }
        } else {
            // Before attach the URL is only stored and 1 is returned; onCreate loads it later and
            // reports a failure through OnLoadComplete with -2.
            this.mBePreUrl = true;
            this.mPreLoadUrl = strUrl;
            nRet = 1;
            PxLog.Warn("PxSubViewCanvas wait OnCreate in Layout");
        }
        return nRet;
    }

    /**
     * strBaseDir一般为加载的url路径,包括文件名
     **/
    public int LoadData(byte[] dataArray, String strBaseDir) {
        // Unlike LoadUrl, data passed before the view is loaded is not stored; it is dropped and 1
        // is returned.
        int nRet = -1;
        if (this.mBeViewLoaded == true) {
            if (this.mPxViewCtrl != null) {
                nRet = this.mPxViewCtrl.PxLoadData(dataArray, strBaseDir);
            } else {
                PxLog.Error("PxSubViewCanvas LoadData Error not init");
            }
        } else {
            PxLog.Error("PxSubViewCanvas  LoadData not load");
            nRet = 1;
        }
        return nRet;
    }


    /**
     * 发送消息字符串，目标为自身
     */
    public int PostMessage(String strMessage) {
        // Returns -1 without a controller; otherwise it returns the controller's result, which is
        // -2 when called off the main thread.
        if (this.mPxViewCtrl != null) {
            return this.mPxViewCtrl.PxPostMessage(strMessage);
        }
        PxLog.Error("PxSubViewCanvas PageSendMsg Error not init");
        return -1;
    }

    public int PostMessage(String strMessage, int nToViewId) {
        if (this.mPxViewCtrl != null) {
            return this.mPxViewCtrl.PxPostMessage(strMessage, nToViewId);
        }
        PxLog.Error("PxSubViewCanvas PageSendMsg Error not init");
        return -1;
    }

    public String SendMessage(String strMessage) {
        // The empty string comes back both without a controller and when the controller rejects
        // the call, so callers cannot tell these apart from an empty reply.
        if (this.mPxViewCtrl != null) {
            return this.mPxViewCtrl.PxSendMessage(strMessage);
        }
        PxLog.Error("PxSubViewCanvas PageSendMsg Error not init");
        return "";
    }

    /**
     *    strMessage为消息内容，nToViewId为目标的PxSubView
     **/
    public String SendMessage(String strMessage, int nToViewId) {
        if (this.mPxViewCtrl != null) {
            return this.mPxViewCtrl.PxSendMessage(strMessage, nToViewId);
        }
        PxLog.Error("PxSubViewCanvas PageSendMsg Error not init");
        return "";
    }

    /**
     * 当这个不用的时候一定要关闭
     **/
    public int Close() {
        // The recorded URL is cleared first, so even a failed close stops later attaches from
        // reloading it.
        this.mBePreUrl = false;
        this.mPreLoadUrl = "";
        if (this.mPxViewCtrl != null) {
            int nRet = this.mPxViewCtrl.PxClose();
            // On failure the canvas keeps its content and no redraw is requested.
            if (nRet != 0) {
                PxLog.Error("PxSubViewCanvas Close Error ret:" + nRet);
                return nRet;
            } else {
                // After a successful close the controller stays alive, so LoadUrl can load a new
                // page without re-attaching.
                if (this.mPxCanvas != null) {
                    this.mPxCanvas.FreeAll();
                }
            }
            this.invalidate();
            return nRet;
        }
        PxLog.Error("PxSubViewCanvas Close Error not init");
        return -1;
    }
}
