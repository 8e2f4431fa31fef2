/*
 * Creates one embedded pelronix view and acts on it on the calling thread, unlike JSMSDKPxView,
 * which posts each step to the UI thread. The constructor starts the PxEmbedMgr engine if needed
 * and builds the view, and setCallback attaches both the callback and the engine listener. addView
 * then attaches the view to the activity content root, and remove detaches it and clears the
 * instance. Results go to MSDKPxViewCallback with code 0 for success and 11 when the view,
 * container or parent state is unusable.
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

public class MSDKPxView {

	private MSDKPxViewWrapper mView = null;
	private int mViewId = -1;
	private String mSeqId;
	private static Activity mActivity = null;
	private ViewGroup mContainer;
	private MSDKPxViewCallback mCallback;

	/**
	 * If the engine fails to start, the constructor returns with mView null and sends no callback,
	 * since none is set yet. The failure shows only in the log and as code 11 from later calls.
	 */
	public MSDKPxView(String seqId, int viewId) {
		mSeqId = seqId;
		mViewId = viewId;
		MSDKLog.d(seqId, "create MSDKPxView with viewId: " + viewId);
		if (!PxEmbedMgr.IsStartUp()) {
			int ret = PxEmbedMgr.StartUp(getActivity(), 0, PxVMUtils.getPixEncryptKey());
			if (ret != 0) {
				MSDKLog.d(mSeqId, "PxEmbdMgr start up failed");
				return;
			}
		}
		mView = new MSDKPxViewWrapper(getActivity());
		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mView.setLayoutParams(layoutParams);
		mView.InitPxView(true, false);
		MSDKLog.d(mSeqId, "create MSDKPxView " + mViewId + " success");
	}

	/**
	 * Must be called before addView, the setters, loadUrl and remove, which call mCallback without
	 * a null check. The engine listener is installed only when the view exists, so after a failed
	 * start no engine events are routed.
	 */
	public void setCallback(final MSDKPxViewCallback callback) {
		mCallback = callback;
		if (mView != null) {
			mView.SetPxViewListener(new MSDKPxViewInnerListener(mSeqId, mViewId, callback));
		}
	}


	/**
	 * Same mapping as the JS variant's listener: loaded, destroy, load-complete and message events
	 * become onViewAdded, onViewRemoved, onLoadUrl and onViewMessage, and internal errors are only
	 * logged.
	 */
	class MSDKPxViewInnerListener implements IPxViewListener {
		private String mSeqId;
		private int mViewId;
		private MSDKPxViewCallback mObserver;

		MSDKPxViewInnerListener(String seqId, int viewId, MSDKPxViewCallback observer) {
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
	 * Success sends no callback here; onViewAdded with the engine's code comes from OnViewLoaded.
	 * The parent check avoids the IllegalStateException that ViewGroup.addView throws for a child
	 * that already has a parent.
	 */
	public void addView() {
		MSDKLog.d(mSeqId, "addView");
		if (mView == null) {
			MSDKLog.e(mSeqId, "no view found to add");
			mCallback.onViewAdded(mSeqId, mViewId, 11, "no view found to add");
		} else {
			mContainer = (ViewGroup) getActivity().findViewById(android.R.id.content);
			if (mContainer != null) {
				if (mView.getParent() == null) {
					MSDKLog.d(mSeqId, "addView success");
					mContainer.addView(mView);
				} else {
					mCallback.onViewAdded(mSeqId, mViewId, 11, "this view already has a parent");
					MSDKLog.d(mSeqId, "this view already has a parent");
				}
			} else {
				mCallback.onViewAdded(mSeqId, mViewId, 11, "cannot find container to add view");
				MSDKLog.d(mSeqId, "cannot find container to add view");
			}
		}
	}

	public static void setActivity(Activity activity) {
		MSDKLog.d("", "setActivity for MSDKPxView");
		mActivity = activity;
	}

	public static Activity getActivity() {
		if (mActivity == null) {
			return MSDKPlatform.getActivityCur();
		} else {
			return mActivity;
		}
	}

	/**
	 * setX and setY set translation so that the view's edges sit at these pixel coordinates in the
	 * parent, and the layout size stays unchanged.
	 */
	public void setPosition(final int left, final int top) {
		MSDKLog.d(mSeqId, "setPosition left: " + left + " top: " + top);
		if (mView != null) {
			mView.setX(left);
			mView.setY(top);
			mCallback.onSetPosition(mSeqId, mViewId, 0, "");
		} else {
			MSDKLog.e(mSeqId, "no view found to set position");
			mCallback.onSetPosition(mSeqId, mViewId,11 ,"no view found to set position");
		}
	}

	/**
	 * The values are written into the constructor's LayoutParams, so they are pixels or the
	 * MATCH_PARENT and WRAP_CONTENT constants.
	 */
	public void setSize(final int width, final int height) {
		MSDKLog.d(mSeqId, "setSize width: " + width + " height: " + height);
		if (mView != null) {
			ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height;
			mView.setLayoutParams(layoutParams);
			mCallback.onSetSize(mSeqId, mViewId, 0, "");
		} else {
			MSDKLog.e(mSeqId, "no view found to set size");
			mCallback.onSetSize(mSeqId, mViewId, 11, "no view found to set size");
		}
	}

	/**
	 * Success is reported later by OnLoadComplete through onLoadUrl; only a missing view is
	 * reported here.
	 */
	public void loadUrl(final String url) {
		MSDKLog.d(mSeqId, "show with url: " + url);
		if (mView != null) {
			mView.LoadUrl(url);
		} else {
			MSDKLog.e(mSeqId, "no view found to load url");
			mCallback.onLoadUrl(mSeqId, mViewId, 11, "no view found to load url");
		}
	}

	public void setVisibility(final boolean visibility) {
		MSDKLog.d(mSeqId, "set visibility: " + visibility);
		if (mView != null) {
			if (visibility) {
				mView.setVisibility(View.VISIBLE);
			} else {
				mView.setVisibility(View.INVISIBLE);
			}
			mCallback.onSetVisibility(mSeqId, mViewId, 0, "");
		} else {
			MSDKLog.e(mSeqId, "no view found to set visibility");
			mCallback.onSetVisibility(mSeqId, mViewId, 11, "no view found to set visibility");
		}
	}

	public boolean isVisible() {
		if (mView != null) {
			return mView.getVisibility() == View.VISIBLE;
		} else {
			return false;
		}
	}

	/**
	 * destroyView runs on both branches and clears the view, sequence id, callback and the static
	 * activity shared by all instances. After that, setCallback must be called again before any
	 * other call on this instance.
	 */
	public void remove() {
		MSDKLog.d(mSeqId, " remove pxview");
		if (mView != null && mView.getParent() != null) {
			mContainer.removeView(mView);
		} else {
			MSDKLog.e(mSeqId, "no view found to remove");
			mCallback.onViewRemoved(mSeqId, mViewId, 11, "no view found to remove");
		}
		destroyView();
	}

	private void destroyView() {
		MSDKLog.d(mSeqId, "MSDKPxView destroyView");
		mActivity = null;
		mView = null;
		mContainer = null;
		mSeqId = null;
		mCallback = null;
	}


}
