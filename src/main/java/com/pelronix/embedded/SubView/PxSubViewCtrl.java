/*
 * Wraps one native PixUI view, identified by the integer id returned from
 * PxEmbedNative.ViewCreate, and forwards loading, messaging, sizing, lifecycle and input calls to
 * it. Each forwarding method first requires the main thread and then a positive id. Failing either
 * check returns a fallback value, usually with a logged error, instead of calling native code. The
 * id is set in the constructor and reset to 0 only by a successful PxDestroy, after which calls
 * take the not-initialised path. Touch input reaches native either as touch phases or as a single
 * simulated mouse button, depending on SetUseTouch.
 */
package com.pelronix.embedded.SubView;

import android.view.MotionEvent;
import android.view.Surface;

import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.Native.PxEmbedNative;
import com.pelronix.embedded.PxLog;

/*
 * PxSubView逻辑管理类
 */
public class PxSubViewCtrl {

    /*当前PxSubView的对应的ID*/
    private int mPxNativeViewId = 0;
    /*是否暂停*/
    private boolean mBePause = false;

    /**
     * Read on every PxTouchEvent call, so switching takes effect with the next event, even in the
     * middle of a gesture.
     */
    private boolean mBeUseTouch = false;

    /**
     * Phase codes passed to ViewTouchEvent; PxTouchEvent never produces ETouchStationary.
     */
    static public final int ETouchBegin = 0;
    static public final int ETouchMoved =  1;
    static public final int ETouchStationary = 2;
    static public final int ETouchEnded = 3;
    static public final int ETouchCancel = 4;

    /**
     * Creates the native view at once; the listeners and the surface go to native as given and are
     * not kept in this object.
     */
    public PxSubViewCtrl(IPxViewListener laypageLand, IPxViewDrawListener layPageDrawLrl, Surface surFace,
                         int nWidth, int nHeight, float scale,boolean bAsync) {
        /*防呆破0*/
        if (nWidth <= 0) {
            nWidth = 10;
        }
        if (nHeight <= 0) {
            nHeight = 10;
        }
        this.mPxNativeViewId = PxEmbedNative.ViewCreate(laypageLand, layPageDrawLrl, surFace, nWidth, nHeight, scale,bAsync);
        // A non-positive id marks creation as failed; the object stays usable, but every native
        // call then takes the not-initialised path.
        if (this.mPxNativeViewId <= 0) {
            PxLog.Error("PxSubViewCtrl PxEmbedNative ViewCreate error mPxNativeViewId:" + this.mPxNativeViewId);
        } else {
            PxLog.Debug("PxSubViewCtrl PxUpdateSize ViewCreate:" + this.mPxNativeViewId + " surface:" + surFace + " Width:" + nWidth + " Height:" + nHeight + " scale:" + scale + " bAsync:" + bAsync);
        }
    }

    /**
     * Returns 0 after a successful PxDestroy, and the non-positive value from ViewCreate if
     * creation failed.
     */
    public int GetPxViewId() {
        return this.mPxNativeViewId;
    }

    public int PxLoadUrl(String strUrl) {
        // Off the main thread -2 is returned before the id is checked; without a native view -1 is
        // returned.
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxLoadUrl must cal InMainThread");
            return -2;
        }
        int nRet = -1;
        if (this.mPxNativeViewId > 0) {
            nRet = PxEmbedNative.ViewLoadUrl(this.mPxNativeViewId, strUrl);
            // 0 means success; any other code is passed back exactly as native returned it.
            if (nRet != 0) {
                PxLog.Error("PxSubViewCtrl PxLoadUrl Error ret:" + nRet);
                return nRet;
            }
        } else {
            PxLog.Error("PxSubViewCtrl PxLoadUrl Error not init");
        }
        return nRet;
    }

    /**
     * Same checks and return codes as PxLoadUrl, with the bytes and base path passed straight to
     * native.
     */
    public int PxLoadData(byte[] dataArray, String strBaseDir) {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxLoadData must cal InMainThread");
            return -2;
        }
        int nRet = -1;
        if (this.mPxNativeViewId > 0) {
            nRet = PxEmbedNative.ViewLoadData(this.mPxNativeViewId, dataArray, strBaseDir);
            if (nRet != 0) {
                PxLog.Error("PxSubViewCtrl PxLoadData Error ret:" + nRet);
                return nRet;
            }
        } else {
            PxLog.Error("PxSubViewCtrl PxLoadData Error not init");
        }
        return nRet;
    }

    public void SetUseTouch(boolean beUseTouch) {
        this.mBeUseTouch = beUseTouch;
    }

    /*将触屏事件转发给Native，mBeUseTouch为true时按触摸事件发送，否则按鼠标事件发送*/
    public boolean PxTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            if (PxEmbedNative.IsInMainThread() == false){
                PxLog.Error("PxSubViewCtrl PxTouchEvent must cal InMainThread");
                return false;
            }
            if (this.mBeUseTouch == true) {
                int nPhase = ETouchBegin;
                // The action index selects the pointer that changed and is also sent to native as
                // the touch number; for ACTION_MOVE it is 0, so only the first pointer's position
                // is reported.
                int nTouchIndex = event.getActionIndex();
                // Coordinates are truncated to int; for example, 12.7 becomes 12.
                int nXpos = (int) event.getX(nTouchIndex);
                int nYpos = (int) event.getY(nTouchIndex);
                // Any action not listed here, such as a further pointer going down, keeps the
                // default ETouchBegin phase.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        nPhase = ETouchBegin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        nPhase = ETouchMoved;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        nPhase = ETouchEnded;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        nPhase = ETouchCancel;
                        break;
                }
                if (this.mPxNativeViewId > 0) {
                    ret = PxEmbedNative.ViewTouchEvent(this.mPxNativeViewId, nXpos, nYpos, nTouchIndex, nPhase);
                } else {
                    PxLog.Error("PxSubViewCtrl PxTouchEvent error mPxNativeViewId:" + this.mPxNativeViewId);
                }
            } else {
                // Mouse mode uses only the first pointer, with a fixed z, button and button type.
                int nXpos = (int) event.getX(0);
                int nYpos = (int) event.getY(0);
                int nZpos = 0;
                boolean bDown = false;
                int nButton = 0;
                int nButtonType = 1;
                // getAction() is not masked here, so pointer down and up events carry index bits,
                // match no case and leave bDown false; for example, a second finger touching or
                // lifting is sent as a button release at the first finger's position.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        bDown = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        bDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        bDown = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        bDown = false;
                        break;
                }
                if (this.mPxNativeViewId > 0) {
                        ret = PxEmbedNative.ViewMouseEvent(this.mPxNativeViewId, nXpos, nYpos, nZpos, nButton,nButtonType, bDown);
                } else {
                    PxLog.Error("PxSubViewCtrl PxTouchEvent error mPxNativeViewId:" + this.mPxNativeViewId);
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * 发送消息并返回结果，目标为自身
     */
    public String PxSendMessage(String strMsg) {
        // Targets this view's own id, so a controller with id 0 still ends in the not-initialised
        // branch.
        return this.PxSendMessage(strMsg, this.mPxNativeViewId);
    }

    public String PxSendMessage(String strMsg, int nToViewId) {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxSendMessage must cal InMainThread");
            return "";
        }
        // Both failure paths return the empty string, so callers cannot tell them apart from an
        // empty native reply.
        if (this.mPxNativeViewId > 0) {
            return PxEmbedNative.ViewSendMessage(this.mPxNativeViewId, strMsg, nToViewId);
        }
        PxLog.Error("PxSubViewCtrl PxSendMessage Error not init");
        return "";
    }

    /**
     * 发送消息字符串，目标为自身
     */
    public int PxPostMessage(String strMessage) {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxPostMessage must cal InMainThread");
            return -2;
        }
        if (this.mPxNativeViewId > 0) {
            // This view's own id is passed as both the sender and the target.
            int nRet = PxEmbedNative.ViewPostMessage(this.mPxNativeViewId, strMessage, this.mPxNativeViewId);
            if (nRet != 0) {
                PxLog.Error("PxSubViewCtrl PxPostMessage Error ret:" + nRet);
                return nRet;
            }
            return nRet;
        }
        PxLog.Error("PxSubViewCtrl PxPostMessage Error not init");
        return -1;
    }

    /**
     * Returns 0 on success, -2 off the main thread, -1 without a native view, or the native error
     * code.
     */
    public int PxPostMessage(String strMessage, int nToViewId) {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxPostMessage must cal InMainThread");
            return -2;
        }
        if (this.mPxNativeViewId > 0) {
            int nRet = PxEmbedNative.ViewPostMessage(this.mPxNativeViewId, strMessage, nToViewId);
            if (nRet != 0) {
                PxLog.Error("PxSubViewCtrl PxPostMessage Error ret:" + nRet);
                return nRet;
            }
            return nRet;
        }
        PxLog.Error("PxSubViewCtrl PxPostMessage Error not init");
        return -1;
    }

    /**
     * 当前会话窗口的尺寸
     **/
    public void PxUpdateSize(int w, int h) {
        // The size is passed on as given; unlike the constructor, zero or negative sizes are not
        // replaced.
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxUpdateSize must cal InMainThread");
            return;
        }
        PxLog.Debug("PxSubViewCtrl PxUpdateSize mPxNativeViewId:" + this.mPxNativeViewId + " Width:" + w + " Height:" + h);
        if (this.mPxNativeViewId > 0) {
            PxEmbedNative.ViewUpdateSize(this.mPxNativeViewId, w, h);
        } else {
            PxLog.Error("PxSubViewCtrl PxUpdateSize error mPxNativeViewId:" + this.mPxNativeViewId);
        }
    }

    /**
     *  更新投影矩阵，目前仅做主线程检查
     * @param nOrientation 屏幕方向
     * @param width 宽度
     * @param height 高度
     */
    public void PxUpdateProjectionMatrix(int nOrientation, int width, int height) {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxUpdateSize must cal InMainThread");
            return;
        }
    }

    /**
     * 运行状态
     **/
    public void PxResume() {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxTouchEvent must cal InMainThread");
            return;
        }
        // Unlike most methods, a missing native view is skipped here without logging.
        if (this.mPxNativeViewId > 0) {
            PxEmbedNative.ViewResume(this.mPxNativeViewId);
        }
    }

    /**
     * 暂停状态
     **/
    public void PxPause() {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxTouchEvent must cal InMainThread");
            return;
        }
        // Same silent skip as PxResume when there is no native view.
        if (this.mPxNativeViewId > 0) {
            PxEmbedNative.ViewPause(this.mPxNativeViewId);
        }
    }

    /**
     * 关闭页面
     **/
    public int PxClose() {
        // Returns -1 both off the main thread and without a native view; otherwise it returns the
        // native result.
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxClose must cal InMainThread");
            return -1;
        }
        // Closing does not clear the id, so later calls still target this native view.
        if (this.mPxNativeViewId > 0) {
            return PxEmbedNative.ViewClose(this.mPxNativeViewId);
        }
        PxLog.Error("PxSubViewCtrl PxClose error mPxNativeViewId:" + this.mPxNativeViewId);
        return -1;
    }

    public int PxDestroy() {
        if (PxEmbedNative.IsInMainThread() == false){
            PxLog.Error("PxSubViewCtrl PxDestroy must cal InMainThread");
            return -1;
        }
        if (this.mPxNativeViewId > 0) {
            int nRet = PxEmbedNative.ViewDestroy(this.mPxNativeViewId);
            // The id is cleared only when native destroy returns 0; on failure it is kept so a
            // later PxDestroy can try again, though PxSubViewCanvas discards this controller
            // either way.
            if (nRet == 0) {
                this.mPxNativeViewId = 0;
            }
            return nRet;
        }
        PxLog.Error("PxSubViewCtrl PxDestroy error mPxNativeViewId:" + this.mPxNativeViewId);
        return -1;
    }
}
