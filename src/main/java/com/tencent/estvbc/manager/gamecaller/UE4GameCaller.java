/*
 * Passes game messages to a native host function, tagged with the client type given at
 * construction. Messages whose JSON "type" is the string "99" are not passed on; instead, their
 * "data" string is written to a config file under the root directory. shouldInterruptCallback
 * makes that decision and operateCallback does the write, and each parses the message separately.
 * Failures are logged and never thrown.
 */
package com.tencent.estvbc.manager.gamecaller;

import android.text.TextUtils;

import com.tencent.estvbc.shadow.common.IGameCaller;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.L;
import com.tencent.estvbc.utils.SPUtils;

import java.io.File;

import org.json.JSONObject;

public class UE4GameCaller implements IGameCaller {
    private final int clientType;

    public UE4GameCaller(int clientType) {
        this.clientType = clientType;
    }

    @Override
    public void call(String message) {
        try {
            // Input that is not JSON makes the check log an error and return false, so plain
            // strings still reach the native side.
            if (shouldInterruptCallback(message)) {
                operateCallback(message);
                return;
            }
            callHost(clientType, message);
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as UnsatisfiedLinkError, which is thrown
            // when no native implementation is registered.
            L.e("UE4GameCaller", "callHost error : " + e.getMessage());
        }
    }

    private void operateCallback(String callback) {
        try {
            JSONObject json = new JSONObject(callback);
            if (TextUtils.equals(json.optString("type"), "99")) {
                String inGameConfig = json.optString("data");
                if (FileUtils.writeFileFromString(new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME),
                        inGameConfig, false)) {
                    L.d("UE4GameCaller", "operateCallback succ: " + callback);
                } else {
                    L.e("UE4GameCaller", "operateCallback failed: " + callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean shouldInterruptCallback(String callback) {
        try {
            JSONObject json = new JSONObject(callback);
            if (TextUtils.equals(json.optString("type"), "99")) {
                return true;
            }
        } catch (Exception e) {
            L.e("UE4GameCaller", "shouldInterruptCallback error : " + e.getMessage());
        }
        return false;
    }

    public native static void callHost(int clientType, String message);
}
