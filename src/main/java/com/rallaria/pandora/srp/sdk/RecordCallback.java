package com.rallaria.pandora.srp.sdk;

/**
 * What libMMCodecSdk reports for a VideoCutMerge job: progress, then the segment times it cut.
 */
public interface RecordCallback {
    void onStatus(int status, int speed, VideoCutAudioInfo[] vCutAudioInfoArray);

    void onVideoTime(long[][] arraysStart, long[][] arraysEnd, VideoCutAudioInfo[] vCutAudioInfoArray);
}
