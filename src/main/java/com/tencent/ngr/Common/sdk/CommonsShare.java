/*
 * Shows short toast messages and logs them; ToastText moves the toast onto the main thread when
 * called from another thread, while AppSendMessage shows its toast on the calling thread.
 */
package com.tencent.ngr.Common.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class CommonsShare {
    public static final String TAG = "CommonsShare";

    /**
     * Joins the three arguments into one labelled string, e.g. "A", "B", "C" gives
     * "obj:A,method:B,param:C", which is both toasted and logged.
     */
    public static void AppSendMessage(Activity activity,String obj, String method, String param) {
        String str = "obj:" + obj + ",method:" + method + ",param:" + param;
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
        Log.d(TAG,str);
    }

	/**
	 * 使用 Toast 进行消息提示，确保在主线程执行
	 * @param context 上下文环境
	 * @param msg 要显示的消息文本
	 */
	public static void ToastText(Context context, String msg) {
		if (context == null) {
			Log.e(TAG, "CommonsShare::ToastText context is null");
			return;
		}

		// Toasts need a looper thread, so an off-main call is posted to the main looper instead of
		// being shown directly.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show());
		}
	}

}
