package com.tencent.gcloud.gpm.qcc;

import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * Reports a device-class failure (codes 1000 to 1004) to the log and, in debug mode, to the game.
 */
public class EventDispatcher {
    public static void dispatchEvent(int code, String tag) {
        GPMLogger.w("qcc event " + code + " " + tag);
        GPMLogger.dispatch(code, tag);
    }
}
