package com.rallaria.pandora.srp.sdk;

/**
 * One cut-and-merge job handed to MMCodecSdk: the source, the segments to keep, and where the
 * result goes. actualTimestamps are filled with the times the cut really got.
 */
public class VideoCutAudioInfo {
    public int eventID = -1;
    public boolean withCover;
    public String tailVideoPath;
    public String headerVideoPath;
    public String srcVideoPath;
    public String destVideoPath;
    public String srcAudioFilePath;
    public float speed;
    public Timestamp[] timestamps;
    public Timestamp[] actualTimestamps;

    public VideoCutAudioInfo() {
    }

    public VideoCutAudioInfo(String destVideoPath) {
        this.destVideoPath = destVideoPath;
    }
}
