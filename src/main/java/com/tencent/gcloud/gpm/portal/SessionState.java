/*
 * Holds one process-wide record of the app's monitoring session and passes it to native code.
 * Callers get the shared object from getInstance and must call initSessionState before the id
 * getters return anything but empty strings. That call makes a fresh session id each time, loads
 * or creates a universal id kept in the SharedPreferences file "tri_cfg", and then sends every
 * field to GPMNativeHelper.initNativeSession. A separate flag records whether domain CDN URLs are
 * disabled.
 */
package com.tencent.gcloud.gpm.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Random;
import java.util.UUID;

public class SessionState {
    private long          mBootTime = 0;
    private long          mUUIDHigh = 0;
    private long          mUUIDLow = 0;
    private String        mSessionId = "";
    private String        mUniversalSessionId = "";
    private String        mAppId = "";
    private String        mBundleId = "";
    private String        mAppDistVersion = "";
    private int           mAppBuildVersion = 0;
    private int           mEngineType = 0;
    private int           mRandSeed = 0;

    //是否禁用domain CDN URL
    private boolean       mDisableDomCDNURL = false;

    /**
     * Fields start at "NA" and zero, so a missing preferences object leaves them at those values.
     * A stored id is reused only when both halves are non-zero and the string is not "NA".
     * Otherwise a new random UUID replaces all three, and they are written back with commit, which
     * blocks until the write is done.
     */
    private void initUUids(Context context) {
        mUniversalSessionId = "NA";
        mUUIDHigh = 0;
        mUUIDLow = 0;
        SharedPreferences settings;
        settings = context.getSharedPreferences("tri_cfg", 0);
        if (settings == null) {
            return;
        }

        mUUIDHigh = settings.getLong("tri_uuid_high", 0);
        mUUIDLow = settings.getLong("tri_uuid_low", 0);
        final String savedSessionId = settings.getString("tri_uuid_str", "NA");
        mUniversalSessionId = savedSessionId;
        if (mUUIDHigh != 0 && mUUIDLow != 0 && !"NA".equals(savedSessionId)) {
            return;
        }

        UUID uuid = UUID.randomUUID();
        mUUIDHigh = uuid.getMostSignificantBits();
        mUUIDLow = uuid.getLeastSignificantBits();
        mUniversalSessionId = uuid.toString();

        GPMLogger.d("perfsight did: " + mUniversalSessionId);

        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putLong("tri_uuid_high", mUUIDHigh);
            editor.putLong("tri_uuid_low", mUUIDLow);
            editor.putString("tri_uuid_str", mUniversalSessionId);
            editor.commit();
        }
    }

    /**
     * Steps run in this order because initUUids must fill the universal id and its halves before
     * they are sent to native code.
     */
    public void initSessionState(
            Context context,
            String appid,
            String bundleId,
            String appDistVersion,
            int appBuildVersion,
            String engineType,
            boolean debugMode
    ) {
        mAppId = appid;

        mBootTime = System.currentTimeMillis();

        Random rand = new Random();
        mRandSeed = rand.nextInt();

        UUID uuid = UUID.randomUUID();
        mSessionId = uuid.toString();

        initUUids(context);

        mBundleId = bundleId;

        mAppDistVersion = appDistVersion;

        mAppBuildVersion = appBuildVersion;

        // Any engine name other than "unity" (case ignored), null included, is sent as 8; "unity"
        // is sent as 0.
        mEngineType = 8;
        if ("unity".equalsIgnoreCase(engineType)) {
            mEngineType = 0;
        }

        // Boot time is sent as whole seconds cast to int, e.g. 1700000000123 ms becomes
        // 1700000000.
        GPMNativeHelper.initNativeSession(mAppId, 839, "8.3.9.2.3.3",
                mAppDistVersion, mAppBuildVersion, mEngineType, (int)(mBootTime / 1000), mRandSeed,
                mBundleId, mSessionId, mUniversalSessionId, mUUIDHigh, mUUIDLow, 20260305, debugMode);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getUniversalSessionId() {
        return mUniversalSessionId;
    }

    /**
     * Double-checked locking: once an instance is published, the volatile sInstance lets the
     * unlocked first check skip the lock. The second check under the lock stops two threads from
     * both creating one.
     */
    public static SessionState getInstance() {
        if (sInstance == null) {
            synchronized (SessionState.class) {
                if (sInstance == null) {
                    sInstance = new SessionState();
                }
            }
        }

        return sInstance;
    }

    private static volatile SessionState sInstance = null;

    public void disableDomCDNURL() {
        mDisableDomCDNURL = true;
    }

    public boolean isDomCDNURLDiabled() {
        return mDisableDomCDNURL;
    }
}
