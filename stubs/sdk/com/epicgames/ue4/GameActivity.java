package com.epicgames.ue4;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unreal Engine 4 game activity. The code reaches the running instance through
 * Get(), getActivity() and, by reflection, the private static _activity; all three are set when the
 * activity is created.
 */
public class GameActivity extends Activity {
    private static GameActivity _activity;

    public static GameActivity Get() {
        return _activity;
    }

    public static Activity getActivity() {
        return _activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;
    }
}
