/*
 * Mirrors the device's minors-mode secure settings into cached fields and reports changes to the
 * JavaScript side under the MSDKMinors module. The first call to updateMinorInfo, made directly or
 * through a getter, reads the three settings and caches them, then registers content observers on
 * the main looper. After that, each observed change reruns updateMinorInfo, which sends a report
 * only when a value differs from the cache. turnOn, turnOff and verifyCredential launch system
 * activities by intent action, and the first two send their outcome to JavaScript through
 * handleMinorsResult.
 */
package com.syrotro.gcloud.msdk.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.util.HashMap;

public class MSDKJSMinors {
    private static final String ACTION_ENTER_MINORS_MODE = "com.android.action.ENTER_MINORS_MODE";
    private static final String ACTION_EXIT_MINORS_MODE = "com.android.action.EXIT_MINORS_MODE";
    private static final String ACTION_PARENTAL_CREDENTIAL_CONFIRM = "com.android.action.PARENTAL_CREDENTIAL_AUTHENTICATE";

    private static final String KEY_AUTHENTICATE_TYPE = "key_authentication_type";
    private static final String KEY_AUTHENTICATE_MESSAGE = "key_authentication_message";
    private static final String KEY_AUTHENTICATION_MESSENGER = "key_authentication_messenger";
    private static final String KEY_AUTHENTICATION_RESULT_CODE = "key_authentication_result_code";

    /**
     * Request code passed to startActivityForResult so the activity's result callback can tell
     * this launch apart from others.
     */
    private static final int REQUEST_PARENTAL_CREDENTIAL_CONFIRM = 999;

    private static final int RESULT_SUCCEEDED = 100;
    private static final int RESULT_FAILED = 101;

    private static final int RESULT_ERROR = 102;

    private static final int RESULT_HELP = 103;

    private static String MINORS_MODE = "minors_mode";

    private static String MINORS_MODE_ENABLED = "minors_mode_enabled";

    private static String MINORS_MODE_AGE_RANGE = "minors_mode_age_range";

    /**
     * Default returned by Settings.Secure.getInt when a key is absent, and the starting value of
     * the three caches, so a missing setting reads as -1.
     */
    private static int MSDK_MINORS_UNKNOWN = -1;

    /**
     * Set to true before the observers are registered and reset to false if registration throws.
     * Volatile so a write on one thread is seen by reads on another.
     */
    private static volatile boolean subscribed = false;

    /**
     * Last values read from the settings; each fresh read is compared against these to decide
     * whether a change is reported.
     */
    private static volatile int mode = MSDK_MINORS_UNKNOWN;

    private static volatile int enabled = MSDK_MINORS_UNKNOWN;

    private static volatile int ageRange = MSDK_MINORS_UNKNOWN;

    private static String MODULE_NAME = "MSDKMinors";

    private static String TURN_ON = "turnOn";

    private static String TURN_OFF = "turnOff";

    private static String VERIFY_CREDENTIAL = "verifyCredential";

    /**
     * Both observers share one Handler on the main looper, so their onChange callbacks, and the
     * updateMinorInfo calls they make, run on the main thread.
     */
    private static void registerMinorsLister() {
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            startWatchingMinorsModeState(MSDKPlatform.getActivity(), handler);
            startWatchingMinorsModeAgeRange(MSDKPlatform.getActivity(), handler);
        } catch (Exception ex) {
            MSDKLog.e("", "registerMinorsLister error: " + ex.getMessage());
            // Lets the next updateMinorInfo call try registration again.
            subscribed = false;
        }
    }

    public static void updateMinorInfo() {
        try {
            ContentResolver mContentResolver = MSDKPlatform.getActivity().getContentResolver();
            // Each key falls back to -1 when the setting does not exist on the device.
            int curMode = Settings.Secure.getInt(mContentResolver, MINORS_MODE, MSDK_MINORS_UNKNOWN);
            int curEnabled = Settings.Secure.getInt(mContentResolver, MINORS_MODE_ENABLED, MSDK_MINORS_UNKNOWN);
            int curAgeRange = Settings.Secure.getInt(mContentResolver, MINORS_MODE_AGE_RANGE, MSDK_MINORS_UNKNOWN);
            // No report is sent on the very first call, because subscribed is still false and that
            // read only fills the cache. Example: cached enabled is 0 and the setting is now 1, so
            // curEnabled != enabled. A report is sent with method=report, enabled=1 and the
            // current mode and ageRange.
            if (subscribed && (curMode != mode || curEnabled != enabled || curAgeRange != ageRange)) {
                HashMap<String, String> params = new HashMap<>();
                params.put("method", "report");
                params.put("mode", String.valueOf(curMode));
                params.put("enabled", String.valueOf(curEnabled));
                params.put("ageRange", String.valueOf(curAgeRange));
                MSDKLog.d("", "send minor info: " + params);
                MSDKPIXMessageUtils.sendMsgToJs("", MODULE_NAME, params);
            }

            // The cache is updated after the comparison, so each distinct change is reported once.
            mode = curMode;
            enabled = curEnabled;
            ageRange = curAgeRange;

            // Subscribing after the first read means observer-driven calls compare against a
            // filled cache rather than the -1 defaults.
            if(!subscribed) {
                subscribed = true;
                registerMinorsLister();
            }
            MSDKLog.d("", "updateMinorInfo ok, mode: " + mode + ", enabled: " + enabled + ", ageRange: " + ageRange);
        } catch (Exception ex) {
            // An exception anywhere before the cache update is logged and leaves the cache and the
            // subscribed flag unchanged.
            MSDKLog.e("", "updateMinorInfo error: " + ex.getMessage());
        }
    }

    public static void startWatchingMinorsModeState(final Context context, final Handler notify) {
        // Only the enabled key is observed here. The mode key has no observer of its own, but
        // updateMinorInfo rereads it whenever this observer or the age-range observer fires.
        final Uri watchingUri = Settings.Secure.getUriFor(MINORS_MODE_ENABLED);
        ContentObserver contentObserver = new ContentObserver(notify) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // notifyForDescendants is registered as false, and the uri check drops any
                // callback for another URI.
                if (uri != null && watchingUri.equals(uri)) {
                    updateMinorInfo();
                }
            }
        };

        context.getContentResolver().registerContentObserver(watchingUri, false, contentObserver);
    }

    public static void startWatchingMinorsModeAgeRange(final Context context, final Handler notify) {
        // Same pattern as startWatchingMinorsModeState, applied to the age-range key.
        final Uri watchingUri = Settings.Secure.getUriFor(MINORS_MODE_AGE_RANGE);
        ContentObserver contentObserver = new ContentObserver(notify) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (uri != null && watchingUri.equals(uri)) {
                    updateMinorInfo();
                }
            }
        };

        context.getContentResolver().registerContentObserver(watchingUri, false, contentObserver);
    }

    /**
     * Reads the settings lazily on first use. Once subscribed, it returns the cache that the
     * observers keep current. If the read fails, the cached value, initially -1, is returned.
     */
    public static int getMode() {
        if(!subscribed) {
            updateMinorInfo();
        }
        return mode;
    }

    public static int getEnabled() {
        if(!subscribed) {
            updateMinorInfo();
        }
        return enabled;
    }

    public static int getAgeRange() {
        if(!subscribed) {
            updateMinorInfo();
        }
        return ageRange;
    }

    public static void turnOn() {
        try {
            Intent intent = new Intent(ACTION_ENTER_MINORS_MODE);
            // Checking resolveActivity first avoids the exception startActivity throws when no app
            // handles the action, and lets the unsupported case report code 7.
            if( MSDKPlatform.getActivity().getPackageManager().resolveActivity(intent, 0) != null ){
                MSDKPlatform.getActivity().startActivity(intent);
                // Success is reported as soon as the screen is launched, not when the user
                // finishes in it.
                handleMinorsResult(TURN_ON, 0, "success");
            } else {
                handleMinorsResult(TURN_ON, 7, "not support minors");
            }
        } catch (Exception ex) {
            MSDKLog.e("", "turnOn error: " + ex.getMessage());
            // Any thrown failure is reported as -1 with the exception message, which may be null.
            handleMinorsResult(TURN_ON, -1, ex.getMessage());
        }
    }

    /**
     * Follows turnOn with the exit action, reporting under turnOff.
     */
    public static void turnOff() {
        try {
            Intent intent = new Intent(ACTION_EXIT_MINORS_MODE);
            if( MSDKPlatform.getActivity().getPackageManager().resolveActivity(intent, 0) != null ){
                MSDKPlatform.getActivity().startActivity(intent);
                handleMinorsResult(TURN_OFF, 0, "success");
            } else {
                handleMinorsResult(TURN_OFF, 7, "not support minors");
            }
        } catch (Exception ex) {
            MSDKLog.e("", "turnOff error: " + ex.getMessage());
            handleMinorsResult(TURN_OFF, -1, ex.getMessage());
        }
    }

    public static void verifyCredential() {
        try {
            Intent intent = new Intent(ACTION_PARENTAL_CREDENTIAL_CONFIRM);

            // The credential screen replies through the Messenger placed in the intent extra. This
            // main-looper handler receives that Message, reads the result code from its bundle and
            // only logs it, so nothing is sent to JavaScript.
            Handler mHandler = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    int result = bundle.getInt(KEY_AUTHENTICATION_RESULT_CODE);
                    MSDKLog.d("", "verify Credential result: " + result);
                }
            };

            Messenger mMessenger = new Messenger(mHandler);
            intent.putExtra(KEY_AUTHENTICATION_MESSENGER, mMessenger);
            // There is no resolveActivity check here, so an exception from the launch is only
            // logged by the catch below.
            MSDKPlatform.getActivity().startActivityForResult(intent, REQUEST_PARENTAL_CREDENTIAL_CONFIRM);
        } catch (Exception ex) {
            MSDKLog.e("", "verifyCredential error: " + ex.getMessage());
        }
    }

    /**
     * Builds a method/ret/msg map and sends it to the JavaScript MSDKMinors module; turnOn and
     * turnOff use it for their outcomes.
     */
    private static void handleMinorsResult(String method, int ret, String msg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("ret", String.valueOf(ret));
        params.put("msg", msg);
        MSDKPIXMessageUtils.sendMsgToJs("", MODULE_NAME, params);
    }

}
