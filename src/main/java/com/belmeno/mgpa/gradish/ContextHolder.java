package com.belmeno.mgpa.gradish;

import android.content.Context;

import com.belmeno.mgpa.toolkit.util.AppUtil;

/**
 * The application context mgpa works with: the one given to AppUtil.init.
 */
class ContextHolder {
    static Context getContext() {
        return AppUtil.getAppContext();
    }
}
