package com.tencent.estv.broadcasting.biz.entry;

import android.app.Activity;

/**
 * Stand-in for the broadcast plugin's entry activity (the panel that showPanel opens); the plugin
 * zip's classes can't be had.
 */
public class BroadcastingEntryActivity extends Activity {
}
