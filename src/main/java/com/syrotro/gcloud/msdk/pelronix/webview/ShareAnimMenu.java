package com.syrotro.gcloud.msdk.pelronix.webview;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The share menu, a dialog that slides up from the bottom of the screen with the given layout.
 */
public class ShareAnimMenu {
    public interface IDismissListener {
        void onDismiss();
    }

    private final Dialog dialog;

    public ShareAnimMenu(Activity activity, int layoutId) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
    }

    public View findViewById(int id) {
        return dialog.findViewById(id);
    }

    public void show() {
        dialog.show();
    }

    /**
     * listener, when given, runs once the menu is gone.
     */
    public void dismiss(IDismissListener listener) {
        dialog.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
