/*
 * Keeps a registry of MSDKPxView objects keyed by integer ids that this manager hands out, and
 * routes each per-view call to the matching view. createView must run first to get an id. Every
 * later call looks the view up by that id, and a miss is logged and, except for isVisible,
 * reported to the listener with code 11. Views send their events through an inner callback that
 * forwards to the single listener set by setListener. Map, counter and listener are static, so
 * every caller of getInstance shares them.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.util.HashMap;

public class MSDKPxViewManager  {

    /**
     * Keyed by the ids createView returns; an entry leaves only through remove, so an id stays
     * usable until then.
     */
    private  static HashMap<Integer, MSDKPxView> mViewMap = new HashMap<>();
    /**
     * Post-incremented in createView, so the first view gets 0 and the next gets 1; ids are not
     * handed out again after a removal.
     */
    private  static int mViewID = 0;
    private static MSDKPxViewManager pxViewManager = null;
    /**
     * Static and read by the inner callback when an event fires, so views created before
     * setListener still reach a listener set later; while it is null, events and lookup failures
     * end at the log.
     */
    private static MSDKPxViewCallback mCallback;

    private MSDKPxViewManager(){
    }

    public static synchronized MSDKPxViewManager getInstance(){
        if (pxViewManager == null){
            pxViewManager = new MSDKPxViewManager();
        }
        return pxViewManager;
    }

    public void setListener(MSDKPxViewCallback callback){
        mCallback = callback;
    }

    /**
     * Goes to MSDKPxView's static setter, so it applies to the view class as a whole rather than
     * to one id.
     */
    public static void setActivity(Activity activity){
        MSDKPxView.setActivity(activity);
    }

    public int createView(String seqId){
        int viewId = mViewID ++;
        MSDKPxView view = new MSDKPxView(seqId, viewId);
        // Each view gets its own forwarding callback, which passes events to whatever mCallback
        // holds at that moment.
        view.setCallback(new MSDKPxViewInnerCallback());
        mViewMap.put(viewId, view);
        return viewId;
    }

    public void addView(String seqId, int id){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            view.addView();
            return;
        }

        // A miss means the id was never created or was already removed; the caller hears about it
        // through the same callback as a real add, with code 11 and a message in place of result
        // JSON.
        MSDKLog.d(seqId,  "no view found to add");
        if (mCallback != null)
            mCallback.onViewAdded(seqId, id, 11, "no view found to add");
    }

    public void setPosition(String seqId, int id, int x, int y){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            view.setPosition(x, y);
            return;
        }

        MSDKLog.d(seqId,  "no view found to setPosition");
        if (mCallback != null)
            mCallback.onSetPosition(seqId, id, 11, "no view found to setPosition");
    }

    public void setSize(String seqId, int id, int width, int height){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            view.setSize(width, height);
            return;
        }

        MSDKLog.d(seqId,  "no view found to setSize");
        if (mCallback != null)
            mCallback.onSetSize(seqId, id, 11, "no view found to setSize");
    }

    public void loadUrl(String seqId, int id, String url){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            view.loadUrl(url);
            return;
        }

        MSDKLog.d(seqId,  "no view found to loadUrl");
        if (mCallback != null)
            mCallback.onLoadUrl(seqId, id, 11, "no view found to loadUrl");
    }

    public void setVisibility(String seqId, int id, boolean visibility){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            view.setVisibility(visibility);
            return;
        }

        MSDKLog.d(seqId,  "no view found to setVisibility");
        if (mCallback != null)
            mCallback.onSetVisibility(seqId, id, 11, "no view found to setVisibility");
    }

    /**
     * Unlike the other lookups, a missing view only logs and yields false, so a caller cannot tell
     * a missing view from a hidden one.
     */
    public boolean isVisible(String seqId, int id){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            return view.isVisible();
        }
        MSDKLog.d(seqId, "no view found to get Visibility");
        return false;
    }

    public void remove(String seqId, int id){
        MSDKPxView view = mViewMap.get(id);
        if (view != null) {
            // The view is torn down before its entry is dropped; a second remove with the same id
            // then takes the miss path and reports code 11.
            view.remove();
            mViewMap.remove(id);
            return;
        }

        MSDKLog.d(seqId,  "no view found to remove");
        if (mCallback != null)
            mCallback.onViewRemoved(seqId, id, 11, "no view found to remove");
    }

    /**
     * Although it is an inner class, it only reads the static mCallback, passing seqId, id and
     * code through unchanged.
     */
    class MSDKPxViewInnerCallback implements MSDKPxViewCallback {

        @Override
        public void onViewAdded(String seqId, int id, int ret, String jsonInfo) {
            if (mCallback != null)
                mCallback.onViewAdded(seqId, id, ret, jsonInfo);
        }

        @Override
        public void onViewRemoved(String seqId, int id, int ret, String jsonInfo) {
            if (mCallback != null)
                mCallback.onViewRemoved(seqId, id, ret, jsonInfo);
        }

        @Override
        public void onLoadUrl(String seqId, int id, int ret, String jsonInfo) {
            if (mCallback != null)
                mCallback.onLoadUrl(seqId, id, ret, jsonInfo);
        }

        @Override
        public void onViewMessage(String seqId, int id, int code, String message) {
            if (mCallback != null)
                mCallback.onViewMessage(seqId, id, code, message);
        }

        @Override
        public void onSetPosition(String seqId, int id, int code, String message) {
            if (mCallback != null)
                mCallback.onSetPosition(seqId, id, code, message);
        }

        @Override
        public void onSetSize(String seqId, int id, int code, String message) {
            if (mCallback != null)
                mCallback.onSetSize(seqId, id, code, message);
        }

        @Override
        public void onSetVisibility(String seqId, int id, int code, String message) {
            if (mCallback != null)
                mCallback.onSetVisibility(seqId, id, code, message);
        }
    }
}
