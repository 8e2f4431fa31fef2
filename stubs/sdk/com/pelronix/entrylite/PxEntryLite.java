package com.pelronix.entrylite;

import android.app.Activity;
import android.view.ViewGroup;

import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.IPxExternOpenListener;
import com.pelronix.embedded.IPxViewListener;
import com.pelronix.embedded.PxView;

/**
 * Stand-in for the PixUI EntryLite module, which opens a PixUI page over the game: OpenUrl shows the
 * page in a PxView added to the activity's content, and hands the page's result to the listener:
 * the code of the page load ({"code":0} when it is shown), or the failing code of the view.
 */
public class PxEntryLite {
    private static Activity activity;
    private static IPxEntryLiteListener listener;
    private static int lastRequestId;

    public static void SetEventListener(IPxEntryLiteListener eventListener) {
        listener = eventListener;
    }

    public static void SetActivity(Activity current) {
        activity = current;
    }

    public static void OpenUrl(String url) {
        final int requestId = ++lastRequestId;
        PxView view = new PxView(activity);
        view.InitPxView(true, false);
        view.SetPxViewListener(new IPxViewListener() {
            private void result(int code) {
                if (listener != null) {
                    listener.OnResult(requestId, "{\"code\":" + code + "}");
                }
            }

            @Override
            public void OnViewLoaded(int code, String msg) {
                if (code != 0) {
                    result(code);
                }
            }

            @Override
            public void OnLoadComplete(String loadedUrl, int code) {
                result(code);
            }

            @Override
            public void OnExternalOpen(String newUrl, String name, String features, boolean replace, IPxExternOpenListener openListener) {
            }

            @Override
            public void OnExternalClose() {
            }

            @Override
            public void OnViewDestroy() {
            }

            @Override
            public void OnEventTransform(EPxTransformType type, int x, int y) {
            }

            @Override
            public Boolean OnEventConfirm(String message) {
                return false;
            }

            @Override
            public String OnEventPrompt(String text, String message) {
                return "";
            }

            @Override
            public void OnSetWindowPass(boolean pass) {
            }

            @Override
            public void OnSetWindowPriority(int priority) {
            }

            @Override
            public void OnInternalError(int code, String msg) {
                result(code);
            }

            @Override
            public void OnMessage(String message) {
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.LoadUrl(url);
    }
}
