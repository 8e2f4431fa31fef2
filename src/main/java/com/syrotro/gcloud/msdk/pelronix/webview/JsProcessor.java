/*
 * Forwards messages that a page passes up to the in-app browser as Android handler messages. A
 * caller checks a message with canResolved, then parseMessage reads its method name (ITOPMethod,
 * or MsdkMethod when that is empty), lowercases it and looks up its code in a fixed table. Unknown
 * names, and a missing handler, are logged and dropped. The single shared instance holds the
 * handler that init sets, so init must run before any message can be delivered.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a page's prompt(json) into a message for the in-app browser's handler: "what" is the
 * method's code (the same codes as EmbedJsProcessor's), the Bundle carries the JSON as "jsonData",
 * plus "isFullScreen" (104) or "screenOrientation" (107).
 */
public class JsProcessor {
    /**
     * This is 3 MB counted in chars, not bytes: 3 * 1024 * 1024 = 3145728, and canResolved accepts
     * only lengths below it.
     */
    private static final int MAX_JS_MSG_SIZE = 3 * 1024 * 1024;
    private static final Map<String, Integer> METHODS = new HashMap<>();
    private static final JsProcessor instance = new JsProcessor();
    /**
     * Set by init; until then parseMessage logs and drops every message.
     */
    private Handler handler;

    static {
        // The keys are lowercase because parseMessage lowercases the method name before the
        // lookup, so "CloseWebView" and "closewebview" both map to 100.
        METHODS.put("closewebview", 100);
        METHODS.put("jscallnative", 101);
        METHODS.put("sharewebview", 102);
        METHODS.put("sendmsgwebview", 103);
        METHODS.put("setfullscreen", 104);
        METHODS.put("openurlinmsdkbrowser", 105);
        METHODS.put("onwebrealnameauthnotify", 106);
        METHODS.put("setscreenorientation", 107);
        METHODS.put("goback", 108);
        METHODS.put("goforward", 109);
        METHODS.put("sendgetphonenumberrequest", 110);
    }

    public static JsProcessor getInstance() {
        return instance;
    }

    public void init(Handler handler) {
        this.handler = handler;
    }

    private static String method(String message) {
        String name = IT.getJsonString(message, "ITOPMethod", "");
        // ITOPMethod wins; MsdkMethod is read only when ITOPMethod is missing or empty.
        return IT.isEmpty(name) ? IT.getJsonString(message, "MsdkMethod", "") : name;
    }

    /**
     * A JSON message under 3 MB that names an ITOPMethod or MsdkMethod.
     */
    public boolean canResolved(String message) {
        return IT.isNonEmpty(message) && message.length() < MAX_JS_MSG_SIZE && IT.isNonEmpty(method(message));
    }

    public void parseMessage(String message) {
        // A message with neither method key yields "", which is not in the table, so it reaches
        // the log-and-drop branch below.
        Integer what = METHODS.get(method(message).toLowerCase());
        if (what == null || handler == null) {
            MSDKLog.e("", "can not handle js message : " + message);
            return;
        }
        Bundle data = new Bundle();
        data.putString("jsonData", message);
        // Only setfullscreen (104) and setscreenorientation (107) get an extra typed value. For
        // example, {"MsdkMethod":"setFullScreen","isFullScreen":true} becomes what 104 with
        // isFullScreen true. A missing flag gives false, and a missing orientation gives 0.
        if (what == 104) {
            data.putBoolean("isFullScreen", IT.getJsonBoolean(message, "isFullScreen", false));
        } else if (what == 107) {
            data.putInt("screenOrientation", IT.getJsonInt(message, "screenOrientation", 0));
        }
        // The message goes onto the handler's queue, so the browser acts on it later on the
        // handler's thread, not within this call.
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Whether the app named by the message's "packageName" is installed.
     */
    public static boolean isAppInstall(Context context, String jsonMsg) {
        // A message without packageName passes null on as the package name.
        return CommonTools.isAppInstalled(context, IT.getJsonString(jsonMsg, "packageName", null));
    }
}
