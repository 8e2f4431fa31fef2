/*
 * Records every ILifeCycle callback as a line of text in one shared static list, so tests can
 * compare the calls received, and their order, with an expected list.
 */
package com.syrotro.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lifecycle observer of a channel "Test" (MSDK_LIFECYCLE_OBSERVERS = Test): records each event.
 */
public class TestLifeCycleObserver implements ILifeCycle {
    /**
     * Static, so it outlives each test and tests clear it first; synchronizedList serializes adds
     * made from different threads.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onCreate(Bundle bundle) {
        // Only the bundle's "a" string is kept, so a bundle with a=x gives "onCreate x" and a null
        // bundle gives "onCreate null".
        events.add("onCreate " + (bundle == null ? null : bundle.getString("a")));
    }

    @Override
    public void onStart() {
        events.add("onStart");
    }

    @Override
    public void onResume() {
        events.add("onResume");
    }

    @Override
    public void onPause() {
        events.add("onPause");
    }

    @Override
    public void onStop() {
        events.add("onStop");
    }

    @Override
    public void onDestroy() {
        events.add("onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The intent is not recorded, only the two codes.
        events.add("onActivityResult " + requestCode + " " + resultCode);
    }

    @Override
    public void onNewIntent(Intent intent) {
        events.add("onNewIntent");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        events.add("onSaveInstanceState");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permissions and grant results are left out.
        events.add("onRequestPermissionsResult " + requestCode);
    }
}
