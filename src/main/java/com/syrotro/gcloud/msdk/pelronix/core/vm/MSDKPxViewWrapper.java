package com.syrotro.gcloud.msdk.pelronix.core.vm;

import android.content.Context;

import com.pelronix.embedded.PxView;

/**
 * A PixUI page view that the MSDK scripts open over the game.
 */
public class MSDKPxViewWrapper extends PxView {
    public MSDKPxViewWrapper(Context context) {
        super(context);
    }
}
