package com.belmeno.tgpatask.transceivertool.model;

/**
 * One UDP probe of NetUtil.sendUDPClient: whether a reply came, its round trip in ms, the reply
 * text, and the time spent sending and waiting for the reply (ms).
 */
public class NetworkData {
    public boolean mResult = false;
    public int mRTT = -1;
    public String mRawContent = null;
    public long mSendTime = 0;
    public long mRecvTime = 0;
}
