/*
 * Acts as a short-lived bridge between callers and the shared recorder manager. recordHandler
 * launches it with an operation code. onCreate then either initialises and prepares recording
 * (codes 1 and 2) or stops recording (code 103, also used when no code is passed).
 * onActivityResult hands a returned result to the manager and closes the activity. The manager is
 * read from ScreenRecordAssistant on each creation, so it has to be set there beforehand.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class RecordControllerActivity extends Activity {
    private static final String KEY_OPERATE_TYPE = "key_type";
    private IRecorderProtocol mRecordMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int operateType = getIntent().getIntExtra(KEY_OPERATE_TYPE, 103);
        mRecordMgr = ScreenRecordAssistant.mScreenRecordMgr;
        // For codes 1 and 2 the activity is not finished here; it stays open until
        // onActivityResult finishes it.
        switch (operateType) {
            case 1:
            case 2:
                this.mRecordMgr.initRecordEnv(this);
                this.mRecordMgr.prepareRecordEnv(operateType);
                return;
            case 103:
                this.mRecordMgr.stopRecord(14);
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.mRecordMgr.handleActivityResult(requestCode, resultCode, data);
        finish();
    }

    public static void recordHandler(int type, Context context) {
        Intent intent = new Intent();
        intent.putExtra(KEY_OPERATE_TYPE, type);
        intent.setClass(context, RecordControllerActivity.class);
        context.startActivity(intent);
    }
}
