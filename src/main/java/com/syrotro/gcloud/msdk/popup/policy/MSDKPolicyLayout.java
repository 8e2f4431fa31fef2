/*
 * Shows the policy popup and forwards its agree and reject clicks to a callback. The constructor
 * inflates the layout and finds its views by id name. setHTML fills the text, and setButtonStyle
 * may rename or hide the buttons.
 */
package com.syrotro.gcloud.msdk.popup.policy;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.syrotro.gcloud.msdk.popup.base.MSDKPopupLayout;

/**
 * The policy popup: the policy text, agree and reject.
 */
public class MSDKPolicyLayout extends MSDKPopupLayout {
    private final TextView html;
    private final Button confirm;
    private final Button cancel;
    private OnPolicyCallback callback;

    public MSDKPolicyLayout(Activity activity) {
        super(activity, "msdkpopup_dialog_policy_layout");
        html = find("msdkpopup_policy_dialog_html_view");
        confirm = find("msdkpopup_policy_dialog_confirm");
        cancel = find("msdkpopup_policy_dialog_cancel");
        // Clicks made before setPolicyCallback, or with a null callback, do nothing.
        confirm.setOnClickListener(v -> {
            if (callback != null) {
                callback.onConfirm();
            }
        });
        cancel.setOnClickListener(v -> {
            if (callback != null) {
                callback.onCancel();
            }
        });
    }

    public void setPolicyCallback(OnPolicyCallback callback) {
        this.callback = callback;
    }

    public void setHTML(String content) {
        showHtml(html, content);
    }

    public void setButtonStyle(String nativeStyle) {
        // A style that names only the positive button leaves reject hidden.
        applyButtons(nativeStyle, confirm, cancel);
    }
}
