/*
 * Creates and drives one embedded pelronix view for a JS-side caller, and echoes the sequence id
 * and view id back in every callback. The constructor starts the PxEmbedMgr engine if needed and
 * builds the view. addView attaches it to the activity content root, the setters and loadUrl act
 * on it, and remove detaches it and clears the instance. Each of these is posted to the UI thread
 * with runOnUiThread, so its result arrives later through JSMSDKPxViewCallback, and engine events
 * reach the same callback through MSDKPxViewInnerListener. The activity is a static field shared
 * by all instances.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKPxViewWrapper;
import com.syrotro.gcloud.msdk.pelronix.core.vm.PxVMUtils;
import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.PxEmbedMgr;

/**
 * Wraps one pelronix view for a JS-side caller. Each operation is posted to the UI thread and reports
 * its outcome through JSMSDKPxViewCallback. Code 0 means success, -1 means no activity or an
 * engine start-up failure, and 11 means the view or container was unusable.
 */
public class JSMSDKPxView {

    /**
     * Null until the posted creation task succeeds, and again after remove. While it is null the
     * posted operations report code 11 and isVisible returns false.
     */
    private MSDKPxViewWrapper mView = null;
    private int mViewId = -1;
    private String mSeqId;
    /**
     * Static, so one setActivity call serves every instance; while it is null, getActivity falls
     * back to MSDKPlatform.getActivityCur().
     */
    private static Activity mActivity = null;
    /**
     * Set by addView and read by remove, which detaches the view from this same container.
     */
    private ViewGroup mContainer;
    private JSMSDKPxViewCallback mCallback;

    /**
     * Returns before the view exists, because creation is posted to the UI thread and its outcome
     * is reported once through onViewCreated. Code 0 means success; -1 means there is no activity
     * or the engine failed to start. runOnUiThread runs the task at once when called on the UI
     * thread and otherwise queues it, so later calls made from the same thread run after creation.
     */
    public JSMSDKPxView(String seqId, int viewId, JSMSDKPxViewCallback callback) {
        mSeqId = seqId;
        mViewId = viewId;
        mCallback = callback;
        MSDKLog.d(seqId, "create MSDKPxView with viewId: " + viewId);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The engine is started once and later instances skip this step. On a non-zero
                    // start result mView stays null, so every later posted operation on this
                    // instance reports code 11.
                    if (!PxEmbedMgr.IsStartUp()) {
                        int ret = PxEmbedMgr.StartUp(getActivity(), 0,
                                PxVMUtils.getPixEncryptKey());
                        if (ret != 0) {
                            MSDKLog.d(mSeqId, "PxEmbdMgr start up failed");
                            if (mCallback != null) {
                                mCallback.onViewCreated(mSeqId, mViewId, -1, "PxEmbdMgr start up failed");
                            }
                            return;
                        }
                    }
                    mView = new MSDKPxViewWrapper(getActivity());
                    // MATCH_PARENT in both directions makes the view fill the content root after
                    // addView, until setSize overwrites width and height on this same LayoutParams
                    // object.
                    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    mView.setLayoutParams(layoutParams);
                    mView.InitPxView(true, false);
                    MSDKLog.d(mSeqId, "create MSDKPxView " + mViewId + " success");

                    // The listener is installed before onViewCreated fires, so a caller that loads
                    // a URL from that callback already has engine events routed back.
                    mView.SetPxViewListener(new MSDKPxViewInnerListener(mSeqId, mViewId, mCallback));
                    if (mCallback != null) {
                        mCallback.onViewCreated(mSeqId, mViewId, 0, "");
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onViewCreated(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }
    }



    /**
     * Turns engine events into callback calls. OnViewLoaded becomes onViewAdded with the engine's
     * code, OnViewDestroy becomes onViewRemoved with 0, OnLoadComplete becomes onLoadUrl with the
     * URL as message, and OnMessage becomes onViewMessage with 0. Internal errors are only logged
     * and the other events are ignored. It keeps its own copies of the ids and callback, so it
     * still reports after destroyView clears the outer fields.
     */
    class MSDKPxViewInnerListener implements IPxViewListener {
        private String mSeqId;
        private int mViewId;
        private JSMSDKPxViewCallback mObserver;

        MSDKPxViewInnerListener(String seqId, int viewId, JSMSDKPxViewCallback observer) {
            mSeqId = seqId;
            mViewId = viewId;
            mObserver = observer;
        }

        @Override
        public void OnExternalOpen(String url, String target, String only, boolean flag,
                IPxExternOpenListener listener) {

        }

        @Override
        public void OnExternalClose() {

        }

        @Override
        public void OnViewLoaded(int code, String message) {
            MSDKLog.d(mSeqId, "MSDKPxView OnViewLoaded code: " + code + " message: " + message);
            if (mObserver != null) {
                mObserver.onViewAdded(mSeqId, mViewId, code, message);
            }
        }

        @Override
        public void OnViewDestroy() {
            MSDKLog.d(mSeqId, "MSDKPxView OnViewDestroy: ");
            if (mObserver != null) {
                mObserver.onViewRemoved(mSeqId, mViewId, 0, "");
            }
        }

        @Override
        public void OnLoadComplete(String url, int code) {
            MSDKLog.d(mSeqId, "MSDKPxView OnLoadComplete code: " + code + " message: " + url);
            if (mObserver != null) {
                mObserver.onLoadUrl(mSeqId, mViewId, code, url);
            }

        }

        @Override
        public void OnEventTransform(EPxTransformType transformType, int x, int y) {

        }

        @Override
        public Boolean OnEventConfirm(String param) {
            return null;
        }

        @Override
        public String OnEventPrompt(String ep, String param) {
            return null;
        }

        @Override
        public void OnSetWindowPass(boolean param) {

        }

        @Override
        public void OnSetWindowPriority(int priority) {

        }

        @Override
        public void OnInternalError(int type, String message) {
            MSDKLog.d(mSeqId, "MSDKPxView OnInternalError: " + message + " i: " + type);
        }

        @Override
        public void OnMessage(String message) {
            MSDKLog.d(mSeqId, "MSDKPxView OnMessage: " + message);
            if (mObserver != null) {
                mObserver.onViewMessage(mSeqId, mViewId, 0, message);
            }
        }
    }

    /**
     * The success branch sends no callback itself; onViewAdded with the engine's code comes later
     * from OnViewLoaded. Failures report code 11 when there is no view yet, no content root, or
     * the view already has a parent.
     */
    public void addView() {
        MSDKLog.d(mSeqId, "addView");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        MSDKLog.e(mSeqId, "no view found to add");
                        if (mCallback != null) {
                            mCallback.onViewAdded(mSeqId, mViewId, 11, "no view found to add");
                        }
                    } else {
                        // android.R.id.content is the activity's content root, so the view is
                        // layered over the existing layout. The container is kept so remove can
                        // detach from it.
                        mContainer = (ViewGroup) getActivity().findViewById(android.R.id.content);
                        if (mContainer != null) {
                            // ViewGroup.addView throws IllegalStateException for a child that
                            // already has a parent, so a second addView becomes a code 11 report
                            // instead.
                            if (mView.getParent() == null) {
                                MSDKLog.d(mSeqId, "addView success");
                                mContainer.addView(mView);
                            } else {
                                if (mCallback != null) {
                                    mCallback.onViewAdded(mSeqId, mViewId, 11, "this view already has a parent");
                                }
                                MSDKLog.d(mSeqId, "this view already has a parent");
                            }
                        } else {
                            if (mCallback != null) {
                                mCallback.onViewAdded(mSeqId, mViewId, 11, "cannot find container to add view");
                            }
                            MSDKLog.d(mSeqId, "cannot find container to add view");
                        }
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onViewAdded(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }
    }

    public static void setActivity(Activity activity) {
        MSDKLog.d("", "setActivity for MSDKPxView");
        mActivity = activity;
    }

    /**
     * Prefers the activity given to setActivity. While none is set, or after remove has cleared
     * it, it returns MSDKPlatform's current activity; if that is null, operations report -1.
     */
    public static Activity getActivity() {
        if (mActivity == null) {
            return MSDKPlatform.getActivityCur();
        } else {
            return mActivity;
        }
    }

    /**
     * setX and setY set the view's translation so that its edges sit at these pixel coordinates in
     * the parent, and the layout size stays unchanged. For example, setPosition(100, 50) puts the
     * top-left corner 100 px right and 50 px down.
     */
    public void setPosition(final int left, final int top) {
        MSDKLog.d(mSeqId, "setPosition left: " + left + " top: " + top);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        mView.setX(left);
                        mView.setY(top);
                        if (mCallback != null) {
                            mCallback.onSetPosition(mSeqId, mViewId, 0, "");
                        }
                    } else {
                        MSDKLog.e(mSeqId, "no view found to set position");
                        if (mCallback != null) {
                            mCallback.onSetPosition(mSeqId, mViewId,11 ,"no view found to set position");
                        }
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onSetPosition(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }
    }

    /**
     * Width and height go into the existing LayoutParams, so they are pixel sizes or the
     * MATCH_PARENT (-1) and WRAP_CONTENT (-2) constants. Reapplying the params makes the view
     * re-layout. For example, setSize(600, 400) replaces the full-screen default with a 600 by 400
     * px box.
     */
    public void setSize(final int width, final int height) {
        MSDKLog.d(mSeqId, "setSize width: " + width + " height: " + height);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
                        layoutParams.width = width;
                        layoutParams.height = height;
                        mView.setLayoutParams(layoutParams);
                        if (mCallback != null) {
                            mCallback.onSetSize(mSeqId, mViewId, 0, "");
                        }
                    } else {
                        MSDKLog.e(mSeqId, "no view found to set size");
                        if (mCallback != null) {
                            mCallback.onSetSize(mSeqId, mViewId, 11, "no view found to set size");
                        }
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onSetSize(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }
    }

    /**
     * Only the no-view and no-activity failures are reported here. A load is reported later by
     * OnLoadComplete through onLoadUrl, with the engine's code and the URL.
     */
    public void loadUrl(final String url) {
        MSDKLog.d(mSeqId, "show with url: " + url);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        mView.LoadUrl(url);
                    } else {
                        MSDKLog.e(mSeqId, "no view found to load url");
                        if (mCallback != null) {
                            mCallback.onLoadUrl(mSeqId, mViewId, 11, "no view found to load url");
                        }
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onLoadUrl(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }
    }

    /**
     * false uses INVISIBLE, which hides the view but keeps its layout space and attachment, so a
     * later true shows it again in place.
     */
    public void setVisibility(final boolean visibility) {
        MSDKLog.d(mSeqId, "set visibility: " + visibility);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null) {
                        if (visibility) {
                            mView.setVisibility(View.VISIBLE);
                        } else {
                            mView.setVisibility(View.INVISIBLE);
                        }
                        if (mCallback != null) {
                            mCallback.onSetVisibility(mSeqId, mViewId, 0, "");
                        }
                    } else {
                        MSDKLog.e(mSeqId, "no view found to set visibility");
                        if (mCallback != null) {
                            mCallback.onSetVisibility(mSeqId, mViewId, 11, "no view found to set visibility");
                        }
                    }
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onSetVisibility(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }

    }

    /**
     * Reads the view on the calling thread without posting, so it reflects only visibility changes
     * the UI thread has already applied.
     */
    public boolean isVisible() {
        if (mView != null) {
            return mView.getVisibility() == View.VISIBLE;
        } else {
            return false;
        }
    }

    /**
     * destroyView runs on both branches. Afterwards this instance has no view, container, sequence
     * id or callback, and further calls report nothing. A successful detach sends no callback
     * here; onViewRemoved with 0 comes from the listener's OnViewDestroy if the engine raises it.
     */
    public void remove() {
        MSDKLog.d(mSeqId, " remove pxview");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mView != null && mView.getParent() != null) {
                        mContainer.removeView(mView);
                    } else {
                        MSDKLog.e(mSeqId, "no view found to remove");
                        if (mCallback != null) {
                            mCallback.onViewRemoved(mSeqId, mViewId, 11, "no view found to remove");
                        }
                    }
                    destroyView();
                }
            });
        } else {
            MSDKLog.e(mSeqId, "no activity found, did you setActivity?");
            if (mCallback != null) {
                mCallback.onViewRemoved(mSeqId, mViewId, -1, "no activity found, did you setActivity?");
            }
        }

    }

    /**
     * Clearing the static mActivity affects every instance, which then falls back to
     * MSDKPlatform.getActivityCur() until setActivity is called again.
     */
    private void destroyView() {
        MSDKLog.d(mSeqId, "MSDKPxView destroyView");
        mActivity = null;
        mView = null;
        mContainer = null;
        mSeqId = null;
        mCallback = null;
    }

}
