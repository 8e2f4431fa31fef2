/*
 * Records the simple class name, method name and line number of a fixed stack frame when
 * constructed, keeping the defaults if that fails.
 */
package com.syrotro.gcloud.msdk.tools;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class Trace {
    public String clazzName = "";
    public String methodName = "";
    public int lineNum = -1;

    public Trace() {
        try {
            // frame 4 is taken as the original caller
            StackTraceElement[] traces = Thread.currentThread().getStackTrace();
            // A stack too short for index 4 throws and is caught below, leaving the fields at
            // their defaults.
            String clsName = traces[4].getClassName();
            methodName = traces[4].getMethodName();
            lineNum = traces[4].getLineNumber();
            // Strips the package, so com.a.Foo gives Foo; a name without a dot leaves clazzName
            // empty.
            int dot = clsName.lastIndexOf('.');
            if (dot != -1)
                clazzName = clsName.substring(dot + 1);
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        }
    }

}
