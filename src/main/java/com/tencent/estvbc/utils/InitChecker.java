/*
 * Decides whether a new init configuration belongs to a different user than the current one.
 */
package com.tencent.estvbc.utils;

import android.text.TextUtils;

import com.tencent.estvbc.shadow.common.InitParamBean;

public class InitChecker {
    private static final String TAG = "bcsdk_InitChecker";

    /**
     * Parses the new JSON and reports a change when openId or gameUid differs; the comparison
     * treats two nulls as equal. A null current config, or any exception (including a malformed
     * string), gives false.
     */
    public static boolean isChangeUser(String newInitConfig, InitParamBean curConfig){
        if(curConfig == null) {
            return false;
        }

        try {
            InitParamBean newInitBean = GsonUtils.fromJson(newInitConfig, InitParamBean.class);
            if(!TextUtils.equals(newInitBean.openId, curConfig.openId) ||
                    !TextUtils.equals(newInitBean.gameUid, curConfig.gameUid)){
                L.d(TAG, String.format("User changed , from %s to %s", curConfig.openId, newInitBean.openId));
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
