package com.tencent.gcloud.gpm.stepevent;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.apm.NetworkUtil;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.utils.WeSightConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Sends APM step events through TDM as "<category>" packets: step id, status and result code,
 * result text, network state, time, the ms since the category's previous step, and the link id.
 * A category's link id is the session id until linkSession gives it a link of its own, which the
 * following steps of that category share.
 */
public class StepEventPortal {
    private final Context mContext;
    private final SessionState mSessionState;
    private final Map<String, String> mLinks = new HashMap<>();
    private final Map<String, Long> mLastStepTime = new HashMap<>();
    private final Random mRandom = new Random();

    public StepEventPortal(Context context, SessionState sessionState) {
        mContext = context;
        mSessionState = sessionState;
    }

    public synchronized void linkSession(String category) {
        mLinks.put(category, UUID.randomUUID().toString());
        mLastStepTime.remove(category);
    }

    public synchronized void postStepEvent(String category, int stepId, int status, int resultCode, String result,
                                           String fusionId) {
        long now = SystemClock.elapsedRealtime();
        Long last = mLastStepTime.put(category, now);
        String link = mLinks.containsKey(category) ? mLinks.get(category) : mSessionState.getSessionId();
        GPMNativeHelper.packetAndSendByTDM(category, stepId, status, resultCode, result == null ? "NA" : result,
                NetworkUtil.getNetworkState(mContext).getLeft(), System.currentTimeMillis(),
                last == null ? 0 : (int) (now - last), mRandom.nextInt(), link,
                WeSightConnection.GetCSDeviceId(), mSessionState.getUniversalSessionId(),
                fusionId == null ? "NA" : fusionId);
    }
}
