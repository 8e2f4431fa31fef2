/*
 * Callbacks about one page: its lifecycle, external open and close requests, load results,
 * transforms, confirm and prompt dialogs, window flags, errors and messages.
 */
package com.pelronix.embedded;

/**
 * Page events of a PxView.
 */
public interface IPxViewListener {
    /**
     * Reports its result through the given listener rather than by a return value, as
     * IPxVmListener's version does.
     */
    void OnExternalOpen(String strUrl, String strName, String strFeatures, boolean bReplace, IPxExternOpenListener listener);
    void OnExternalClose();
    void OnViewLoaded(int nCode, String strMsg);
    void OnViewDestroy();
    void OnLoadComplete(String strUrl, int nErrorCode);
    void OnEventTransform(EPxTransformType ePxTransformType, int nX, int nY);
    Boolean OnEventConfirm(String strMessage);
    String OnEventPrompt(String strText, String strMessage);
    void OnSetWindowPass(boolean bPass);
    void OnSetWindowPriority(int nPriority);
    void OnInternalError(int nCode, String strMsg);
    void OnMessage(String strMessage);
}
