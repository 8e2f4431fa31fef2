/*
 * Forwards activity lifecycle callbacks to native code. Start, resume, pause and stop are declared
 * native, while creation and new-intent events first turn bundle extras into a JSON string, encode
 * it as UTF-8 bytes and pass them to the native onCreate(byte[]). Destroy, activity result, saved
 * state and permission results are accepted but do nothing.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class LifeCycleNative implements ILifeCycle {


    @Override
    public void onCreate(Bundle bundle) {
        byte[] intentDataByte = null;
        try {
            String jsonStr = CommonTools.bundleToJson(bundle);
            intentDataByte = jsonStr.getBytes("UTF-8");
        } catch (Exception e) {
            MSDKLog.e("", e.getMessage());
        }
        // Runs even when conversion failed, in which case native code receives null.
        onCreate(intentDataByte);
    }

    public native void onCreate(byte[] intentDataByte);

    @Override
    public native void onStart();

    @Override
    public native void onResume();

    @Override
    public native void onPause();

    @Override
    public native void onStop();

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent without extras is ignored; one with extras is reported through the same native
        // onCreate as a fresh launch.
        if (intent != null && intent.getExtras() != null) {
            byte[] intentDataByte = null;
            try {
                String jsonStr = CommonTools.bundleToJson(intent.getExtras());
                intentDataByte = jsonStr.getBytes("UTF-8");

            } catch (Exception e) {
                MSDKLog.e("", e.getMessage());
            }
            onCreate(intentDataByte);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
