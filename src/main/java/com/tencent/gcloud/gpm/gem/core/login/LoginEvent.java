/*
 * Immutable record of one login-funnel stage. Its constructor measures the gap since the previous
 * stage from a class-wide timestamp, and each new event moves that timestamp forward.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import android.os.SystemClock;

/**
 * One step of a login funnel, with the ms since the step recorded before it.
 */
final class LoginEvent {
    private static long sLastStageTime = SystemClock.elapsedRealtime();

    final String category;
    final int stage;
    final boolean succeeded;
    final boolean finished;
    final String extraMsg;
    final long delayFromLastStage;
    final boolean nextStageNeedAuthorize;

    LoginEvent(String category, int stage, boolean succeed, boolean finished, String errorMsg,
               boolean nextStageNeedAuthorize) {
        this.category = category;
        this.stage = stage;
        this.succeeded = succeed;
        this.finished = finished;
        this.extraMsg = errorMsg;
        this.nextStageNeedAuthorize = nextStageNeedAuthorize;
        // Reading and updating the shared timestamp under the class lock stops two concurrent
        // events from measuring against the same earlier time. The first event measures from init,
        // or from class load if init was never called.
        synchronized (LoginEvent.class) {
            long now = SystemClock.elapsedRealtime();
            delayFromLastStage = now - sLastStageTime;
            sLastStageTime = now;
        }
    }

    /** Starts the clock of the first stage. */
    static synchronized void init() {
        sLastStageTime = SystemClock.elapsedRealtime();
    }

    boolean isEnd() {
        return finished;
    }

    @Override
    public String toString() {
        // Formats as category#stage and then the fields, for example login#2 succeeded=true
        // finished=false msg=0:ok delay=120 authorize=false.
        return category + "#" + stage + " succeeded=" + succeeded + " finished=" + finished + " msg=" + extraMsg
                + " delay=" + delayFromLastStage + " authorize=" + nextStageNeedAuthorize;
    }
}
