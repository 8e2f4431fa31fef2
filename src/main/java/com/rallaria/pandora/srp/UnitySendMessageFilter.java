/*
 * Can hold back messages meant for Unity and release them later in arrival order. Callers set a
 * signal with setCurSignal and then pass each message to dealMsgWithSignal. Under SIG_ENQUEUE the
 * message is queued, and under SIG_DEQUEUE the queue is flushed to Unity. Either case applies only
 * when a signal is set and the project list contains "ngr".
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UnitySendMessageFilter {

    public static final int SIG_NONE = 0;
    public static final int SIG_ENQUEUE = 1;
    public static final int SIG_DEQUEUE = 2;

    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";

    private static int mCurSig = SIG_NONE;
    private static ArrayList<String> mWrongProjectList = new ArrayList<>();
    private static LinkedBlockingQueue<String> mMsgQueue = new LinkedBlockingQueue<>();

    static {
        mWrongProjectList.add("codm");
    }
    /**
     * Calls UnityPlayer.UnitySendMessage by reflection, so Unity is not needed at compile time. If
     * the class or method is missing, the exception is logged and the message is dropped.
     */
    private static void SendMessage(String message){
        try {
            LogUtil.i("PSR ","Dequeue >>>" + message);
            Class<?> unityClz = Class.forName("com.unity3d.player.UnityPlayer");
            Method send = unityClz.getMethod("UnitySendMessage", String.class, String.class, String.class);
            send.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD,
                    message);
        } catch (Exception e) {
            LogUtil.e("PSR UnitySendMessageFilter", e.getMessage());
        }
    }

    public static void setCurSignal(int sig) {
        mCurSig = sig;
    }


    /**
     * Returns true only when msg was queued, which tells the caller not to send it now. Under
     * SIG_DEQUEUE the backlog is sent in order, but msg itself is neither queued nor sent here,
     * and false is returned.
     */
    public static boolean dealMsgWithSignal(String msg) throws InterruptedException {
        if (mCurSig != SIG_NONE && mWrongProjectList.contains("ngr")) {
            switch (mCurSig) {
                case SIG_ENQUEUE:
                    mMsgQueue.put(msg);
                    LogUtil.i("PSR", "Enqueue <<< " + msg);
                    return true;

                case SIG_DEQUEUE:
                    while (!mMsgQueue.isEmpty()) {
                        SendMessage(mMsgQueue.poll());
                    }
                    break;
            }
        }
        return false;
    }

}
