package com.rallaria.pandora.srp;

import android.app.Activity;
import android.util.SparseArray;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.SrpUIController;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test and example plumbing: puts the recorder's process-wide state back to a fresh start (the
 * sandbox keeps statics between tests), plays the game's record_config.cfg asset, starts the
 * recorder on a new game activity and collects what the game's listener receives.
 */
public class RecorderHarness {
    public final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    public Activity activity;

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The game's record_config.cfg, as "Key=value" lines. */
    public static void config(String... lines) {
        Properties properties = new Properties();
        for (String line : lines) {
            int eq = line.indexOf('=');
            properties.setProperty(line.substring(0, eq), line.substring(eq + 1));
        }
        try {
            Field table = DefaultSettings.class.getDeclaredField("mAssetProperties");
            table.setAccessible(true);
            table.set(DefaultSettings.getInstance(), properties);
            Field init = DefaultSettings.class.getDeclaredField("isInit");
            init.setAccessible(true);
            init.set(DefaultSettings.getInstance(), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void reset() {
        setStatic(ScreenRecordAssistant.class, "mMainActivity", null);
        setStatic(ScreenRecordAssistant.class, "mSRListener", null);
        setStatic(ScreenRecordAssistant.class, "mCurType", 6);
        setStatic(ScreenRecordAssistant.class, "mEnableActivityLayer", false);
        setStatic(ScreenRecordAssistant.class, "mIsActivityLifeCycleEnable", false);
        setStatic(ScreenRecordAssistant.class, "isResume", true);
        ScreenRecordAssistant.mScreenRecordMgr = null;
        RecorderTypeMgr.mCurVideoStatus = RecorderTypeMgr.TYPE_RECORD_IDLE;
        setStatic(SrpUIController.class, "sInstance", null);
        setStatic(UserSettings.class, "mUserSettingCache", new SparseArray<Object>());
        config();
    }

    /** A fresh recorder on a new game activity, its results going to this harness. */
    public static RecorderHarness start() {
        reset();
        RecorderHarness h = new RecorderHarness();
        h.activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenRecordAssistant.initScreenRecord(h.activity);
        ScreenRecordAssistant.setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                h.results.add("(" + eventID + ", " + errorCode + ", " + extraInfo + ")");
            }
        });
        return h;
    }

    /** The next result that starts with the prefix, such as "(7, 0", waiting up to 10 s. */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            String r = results.poll(20, TimeUnit.MILLISECONDS);
            if (r != null && r.startsWith(prefix)) return r;
        }
        return null;
    }
}
