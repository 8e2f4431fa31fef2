package com.minomex.tdm;

/**
 * Receives the result of a file upload that TDM made for the reporting source srcID.
 */
public interface ITDataMasterCallback {
    void OnFileNotify(int srcID, String eventName, String fileName, int result);
}
