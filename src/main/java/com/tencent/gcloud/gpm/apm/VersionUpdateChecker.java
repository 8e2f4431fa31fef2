/*
 * Detects whether the app version changed since the last run. It compares the current version
 * string with one stored in the apm_cfg SharedPreferences under APP_VERSION, and isVersionUpdated
 * stores the new value whenever it reports a change, so each change is reported once.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class VersionUpdateChecker {
    private Context mContext;
    private String mAppVersion;

    public VersionUpdateChecker(Context context, DeviceInfoHelper dih){
        mContext = context;
        // The build version is appended with no separator; for example "1.2.0" and 5 give
        // "1.2.05".
        mAppVersion = dih.mAppDistVersion + String.valueOf(dih.mAppBuildVersion);
    }

    private String getBundleCached(){
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg",Context.MODE_PRIVATE);
        // N/A marks "nothing stored yet"; a missing preferences object is treated the same way.
        String temp = "N/A";
        if(settings != null){
            temp = settings.getString("APP_VERSION", "N/A");
        }
        return temp;
    }

    private void flushBundle(){
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg",
                Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if(editor == null)
                return;
            editor.putString("APP_VERSION", mAppVersion);
            // commit writes synchronously, so the value is stored before isVersionUpdated returns.
            editor.commit();
            GPMLogger.d("WriteVersionInfo");
        } else {
            GPMLogger.e("WriteVersionInfo error");
        }
    }

    public boolean isVersionUpdated(){
        if(mContext == null)
            return false;

        String cached = getBundleCached();

        if( cached.equals("N/A") ){
            flushBundle();
            return true;
        }

        if(!mAppVersion.equals(cached)){
            flushBundle();
            return true;
        }

        return false;
    }
}
