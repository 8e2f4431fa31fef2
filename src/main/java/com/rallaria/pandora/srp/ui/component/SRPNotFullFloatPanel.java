package com.rallaria.pandora.srp.ui.component;

import android.content.Context;

/**
 * The recorder's non-full-screen float panel: a NotFullScreenFloatPanel under the name the
 * recorder's panels extend.
 */
public class SRPNotFullFloatPanel extends NotFullScreenFloatPanel {
    public SRPNotFullFloatPanel(Context context) {
        super(context);
    }
}
