package msdk;

import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MSDK native logger (xlog): it keeps the flags it is given and writes each line
 * to logcat under the tag MSDKPIX, as the native logger does, and records it.
 */
@Implements(MSDKLog.class)
public class ShadowMSDKLog {
    public static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    public static volatile int gameID;
    public static volatile boolean debug, closeLog, useXLog, forceDebug;

    @Implementation
    protected static void nativeXLog(int level, String sequenceID, String file, int line, String func, String message) {
        if (closeLog || level >= MSDKLog.NONE_LEVEL) {
            return;
        }
        String text = String.format("[%s][MSDK][%d][%s](%s:%d) %s : %s",
                "?DIWE".charAt(Math.max(0, Math.min(level, 4))), gameID, sequenceID, file, line, func, message);
        lines.add(text);
        Log.println(level + 2, "MSDKPIX", text);
    }

    @Implementation
    protected static void nativeUseXLog(boolean isUse) {
        useXLog = isUse;
    }

    @Implementation
    protected static void nativeSetGameID(int id) {
        gameID = id;
    }

    @Implementation
    protected static void nativeSetIsCloseLog(boolean isCloseLog) {
        closeLog = isCloseLog;
    }

    @Implementation
    protected static void nativeSetIsDebug(boolean isDebug) {
        debug = isDebug;
    }

    @Implementation
    protected static void nativeSetForceDebug(boolean isDebug) {
        forceDebug = isDebug;
    }
}
