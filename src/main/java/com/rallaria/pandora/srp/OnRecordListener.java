/*
 * Callback that delivers recording results as one of the event IDs below, a result code and a
 * message string.
 */
package com.rallaria.pandora.srp;

public interface OnRecordListener {
    int EVENT_ID_START_RECORD = 1;
    int EVENT_ID_END_RECORD = 2;
    int EVENT_ID_GENERATE_VIDEO = 3;
    int EVENT_ID_SHOW_DIALOG = 4;
    int EVENT_ID_LIFECYCLE = 5;
    int EVENT_ID_AUTH = 6;
    int EVENT_ID_UI_CONTROL_STATUS = 7;

    void onRecordResult(int eventID, int errorCode, String errorMsg);
}
