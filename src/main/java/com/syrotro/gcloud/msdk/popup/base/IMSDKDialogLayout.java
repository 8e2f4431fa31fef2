package com.syrotro.gcloud.msdk.popup.base;

import android.view.View;

/**
 * The content of the popup dialog fragment.
 */
public interface IMSDKDialogLayout {
    View getLayout();

    void removeFromParent();

    void onResume();

    void onPause();

    void onDestroy();
}
