package com.dorlevo.nettool;

/**
 * What NetworkPingHelper parses out of one ping run. Every field starts at 0 (PingRet 0 is
 * KHelper_RetCode_Success) and RemoteIP at null.
 */
public class NetworkPingResult {
    public int PingRet;
    public int PingTTL;
    public int SendCnt;
    public int RecvCnt;
    public int PingUS;
    public int MinUS;
    public int AvgUS;
    public int MaxUS;
    public int DevUS;
    public int RttUS;
    public String RemoteIP;
}
