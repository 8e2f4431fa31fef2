/*
 * Wraps a sequence ID, a module name and string parameters into one JSON message for the script
 * side. The message goes through a replaceable handler, which by default forwards to
 * MSDKScriptVMManager.sendAsyncMessage.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPIXMessageUtils {
    private static final String KEY_SEQID = "seqID";
    private static final String KEY_MODULENAME = "module";
    private static final String KEY_DATA = "data";

    private static JsMessageHandler jsMessageHandler = new JsMessageHandler() {
        @Override
        public void onSendMsg(String msg) {
            MSDKScriptVMManager.sendAsyncMessage(msg);
        }
    };

    public static void setJsMessageHandler(JsMessageHandler handler) {
        jsMessageHandler = handler;
    }

    public static void sendMsgToJs(String seqID, String moduleName, HashMap<String, String> params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_SEQID, seqID);
            jsonObject.put(KEY_MODULENAME, moduleName);
            // With null params the "data" key is left out. Entries with empty keys are dropped,
            // and null values become "".
            if(params != null) {
                JSONObject paramsJsonObj = new JSONObject();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(key)) {
                        paramsJsonObj.put(entry.getKey(), value == null ? "" : value);
                    }
                }
                // data holds the parameter object serialised as a string, not as a nested JSON
                // object.
                jsonObject.put(KEY_DATA, paramsJsonObj.toString());
            }
        } catch (JSONException e) {
            // After a JSON error the partly built object is still sent.
            MSDKLog.e("", e.toString());
        }

        // The handler is read into a local once, so the null check and the call see the same
        // handler; a null handler drops the message.
        JsMessageHandler handler = jsMessageHandler;
        if( handler != null) {
            handler.onSendMsg(jsonObject.toString());
        }
    }
}
