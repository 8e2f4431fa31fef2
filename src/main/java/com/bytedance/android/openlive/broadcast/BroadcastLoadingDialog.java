/*
 * Shows a small loading dialog while the broadcast service is still initializing, and takes it
 * down when initialization reports success or failure. show() does nothing for a null activity or
 * a ready service. If the cached dialog belongs to the same activity, show() re-shows that dialog;
 * otherwise it builds a new one through create() and caches it. The two init callbacks read the
 * same static weak reference and act only on a dialog that is still showing, so they have no
 * effect unless show() ran earlier and the user has not dismissed the dialog.
 */
package com.bytedance.android.openlive.broadcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.bytedance.android.dy.sdk.api.DSToast;

import java.lang.ref.WeakReference;

/**
 * 主播加载弹框。处理初始化阶段的UE交互形态。
 * 1. 初始化已完成，不弹框。
 * 2. 初始化失败，toast："加载失败，请稍后重试~"
 * 3. 初始化未完成，则弹出Loading...
 */
public class BroadcastLoadingDialog {

    /**
     * Weak, so the cached dialog and its owner activity can still be collected. It is null until
     * the first successful show(), and get() may return null later.
     */
    private static WeakReference<AlertDialog> loadingDialogRef = null;

    private static AlertDialog create(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        // Inflated with a null root, so the layout's own root size is not used; the window size is
        // set explicitly below.
        View view = activity.getLayoutInflater().inflate(R.layout.broadcast_init_progress_dialog, null);
        builder.setView(view);
        final AlertDialog dlg = builder.create();
        // The owner is recorded so that show() can later check whether the cached dialog belongs
        // to the calling activity.
        dlg.setOwnerActivity(activity);
        view.findViewById(R.id.live_progress_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing keeps the dialog cached, so a later show() from the same activity
                // shows it again instead of building a new one.
                dlg.dismiss();
            }
        });
        // With no window the dialog is still returned and cached, but it is never shown.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dlg.getWindow().setDimAmount(0);
            dlg.show();
            float density = activity.getResources().getDisplayMetrics().density;
            // Size is given in dp and converted to pixels, e.g. at density 2.75, 92×80 dp becomes
            // 253×220 px.
            dlg.getWindow().setLayout(Math.round(92 * density), Math.round(80 * density));
        }
        return dlg;
    }

    public static void show(Activity activity) {
        if (activity == null) {
            return;
        }
        // 初始化已经完成，无需弹窗，直接返回
        if (DouyinBroadcastApi.isBroadcastReady()) {
            return;
        }
        // A finishing or destroyed activity gets no dialog, and the cache is left as it was.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (loadingDialogRef != null) {
                AlertDialog alertDialog = loadingDialogRef.get();
                // Ownership is compared by identity; a dialog owned by another activity is simply
                // replaced in the cache.
                if (alertDialog != null && alertDialog.getOwnerActivity() == activity) {
                    if (!alertDialog.isShowing()) {
                        alertDialog.show();
                    }
                    return;
                }
            }

            // create() has already shown the dialog, so this call only stores it.
            loadingDialogRef = new WeakReference<>(create(activity));
        }
    }

    /**
     * 初始化成功时调用，如果loading弹框正在展示则会隐藏。
     */
    public static void onInitializeSuccess() {
        // Reached when show() never created a dialog, e.g. the service was already ready.
        if (loadingDialogRef == null) {
            return;
        }
        AlertDialog alertDialog = loadingDialogRef.get();
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * 初始化失败时调用，如果loading弹框正在展示则会隐藏，并弹出toast提示用户。
     */
    public static void onInitializeFail() {
        if (loadingDialogRef == null) {
            return;
        }
        AlertDialog alertDialog = loadingDialogRef.get();
        // The toast appears only when a dialog was visible, so a failure with no dialog on screen
        // is silent.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            DSToast.show("加载失败，请稍后重试~", Toast.LENGTH_LONG);
        }
    }
}
