/*
 * Routes messages from the game to the listener the Android host registered, through one eagerly
 * created shared instance. The host sets the listener with setCallBack, and each call logs the
 * message and then passes it on; with no listener set, the message is only logged.
 */
package com.tencent.estvbc.manager.gamecaller;

import com.tencent.estvbc.shadow.common.IGameCaller;
import com.tencent.estvbc.utils.L;

/**
 * 给宿主Android游戏提供的调用方法
 * @see setCallBack
 * @see call
 */
public class AndroidCaller implements IGameCaller {
    private static final String TAG = "bcsdk_AndroidCaller";

    private CallBack mCallBack;
    private static final AndroidCaller INSTANCE = new AndroidCaller();

    private AndroidCaller() {
    }

    public static AndroidCaller getInstance() {
        return INSTANCE;
    }

    public void setCallBack(CallBack callback) {
        this.mCallBack = callback;
    }

    @Override
    public void call(String message) {
        L.d(TAG, "call:" + message);
        // The field is read once into a local, so the null check and the call use the same
        // reference even if setCallBack changes the field in between.
        CallBack callBack = this.mCallBack;
        if (callBack != null) {
            callBack.onCall(message);
        }
    }

    /**
     * 宿主Android回调用户的监听方法
     */
    public interface CallBack {
        /**
         * 游戏调用android
         *
         * @param callback 游戏传来的参数
         */
        void onCall(String callback);
    }

}
