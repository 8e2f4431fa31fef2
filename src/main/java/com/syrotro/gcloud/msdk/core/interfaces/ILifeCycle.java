/*
 * Mirrors the activity lifecycle one to one, from create to destroy, plus activity results, new
 * intents, state saving and permission answers, each with the activity's own arguments.
 */
package com.syrotro.gcloud.msdk.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the game activity's lifecycle events from MSDKPIXLifeCycleDispatcher.
 */
public interface ILifeCycle {
    void onCreate(Bundle bundle);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle bundle);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
