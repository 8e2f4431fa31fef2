package com.pelronix.embedded.Native;

import com.pelronix.embedded.EPxLogGroupType;
import com.pelronix.embedded.EPxLogLevelType;

import java.io.IOException;

/**
 * The Java side's answers to the engine's file and log requests, set by Startup.
 */
public interface IPxNativeEmbedListener {
    boolean StartLoadFile(int nLoadIndex, String pszUrl, int nPxId, IPxNativeFileLoadListener loaderListener) throws IOException;
    boolean StopLoadFile(int nLoadIndex, String pszUrl, int nPxId) throws IOException;
    boolean OnJniLog(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog) throws IOException;
}
