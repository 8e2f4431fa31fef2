/*
 * Shows a rich-text notice and forwards its three clicks to a callback. The constructor inflates
 * the layout and wires confirm, cancel and close. setHTML fills the text, and setStyle shows close
 * only for skippable popups and lets the native style rename or hide the buttons.
 */
package com.syrotro.gcloud.msdk.popup.richtext;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLayout;
import com.syrotro.gcloud.msdk.popup.config.MSDKPopupConfig;

/**
 * A rich-text notice: its text, the buttons its style names, and a close button when it may be
 * skipped.
 */
public class MSDKRichTextLayout extends MSDKPopupLayout {
    private final TextView html;
    private final Button confirm;
    private final Button cancel;
    private final View close;
    private OnRichTextCallback callback;

    public MSDKRichTextLayout(Activity activity) {
        super(activity, "msdkpopup_dialog_richtext_layout");
        html = find("msdkpopup_richtext_dialog_html_view");
        confirm = find("msdkpopup_richtext_dialog_confirm");
        cancel = find("msdkpopup_richtext_dialog_cancel");
        close = find("msdkpopup_richtext_dialog_close");
        confirm.setOnClickListener(v -> {
            if (callback != null) {
                callback.onPositive();
            }
        });
        cancel.setOnClickListener(v -> {
            if (callback != null) {
                callback.onNegative();
            }
        });
        // Close is wired even while hidden; it only fires once setStyle has made it visible.
        close.setOnClickListener(v -> {
            if (callback != null) {
                callback.onClose();
            }
        });
    }

    public void setRichTextCallback(OnRichTextCallback callback) {
        this.callback = callback;
    }

    public void setHTML(String content) {
        showHtml(html, content);
    }

    public void setStyle(MSDKPopupConfig.WindowType windowType, String nativeStyle) {
        // Any window type other than CAN_SKIP hides close, so the player cannot dismiss the notice
        // with it.
        close.setVisibility(windowType == MSDKPopupConfig.WindowType.CAN_SKIP ? VISIBLE : GONE);
        // A style naming no buttons keeps the layout's buttons as inflated.
        applyButtons(nativeStyle, confirm, cancel);
    }
}
