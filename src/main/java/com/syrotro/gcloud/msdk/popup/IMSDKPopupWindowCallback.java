package com.syrotro.gcloud.msdk.popup;

/**
 * How a popup ended. Native code and JS read the action's id (MSDKPopupCallbackProxy).
 */
public interface IMSDKPopupWindowCallback {
    void onComplete(Action action, String message);

    enum Action {
        ERROR(-1),
        SKIP(0),
        COMMIT(1),
        CANCEL(2);

        public int id;

        Action(int id) {
            this.id = id;
        }
    }
}
