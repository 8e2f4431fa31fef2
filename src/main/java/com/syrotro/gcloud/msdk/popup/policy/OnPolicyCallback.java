/*
 * Receives the policy popup's reject and agree clicks, one call per click.
 */
package com.syrotro.gcloud.msdk.popup.policy;

public interface OnPolicyCallback {
    void onCancel();

    void onConfirm();
}
