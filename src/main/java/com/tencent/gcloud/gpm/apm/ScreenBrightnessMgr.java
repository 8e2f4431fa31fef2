/*
 * Watches the system screen-brightness setting through a ContentObserver registered in the
 * constructor and logs each value. Changes seen while backgrounded are dropped, and the value is
 * not logged again on returning to the foreground. onDestroy unregisters the observer.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * Logs the screen brightness (0..255) at start and whenever it changes in the foreground.
 */
public class ScreenBrightnessMgr implements ActivityStatusChangedInterface {
    private final Context mContext;
    private volatile boolean mIsBackgroud = false;
    /**
     * The observer's callbacks are delivered on the main looper.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (!mIsBackgroud) {
                postBrightness();
            }
        }
    };

    public ScreenBrightnessMgr(Context context) {
        mContext = context;
        try {
            mContext.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, mObserver);
        } catch (Exception e) {
            GPMLogger.w("ScreenBrightnessMgr: " + e.getMessage());
        }
        // Logs the current value once, even when the observer could not be registered.
        postBrightness();
    }

    private void postBrightness() {
        // Logs -1 when the setting is not found.
        int brightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        GPMLogger.i("screen brightness: " + brightness);
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        mIsBackgroud = false;
    }

    @Override
    public void onDestroy() {
        mContext.getContentResolver().unregisterContentObserver(mObserver);
    }
}
