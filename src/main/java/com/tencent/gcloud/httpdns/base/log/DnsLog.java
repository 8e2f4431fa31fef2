/*
 * Sends each log line, under the fixed "HttpDns" tag, to every node added so far; with no nodes,
 * lines are simply dropped. The copy-on-write list lets a node be added while another thread is
 * looping over it. A node added twice gets each line twice, since nothing checks for duplicates.
 */
package com.tencent.gcloud.httpdns.base.log;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HTTP DNS log: each line goes to every node added, with an android.util.Log priority.
 */
public final class DnsLog {
    private static final String TAG = "HttpDns";
    private static final List<ILogNode> sNodes = new CopyOnWriteArrayList<>();

    public static void addLogNode(ILogNode node) {
        if (node != null) {
            sNodes.add(node);
        }
    }

    /**
     * With args, the message is a String.format pattern.
     */
    public static void d(String msg, Object... args) {
        // Without args the message is passed as is, so a "%" in plain text is not read as a format
        // directive.
        println(Log.DEBUG, args == null || args.length == 0 ? msg : String.format(msg, args), null);
    }

    public static void i(String msg) {
        println(Log.INFO, msg, null);
    }

    public static void w(String msg) {
        println(Log.WARN, msg, null);
    }

    public static void w(Throwable tr, String msg) {
        println(Log.WARN, msg, tr);
    }

    public static void e(String msg) {
        println(Log.ERROR, msg, null);
    }

    private static void println(int priority, String msg, Throwable tr) {
        for (ILogNode node : sNodes) {
            node.println(priority, TAG, msg, tr);
        }
    }
}
