/*
 * Shows a toast with the application context from any thread. On the main looper the toast is
 * shown at once; on any other thread the same Runnable is posted to the main handler, so the Toast
 * is always created on the main thread.
 */
package com.bytedance.android.dy.sdk.api;

import android.os.Looper;
import android.widget.Toast;

public class DSToast {

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(String text, int duration) {
        RunnableImpl run = new RunnableImpl();
        run.text = text;
        run.duration = duration;
        run.show();
    }

    /**
     * Carries the text and duration so the one object can either run directly or be posted.
     */
    private static class RunnableImpl implements Runnable {
        public String text = null;
        public int duration = Toast.LENGTH_SHORT;

        @Override
        public void run() {
            Toast.makeText(DSTools.getApplication(), text, duration).show();
        }

        public void show() {
            // Null text shows nothing on either path.
            if (text == null) {
                return;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                run();
            } else {
                DSTools.getMainHandler().post(this);
            }
        }
    }

}
