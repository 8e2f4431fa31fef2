/*
 * Receives the result the camp app sends back after a share, reports it, and passes it to the
 * callback stored in CampOpenAPI.instance. It always finishes without showing anything.
 */
package com.tencent.gamehelper.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CampAgentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            CampLog.d(CampOpenAPI.TAG, "enter agent activity");
            Intent intent = getIntent();
            // Bundle.getInt returns 0 for a missing key, so an absent result code counts as
            // success. Null extras or a null callback throw and end in the catch block.
            int resultCode = intent.getExtras().getInt(CampOpenAPI.RESULT_CODE);
            CampLog.d(CampOpenAPI.TAG, "resultCode is " + resultCode);
            Reporter.reportShareEnd(resultCode == 0, resultCode);
            if (resultCode == 0) {
                CampOpenAPI.instance.callback.onSuccess();
            } else {
                String msg = intent.getExtras().getString(CampOpenAPI.RESULT_MESSAGE);
                CampOpenAPI.instance.callback.onFail(resultCode, msg);
            }
        } catch (Exception e) {
            CampLog.e(CampOpenAPI.TAG, "open agent activity error", e);
        } finally {
            finish();
        }

    }
}
