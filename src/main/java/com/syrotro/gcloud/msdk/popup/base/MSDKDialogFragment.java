/*
 * Hosts a full-screen, non-cancelable popup dialog whose content view comes from an
 * IMSDKDialogLayout held statically, so it survives the fragment being recreated. Callers get the
 * fragment from getInstance, supply content with loadLayout and a background with
 * setBackgroundRes, then call show. dismiss resets the show guard, drops the shared instance and
 * calls the layout's onDestroy. The layout's onResume and onPause follow the fragment's, and the
 * show flag and background survive recreation through the saved instance state.
 */
package com.syrotro.gcloud.msdk.popup.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.MSDKWindowUtils;
import com.syrotro.gcloud.msdk.popup.utils.ResUtils;
import com.syrotro.gcloud.msdk.popup.utils.ScreenUtils;

public class MSDKDialogFragment extends DialogFragment {

    private static final String MSDK_DIALOG_LAYOUT = "msdkpopup_dialog_fragment_layout";

    public static int BG_IMAGE_RES = 1;
    public static int BG_COLOR = 2;

    /**
     * onCreate overwrites this with the fragment the system actually creates, and dismiss clears
     * it so the next getInstance builds a fresh fragment.
     */
    private static volatile MSDKDialogFragment instance;

    /**
     * Static so the content view outlives any one fragment and is reattached by whichever fragment
     * next creates its view; dismiss leaves it set.
     */
    private static IMSDKDialogLayout dialogLayout;

    private RelativeLayout layout;
    private boolean isShowed = false;
    private int bgResType = -1;
    private int bgRes = 0;

    public static MSDKDialogFragment getInstance() {
        if (instance == null) {
            synchronized (MSDKDialogFragment.class) {
                if (instance == null) {
                    instance = new MSDKDialogFragment();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the fragment, this keeps getInstance pointing at the live
        // fragment rather than one built earlier.
        instance = this;
        setStyle(STYLE_NORMAL, ResUtils.getStyleId(getActivity(), "MSDKPopupDefaultDialog"));
    }

    /**
     * If the view does not exist yet, the values are only stored, and updateDialogConfig applies
     * them later from onCreateView.
     */
    public void setBackgroundRes(int bgResType, int bgRes) {
        this.bgResType = bgResType;
        this.bgRes = bgRes;
        updateDialogBg();
    }

    /**
     * Stores the layout statically even before the view exists, so onCreateView can attach it
     * later; once a view exists, the new content is swapped in at once.
     */
    public void loadLayout(IMSDKDialogLayout dialogLayout) {
        MSDKDialogFragment.dialogLayout = dialogLayout;

        if (dialogLayout != null && this.layout != null) {
            View dialogView = dialogLayout.getLayout();
            ViewGroup parent = (ViewGroup)dialogView.getParent();
            if (parent != this.layout) {
                this.layout.removeAllViews();
                // A view can have only one parent, so it is detached from any earlier container
                // before addView.
                dialogLayout.removeFromParent();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.layout.addView(dialogView, lp);
            }
        }

        if (this.layout != null) {
            this.layout.invalidate();
        }
    }

    @Override
    public void onStart() {
        // The window goes to focusNotAle before super.onStart, where DialogFragment shows the
        // dialog, and to clearFocusNotAle right after.
        Dialog dialog = getDialog();
        if (dialog != null) {
            MSDKWindowUtils.focusNotAle(dialog.getWindow());
        }

        super.onStart();
        if (dialog != null) {
            MSDKWindowUtils.clearFocusNotAle(dialog.getWindow());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dialogLayout != null) {
            dialogLayout.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (dialogLayout != null) {
            dialogLayout.onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean("isShowed", isShowed);
            outState.putInt("bgResType", bgResType);
            outState.putInt("bgRes", bgRes);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs after onCreateView, so layout exists and the restored background can be applied
        // right away.
        if (savedInstanceState != null) {
            isShowed = savedInstanceState.getBoolean("isShowed", false);
            bgResType = savedInstanceState.getInt("bgResType", -1);
            bgRes = savedInstanceState.getInt("bgRes", 0);
            updateDialogBg();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the size comes from the dialog window, which
        // updateDialogConfig sets to match the screen.
        layout = (RelativeLayout) inflater.inflate(ResUtils.getLayoutId(getActivity(), MSDK_DIALOG_LAYOUT), null);

        if (dialogLayout != null) {
            dialogLayout.removeFromParent();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(dialogLayout.getLayout(), lp);
        }

        updateDialogConfig();
        return layout;
    }

    private void updateDialogBg() {
        if (layout != null) {
            // bgRes goes to setBackgroundResource for images but is wrapped in a ColorDrawable for
            // colors; any other type, including the initial -1, changes nothing.
            if (bgResType == BG_IMAGE_RES) {
                layout.setBackgroundResource(bgRes);
            } else if (bgResType == BG_COLOR) {
                layout.setBackgroundDrawable(new ColorDrawable(bgRes));
            }
        }
    }

    private void updateDialogConfig() {
        Activity activity = getActivity();
        // getDialog() is used unchecked, so this relies on the fragment being shown as a dialog.
        Window window = getDialog().getWindow();

        if (ScreenUtils.isSystemFullScreenSupport(activity)) {
            if (ScreenUtils.isFullScreen(activity)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        updateDialogBg();

        // A transparent window background with zero decor padding lets the inflated layout, and
        // its own background, fill the whole window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(ResUtils.getStyleId(activity, "MSDKPopupDialogWindowAnim"));
        // Back presses and outside touches do not close the popup; it must be closed by calling
        // dismiss.
        setCancelable(false);
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(visibility);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (Build.VERSION.SDK_INT >= 28) {
            lp.layoutInDisplayCutoutMode = 1;
        }
        window.setAttributes(lp);

        // Hides the framework title and its divider; if either view is absent, the exception is
        // caught and logged and the rest of the setup stands.
        try {
            int dividerID = activity.getResources().getIdentifier("android:id/titleDivider", null, null);// 获取分割线
            View divider = getDialog().findViewById(dividerID);
            divider.setBackgroundColor(Color.TRANSPARENT);
            divider.setVisibility(View.GONE);
            int titleID = activity.getResources().getIdentifier("android:id/title", null, null);// 获取title
            View title = getDialog().findViewById(titleID);
            title.setVisibility(View.GONE);
        } catch (Exception e) {
            MSDKPopupLog.d(e.toString());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Ignores repeat calls until dismiss(). The flag is set before super.show and is cleared
        // again if show throws.
        if (!isShowed) {
            isShowed = true;
            try {
                super.show(manager, tag);
            } catch (Exception e) {
                isShowed = false;
                MSDKPopupLog.d(e.toString());
            }
        }
    }

    @Override
    public void dismiss() {
        // Without a FragmentManager the fragment is not attached, so super.dismiss is skipped; the
        // state below is reset either way.
        if (getFragmentManager() != null) {
            try {
                super.dismiss();
            } catch (Exception e) {
                MSDKPopupLog.d(e.toString());
            }
        }
        isShowed = false;
        // The next getInstance builds a new fragment, while the static dialogLayout stays loaded
        // for it.
        instance = null;

        if (dialogLayout != null) {
            dialogLayout.onDestroy();
        }
    }
}
