package com.tencent.gcloud.gpm.utils;

import android.app.Activity;

import java.util.Map;

/**
 * Finds the running Activity through the hidden ActivityThread records, the way the app process
 * keeps them.
 */
public class ActivityHelper {
    private static final String ACTIVITY_THREAD = "android.app.ActivityThread";
    private static final String CLIENT_RECORD = "android.app.ActivityThread$ActivityClientRecord";

    /**
     * Class name of the game's main activity: the first one found running. Lifecycle changes of
     * this activity count as the game going to the background or the foreground.
     */
    public static String sMainActivity = "";

    /**
     * The resumed activity, or null when none is resumed or the records cannot be read.
     */
    public static Activity getCurrentActivity() {
        try {
            Object thread = RefInvoke.invokeStaticMethod(ACTIVITY_THREAD, "currentActivityThread", null, null);
            Map<?, ?> records = (Map<?, ?>) RefInvoke.getFieldObject(ACTIVITY_THREAD, thread, "mActivities");
            for (Object record : records.values()) {
                if (!(Boolean) RefInvoke.getFieldObject(CLIENT_RECORD, record, "paused")) {
                    return (Activity) RefInvoke.getFieldObject(CLIENT_RECORD, record, "activity");
                }
            }
        } catch (Exception e) {
            GPMLogger.w("getCurrentActivity: " + e);
        }
        return null;
    }

    /**
     * The class name of the resumed activity, or "NA".
     */
    public static String getCurrentActivityName() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return "NA";
        }
        String name = activity.getClass().getName();
        if (sMainActivity.isEmpty()) {
            sMainActivity = name;
        }
        return name;
    }
}
