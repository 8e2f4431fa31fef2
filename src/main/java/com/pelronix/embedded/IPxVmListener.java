package com.pelronix.embedded;

/**
 * Events of a script VM. They arrive on the thread native calls from.
 */
public interface IPxVmListener {
    int OnExternalOpen(String strUrl, String strName, String strFeatures, boolean bReplace, IPxExternOpenListener listener);
    void OnExternalClose();
    void OnLoadComplete(String strUrl, int nErrorCode);
    void OnInternalError(int nCode, String strMsg);
    void OnMessage(String strMessage);
    void OnDestroy();
}
