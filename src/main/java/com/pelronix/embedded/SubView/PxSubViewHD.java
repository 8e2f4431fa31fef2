/*
 * Hosts a rendering controller, PxSubViewCtrl, on a transparent TextureView and forwards the
 * view's lifecycle, size, orientation, visibility and touch events to it. The controller is built
 * when the SurfaceTexture becomes available, and torn down when that texture is destroyed or
 * replaced by another instance. A URL requested before the surface exists is stored and loaded
 * when the controller is built. The listener and the async flag are passed into the controller's
 * constructor, so set them before the surface appears. While no controller exists, the public API
 * returns error codes, 0 or an empty string.
 */
package com.pelronix.embedded.SubView;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.Native.PxEmbedNative;
import com.pelronix.embedded.PxLog;

public class PxSubViewHD extends TextureView implements TextureView.SurfaceTextureListener
{

    /**
     * Set true only after onSurfaceTextureAvailable has built the controller, and cleared by
     * onDestroy; LoadUrl and LoadData use it to decide whether to call the controller or defer.
     */
    private Boolean mBeViewLoaded = false; // 是否创建

    /**
     * Stays true after a successful load, so a controller rebuilt in onSurfaceTextureUpdated
     * reloads mPreLoadUrl; only Close clears it.
     */
    private Boolean mBePreUrl = false; // 是否有待加载的LoadUrl地址

    private String mPreLoadUrl = ""; // 存储首次默认LoadUrl地址

    private int  mIntOrientation = 0; // 当前横竖屏模式

    private Boolean mBeSaveStatus = false; // 状态保存中存储

    private float []projectionMatrix=new float[16];  // 投影矩阵

    private SurfaceTexture mSurfaceTexture =null;  // 交给init引擎

    private PxSubViewCtrl mPxViewCtrl = null;       //内部的view控制器

    /**
     * Passed to the PxSubViewCtrl constructor, so it only takes effect for controllers created
     * after SetSyncModule.
     */
    private boolean mBeAsync = false;

    private IPxViewListener mIPxViewListener = null;

    public PxSubViewHD(Context context){
        super(context);
        // Registering itself as the listener is what lets the SurfaceTexture callbacks create and
        // destroy the controller.
        setSurfaceTextureListener(this);
        preCreate();
    }

    public PxSubViewHD(Context context, int nWidth, int nHeight){
        super(context);
        setSurfaceTextureListener(this);
        setLayoutParams(new ViewGroup.LayoutParams(nWidth,nHeight));
        preCreate();
    }

    public PxSubViewHD(Context context, AttributeSet attrs){
        super(context,attrs);
        setSurfaceTextureListener(this);
        preCreate();
    }

    public PxSubViewHD(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        setSurfaceTextureListener(this);
        preCreate();
    }

    public PxSubViewHD(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
        setSurfaceTextureListener(this);
        preCreate();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        mBeSaveStatus =true;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        mBeSaveStatus =false;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if(screenState== View.SCREEN_STATE_ON){
            mBeSaveStatus =false;
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // TextureView needs hardware acceleration to get a SurfaceTexture, so without it no
        // controller is built; the listener only hears about it if it was set before attach.
        if(!isHardwareAccelerated()){
            PxLog.Error("PxSubViewHD Create error do not open HardwareAccelerated,please check to open HardwareAccelerated");
            if(mIPxViewListener!=null) mIPxViewListener.OnViewLoaded(-1,"HardwareAccelerated not open");
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility){
        super.onVisibilityChanged(changedView,visibility);
        // Both this and onVisibilityAggregated can fire for one change, so PxResume or PxPause may
        // run twice; with no controller both calls do nothing.
        if(visibility==View.VISIBLE) onResume();
        else onPause();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible){
        super.onVisibilityAggregated(isVisible);
        if(isVisible) onResume();
        else onPause();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w,h, oldw,oldh);
        // Only the new size reaches the controller; onSizeUpdate ignores the old width and height.
        onSizeUpdate(w, h, oldw,oldh);
    }

    /*************************SurfaceTexture回调******************************/
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        //onCreate
        mSurfaceTexture = surface; // 交给init引擎来具体创建
        // onCreate sizes the controller from getWidth and getHeight, not from the width and height
        // passed to this callback.
        onCreate();
        mBeViewLoaded = true;
        //重置投影矩阵
        Matrix.setIdentityM(projectionMatrix, 0);
        // Reports success after onCreate, even if loading the pending URL failed; that failure
        // goes separately through OnLoadComplete with -2.
        if(mIPxViewListener!=null) mIPxViewListener.OnViewLoaded(0,"success");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        onDestroy(); // 释放引擎
        mSurfaceTexture = null;
        // Clearing the reference makes the next onCreate build a new controller instead of reusing
        // the destroyed one.
        mPxViewCtrl = null;
        // Returning true tells TextureView to release the SurfaceTexture itself once the engine
        // has been destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        //获取横竖屏标识，下面使用
        int nowOrientation = getResources().getConfiguration().orientation;
        // mIntOrientation starts from preCreate; on a portrait-to-landscape rotation the values
        // differ, so the projection is updated before the size.
        if(mIntOrientation!=nowOrientation){
                mIntOrientation = nowOrientation;
                onOrientationChange(nowOrientation,width, height); // 先修改引擎内部的投影矩阵
                onSizeUpdate(width, height, width,height); // 再更新实际尺寸
        }else{
            onSizeUpdate(width, height, width,height); // 再更新实际尺寸
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        // surface发生变化时重建引擎
        if(mPxViewCtrl!=null && mSurfaceTexture!=surface){
            onDestroy();
            mPxViewCtrl = null;
            mSurfaceTexture = surface;
            onCreate();
        }
    }
    /*************************PxView的创建和销毁******************************/
    private void preCreate(){
        mIntOrientation = getResources().getConfiguration().orientation;//获取横竖屏标识，下面使用
        // A non-opaque TextureView lets views behind it show through transparent pixels.
        setOpaque(false); // 将TextureView底色修改为透明
    }

    private void onCreate(){
        // The guard stops a second controller being created; the touch listener below is still
        // reinstalled on every call.
        if(mPxViewCtrl==null){
            Surface nowSurface = null;
            // Without a SurfaceTexture the controller is constructed with a null Surface.
            if(mSurfaceTexture!=null) nowSurface = new Surface(mSurfaceTexture);
            mPxViewCtrl = new PxSubViewCtrl(mIPxViewListener, null,
                    nowSurface, getWidth(), getHeight(), 1.0f, mBeAsync);
            // Loads a URL queued by LoadUrl; a non-zero return is reported through OnLoadComplete
            // with code -2.
            if(mBePreUrl&&  0 != mPxViewCtrl.PxLoadUrl(mPreLoadUrl)){ // 回调失败信息
                if(mIPxViewListener!=null) mIPxViewListener.OnLoadComplete(mPreLoadUrl,-2);
            }
        }
        //设置view的触屏回调
        PxSubViewHD hd = this;
        // Routes touches through onTouch, which consumes them even when no controller exists.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return hd.onTouch(event);
            }
        });
    }

    private void onResume()
    {
        if(mPxViewCtrl!=null){
            mPxViewCtrl.PxResume();
            mBeSaveStatus = false;
        }
    }

    private void onSizeUpdate(int width, int height, int oldWidth, int oldHeight)
    {
        if(mPxViewCtrl!=null){
            mPxViewCtrl.PxUpdateSize(width, height);
        }
    }

    private void onOrientationChange(int nOrientation,int width, int height)
    {
        if(mPxViewCtrl!=null){
            mPxViewCtrl.PxUpdateProjectionMatrix(nOrientation,width, height);
        }
    }

    private void onPause()
    {
        if(mPxViewCtrl!=null) mPxViewCtrl.PxPause();
    }

    private void onDestroy()
    {
        if(mPxViewCtrl!=null) mPxViewCtrl.PxDestroy();
        mBeViewLoaded = false;
    }

    private boolean onTouch(MotionEvent event)
    {
        // Defaults to true, so touch events are consumed while there is no controller.
        boolean bRet = true;
        if(mPxViewCtrl!=null){
            bRet = mPxViewCtrl.PxTouchEvent(event);
        }
        return bRet;
    }

    /****************************给上层的API********************************************************************/

    /**
     * 获取View的ID
     */
    public int GetPxViewId(){
        if(mPxViewCtrl!=null){
            return mPxViewCtrl.GetPxViewId();
        }
        // 0 is returned while no controller exists.
        return 0;
    }

    /**
     * 是否使用原生touch接口控制输入
     * @param beUseTouch true使用原生touch控制输入，false不使用
     */
    public boolean SetTouchType(boolean beUseTouch){
        // The flag goes to the current controller only; a controller rebuilt later does not get
        // it, and false means there was none.
        if(mPxViewCtrl!=null) {mPxViewCtrl.SetUseTouch(beUseTouch); return true;}
        return false;
    }


    /**
     * 设置接口监听器
     * @param iPxViewListener	接口监听器
     */
    public void SetPxViewListener(IPxViewListener iPxViewListener){
        mIPxViewListener = iPxViewListener;
    }

    /**
     * 设置异步模块
     * @param beAsync true异步执行、false同步执行
     * @return  true设置成功、false设置失败
     */
    public boolean SetSyncModule(boolean beAsync){
        // Only accepted before the controller exists; afterwards the mode cannot change and false
        // is returned.
        if(mPxViewCtrl==null) { mBeAsync = beAsync;return true;}
        return false;
    }

    /**
     * LoadUrl 加载URL接口
     * @param strUrl	url地址
     * @return	0表示调用成功,!0表示调用失败
     */
    public int LoadUrl(String strUrl){
        // Returns -1 when loaded but without a controller, 1 when queued for onCreate, otherwise
        // the controller's result; calling this before the surface is ready returns 1 and the URL
        // loads in onCreate.
        int nRet = -1;
        if(mBeViewLoaded){
            if(mPxViewCtrl!=null){
                // Recorded even when loading directly, so a rebuilt controller reloads the same
                // URL.
                mBePreUrl = true; // 记录待加载地址
                mPreLoadUrl = strUrl; // 记录
                nRet =  mPxViewCtrl.PxLoadUrl(strUrl);
            }else{
                PxLog.Error("PxSubViewHD LoadUrl Error not init"); // 明显错误未运行create
            }
        }else{ // 尚未创建，等待onCreate时再加载
            mBePreUrl = true; // 记录待加载地址
            mPreLoadUrl = strUrl; // 记录
            nRet = 1;
            PxLog.Warn("PxSubViewHD wait OnCreate in Layout");
        }
        return nRet;
    }

    /**
     * 直接加载二进制html数据接口
     * @param fileByte	html数据
     * @param strBsaeUrl	相对路径文件夹
     * @return	0表示调用成功,!0表示调用失败
     */
    public int LoadData(byte[] fileByte,String strBsaeUrl){
        // Unlike LoadUrl, data is not queued: before the view is loaded it is dropped and 1 is
        // returned.
        int nRet = -1;
        if(mBeViewLoaded){
            if(mPxViewCtrl!=null){
                nRet =  mPxViewCtrl.PxLoadData(fileByte,strBsaeUrl);
            }else{
                PxLog.Error("PxSubViewHD LoadData Error not init"); // 明显错误未运行create
            }
        }else{
            PxLog.Error("PxSubViewHD  LoadData not load"); // 明显错误未运行create
            nRet = 1;
        }
        return nRet;
    }

    /**
     * 给JS页面发异步消息
     * @param strMsg	发送的消息，String型
     * @return	0表示调用成功,!0表示调用失败
     */
    public int PostMessage(String strMsg){
        // -1 signals that no controller exists yet or it was released with its surface.
        if(mPxViewCtrl!=null){
            return mPxViewCtrl.PxPostMessage(strMsg);
        }else{
            PxLog.Error("PxSubViewHD PageSendMsg Error not init");
        }
        return -1;
    }

    /**
     * 给JS任意一个iframe发异步消息
     * @param strMsg 要发送的消息
     * @param nToViewId 接收的view对象ID
     * @return 0表示调用成功,!0表示调用失败
     */
    public int PostMessage(String strMsg, int nToViewId){
        // Same as the single-argument form, but the controller routes the message to the view with
        // nToViewId.
        if(mPxViewCtrl!=null){
            return mPxViewCtrl.PxPostMessage(strMsg, nToViewId);
        }else{
            PxLog.Error("PxSubViewHD PageSendMsg Error not init");
        }
        return -1;
    }

    /**
     * 给JS页面发同步消息
     * @param strMsg	发送的消息，String型
     * @return	返回的数据
     */
    public String SendMessage(String strMsg){
        // With no controller the caller gets an empty string, which cannot be told apart from an
        // empty reply.
        if(mPxViewCtrl!=null){
            return mPxViewCtrl.PxSendMessage(strMsg);
        }else{
            PxLog.Error("PxSubViewHD PageSendMsg Error not init");
        }
        return "";
    }

    /**
     * 给JS任意一个iframe发同步消息
     * @param strMsg 要发送的消息
     * @param nToViewId 接收的view对象ID
     * @return 返回的数据
     */
    public String SendMessage(String strMsg, int nToViewId){
        // Routes to the view with nToViewId; with no controller the caller also gets an empty
        // string.
        if(mPxViewCtrl!=null){
            return mPxViewCtrl.PxSendMessage(strMsg, nToViewId);
        }else{
            PxLog.Error("PxSubViewHD PageSendMsg Error not init");
        }
        return "";
    }

    /**
     * 关闭PxView
     * @return 0表示成功/其它失败,	必需运行在主线程
     */
    public int Close() {
        // The thread check comes first, so a call from another thread returns -2 without clearing
        // the pending URL.
        if(!PxEmbedNative.IsInMainThread()){
            PxLog.Error("PxSubViewHD Close must cal InMainThread");
            return -2;
        }
        // Clearing the queued URL stops a controller rebuilt later from loading the page again.
        mBePreUrl = false; // 清除待加载地址
        mPreLoadUrl = ""; // 记录
        if(mPxViewCtrl!=null){
            // The controller reference is kept after closing; only onSurfaceTextureDestroyed drops
            // it.
            int nRet = mPxViewCtrl.PxClose();
            if(nRet!=0) PxLog.Error("PxSubViewHD Close Error ret:"+nRet);
            return nRet;
        }else{
            PxLog.Error("PxSubViewHD Close Error not init");
            return -1;
        }
    }
}
