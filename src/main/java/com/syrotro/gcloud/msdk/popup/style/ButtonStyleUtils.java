/*
 * Turns a JSON style string into the list of dialog buttons to show. It reads an optional positive
 * label and an optional negative label, and wraps each non-empty one in a ButtonStyle with its
 * type set.
 */
package com.syrotro.gcloud.msdk.popup.style;

import android.text.TextUtils;

import com.syrotro.gcloud.msdk.popup.utils.JsonUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonStyleUtils {
    private static final String KEY_POSITIVE_NAME = "positive_button_name";
    private static final String KEY_NEGATIVE_NAME = "negative_button_name";

    /**
     * Order is fixed: positive first, then negative, so {"positive_button_name":"OK"} yields one
     * POSITIVE button. Missing or empty labels are skipped. If the string is not valid JSON, the
     * error is logged and an empty list comes back, never null.
     */
    public static ArrayList<ButtonStyle> getButtons(String nativeStyle) {
        ArrayList<ButtonStyle> buttons = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(nativeStyle);
            String positiveBtName = JsonUtils.getString(jsonObject, KEY_POSITIVE_NAME, "");
            if (!TextUtils.isEmpty(positiveBtName)) {
                ButtonStyle positiveBt = new ButtonStyle();
                positiveBt.buttonType = ButtonStyle.ButtonType.POSITIVE;
                positiveBt.text = positiveBtName;
                buttons.add(positiveBt);
            }

            String negativeBtName = JsonUtils.getString(jsonObject, KEY_NEGATIVE_NAME, "");
            if (!TextUtils.isEmpty(negativeBtName)) {
                ButtonStyle negativeBt = new ButtonStyle();
                negativeBt.buttonType = ButtonStyle.ButtonType.NEGATIVE;
                negativeBt.text = negativeBtName;
                buttons.add(negativeBt);
            }
        } catch (JSONException e) {
            MSDKPopupLog.e(String.format("getButtons fail: %s", e.toString()));
        }
        return buttons;
    }
}
