/*
 * Holds callbacks that wait for the extended Java library load. Until jsDidLoadExtJavaLib sets the
 * flag, registered listeners are queued, and executeCallbacks runs the high-priority queue before
 * the normal one. After the flag is set, new listeners run at once on the registering thread.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import java.util.ArrayList;

public class MSDKPIXInit {
    private static volatile boolean loadLibDone = false;
    private static ArrayList<LibLoadListener> listeners = new ArrayList<>();
    private static ArrayList<LibLoadListener> highPriorityListeners = new ArrayList<>();
    private static Object lock = new Object();

    /**
     * Runs under the lock, so registrations block while callbacks execute. The queues are not
     * cleared, so a second call runs every listener again.
     */
    public static void executeCallbacks() {
        synchronized (lock) {
            for (LibLoadListener listener : highPriorityListeners) {
                if (listener != null) {
                    listener.onLibLoaded();
                }
            }
            for (LibLoadListener listener : listeners) {
                if (listener != null) {
                    listener.onLibLoaded();
                }
            }
        }
    }

    public static void registerLibLoadListener(LibLoadListener listener) {
        if (listener == null) {
            return;
        }

        // Checked outside the lock, so a listener registered just as the flag flips may run
        // immediately rather than being queued.
        if (loadLibDone) {
            listener.onLibLoaded();
        } else {
            synchronized (lock) {
                listeners.add(listener);
            }
        }
    }

    public static void registerHighPriorityLibLoadListener(LibLoadListener listener) {
        if (listener == null) {
            return;
        }

        if (loadLibDone) {
            listener.onLibLoaded();
        } else {
            synchronized (lock) {
                highPriorityListeners.add(listener);
            }
        }
    }

    public static void jsDidLoadExtJavaLib() {
        loadLibDone = true;
    }

    public static boolean isLoadLibDone() {
        return loadLibDone;
    }

    public interface LibLoadListener {
        void onLibLoaded();
    }
}
