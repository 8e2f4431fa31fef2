/*
 * Delivers game messages to a Unity scene object by reflectively calling the static
 * UnityPlayer.UnitySendMessage with the object and method names given at construction. A JSON
 * message whose "type" is the string "99" is not delivered; its "data" string is saved to a config
 * file under the root directory instead. Because the lookup is reflective, this class loads even
 * when the Unity player class is absent; the failure then happens at call time and is printed.
 */
package com.tencent.estvbc.manager.gamecaller;

import android.text.TextUtils;

import com.tencent.estvbc.shadow.common.IGameCaller;
import com.tencent.estvbc.utils.FilePath;
import com.tencent.estvbc.utils.FileUtils;
import com.tencent.estvbc.utils.L;
import com.tencent.estvbc.utils.SPUtils;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class UnityGameCaller implements IGameCaller {
    private final String gameCallObjName;
    private final String gameCallObjMethod;

    public UnityGameCaller(String gameCallObjName, String gameCallObjMethod) {
        this.gameCallObjName = gameCallObjName;
        this.gameCallObjMethod = gameCallObjMethod;
    }

    @Override
    public void call(final String message) {
        try {
            if (shouldInterruptCallback(message)) {
                operateCallback(message);
                return;
            }
            // The class and the method are looked up again on every call. A ClassNotFoundException
            // or NoSuchMethodException ends in the catch below.
            Class<?> clazz = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = clazz.getDeclaredMethod("UnitySendMessage",
                    new Class[]{String.class, String.class, String.class});
            // A null receiver is passed because the method is static. The arguments follow its
            // order: object name, method name, then the message.
            method.invoke(null, new Object[]{this.gameCallObjName, this.gameCallObjMethod, message});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void operateCallback(String callback) {
        try {
            JSONObject json = new JSONObject(callback);
            if (TextUtils.equals(json.optString("type"), "99")) {
                String inGameConfig = json.optString("data");
                if (FileUtils.writeFileFromString(new File(FilePath.DIR_ROOT, SPUtils.DEBUG_CONFIG_IN_GAME),
                        inGameConfig, false)) {
                    L.d("UnityGameCaller", "operateCallback succ: " + callback);
                } else {
                    L.e("UnityGameCaller", "operateCallback failed: " + callback);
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
            L.e("UnityGameCaller", "shouldInterruptCallback error : " + e.getMessage());
        }
        return false;
    }
}
