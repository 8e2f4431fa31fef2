package com.syrotro.gcloud.msdk.pelronix.core.pxview;

/**
 * Results of PixUI view calls: code 0 success, 11 no such view, -1 no activity or an error.
 */
public interface MSDKPxViewCallback {
    void onViewAdded(String seqId, int id, int code, String msg);

    void onViewRemoved(String seqId, int id, int code, String msg);

    void onLoadUrl(String seqId, int id, int code, String msg);

    void onViewMessage(String seqId, int id, int code, String msg);

    void onSetPosition(String seqId, int id, int code, String msg);

    void onSetSize(String seqId, int id, int code, String msg);

    void onSetVisibility(String seqId, int id, int code, String msg);
}
