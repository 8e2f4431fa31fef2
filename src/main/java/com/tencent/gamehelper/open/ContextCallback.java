package com.tencent.gamehelper.open;

import android.content.Context;

/**
 * Handed in by the host: the context the SDK starts activities from, usually the current activity.
 */
public interface ContextCallback {

    Context getContext();
}
