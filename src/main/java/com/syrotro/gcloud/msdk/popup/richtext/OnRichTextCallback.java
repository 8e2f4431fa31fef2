/*
 * Receives a rich-text notice's confirm, cancel and close clicks.
 */
package com.syrotro.gcloud.msdk.popup.richtext;

public interface OnRichTextCallback {
    void onPositive();

    void onNegative();

    void onClose();
}
