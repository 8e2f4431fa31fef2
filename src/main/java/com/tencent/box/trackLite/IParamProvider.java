package com.tencent.box.trackLite;

/**
 * Report fields that the app supplies when each report is built, because they may change.
 */
public interface IParamProvider {
    String getEnv();

    String getRoomID();

    String getMatchName();

    String getTournamentId();
}
