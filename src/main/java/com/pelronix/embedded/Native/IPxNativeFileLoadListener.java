package com.pelronix.embedded.Native;

/**
 * Receives the bytes of a file the engine asked for.
 */
public interface IPxNativeFileLoadListener {
    int OnLoadedCall(int nLoadIndex, String pszUrl, int nPxId, byte[] binData) throws Exception;
}
