package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.io.File;

/**
 * The SDK's own file folder and its cleanup.
 */
public class FileUtils {
    private static final String MSDK_DIR = "MSDK";

    /**
     * The MSDK folder in the app's internal files, or in its external files when internal is false
     * and external storage is there; created when missing. "" without an activity.
     */
    public String filePathForMSDK(boolean internal) {
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            return "";
        }
        File base = internal ? null : activity.getExternalFilesDir(null);
        if (base == null) {
            base = activity.getFilesDir();
        }
        File dir = new File(base, MSDK_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            MSDKLog.e("", "make dir " + dir + " failed");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Deletes dir with everything in it; true when nothing is left.
     */
    public boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
