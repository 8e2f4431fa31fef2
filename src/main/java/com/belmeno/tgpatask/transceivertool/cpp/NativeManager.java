/*
 * Bridges Java callers to native ping, loss-ping, multi-socket ping, traceroute and
 * continuous-ping routines through a lazily created singleton. A static initializer tries the
 * transceiver library first, then gcloudcore, and records success in a flag. Each public wrapper
 * except getKey checks that flag first and returns an empty string or false when neither library
 * loaded. Each probe picks the address family from whether the host text contains a dot, then
 * passes its arguments to the matching native method. A continuous ping is started by addPing with
 * a callback and ended by removePing for the same host.
 */
package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

public class NativeManager {
    /**
     * Written only by the static block below, so it reflects the outcome of the single library
     * load attempt made at class initialization.
     */
    private static boolean transceiverLibAvailable =false;
    static {
        try {
            System.loadLibrary("transceiver");
            transceiverLibAvailable =true;
            LogUtil.i(ConfigConsts.LOG_TAG, "load transceiver so success");
        } catch (java.lang.UnsatisfiedLinkError err) {
            // Fallback: the same native methods are expected from the second library.
            LogUtil.d(ConfigConsts.LOG_TAG, "load transceiver so failed, try to load gcloudcore");
            try {
                System.loadLibrary("gcloudcore");
                transceiverLibAvailable =true;
                LogUtil.i(ConfigConsts.LOG_TAG, "load gcloudcore so success");
            } catch (java.lang.UnsatisfiedLinkError ex) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("load gcloudcore so failed:%s", ex.toString()));
                // With the flag off, the wrappers return early instead of calling native methods
                // that would throw UnsatisfiedLinkError.
                transceiverLibAvailable =false;
            }
        }
    }

    /**
     * Address family codes passed as the first argument of every native probe call.
     */
    public static final int IPV4 = 0;
    public static final int IPV6 = 1;
    private static NativeManager instance = null;

    /**
     * Created on first call and then reused; the constructor is private, so this is the only way
     * to obtain an instance.
     */
    public static NativeManager getInstance() {
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }

    private NativeManager() {
    }

    public String ping(String host, byte[] options, int sendCount, int sendInterval,
            int recvTimeout) {
        // Passes -1 as the socket descriptor to the full overload.
        return ping(host, options, sendCount, sendInterval, recvTimeout, -1);
    }

    public String ping(String host, byte[] options, int sendCount, int sendInterval,
            int recvTimeout, int sockFd) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return "";
        }
        try {
            int type = IPV4;
            if (!host.contains(".")) {
                type = IPV6;
            }
            String stat = runPing(type, host, options, sendCount, sendInterval, recvTimeout,
                    sockFd);
            return stat;
        } catch(Throwable ex){
            return "";
        }
    }

    public String multiSocketPing(String host, byte[] options, int socketCount, int sendCount,
            int recvTimeout) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return "";
        }
        try{
            int type = IPV4;
            if (!host.contains(".")) {
                type = IPV6;
            }
            String stat = runMultiSocketPing(type, host, options, socketCount, sendCount, recvTimeout);
            return stat;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The argument order here is sendInterval then sendCount, the reverse of ping; it matches
     * runLossPing, so keep both in step when editing.
     */
    public String lossPing(String host, byte[] options, int sendInterval, int sendCount,
            int recvTimeout) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return "";
        }
        try{
            int type = IPV4;
            if (!host.contains(".")) {
                type = IPV6;
            }
            String stat = runLossPing(type, host, options, sendInterval, sendCount, recvTimeout);
            return stat;
        } catch (Throwable e) {
            return "";
        }
    }

    public String tracert(String host, byte[] options, int sendCount, int sendInterval,
            int recvTimeout, int maxTTL) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return "";
        }
        try{
            int type = IPV4;
            if (!host.contains(".")) {
                type = IPV6;
            }
            String stat = runTracert(type, host, options, sendCount, sendInterval, recvTimeout,
                    maxTTL);
            return stat;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Unlike the other wrappers, this one catches only Exception, so an Error thrown from the
     * native call, such as a link error, reaches the caller.
     */
    public boolean addPing(String host, byte[] options, int sendInterval, int timeout,
            NativeCallback callback) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return false;
        }
        try{
            int type = IPV4;
            if (!host.contains(".")) {
                type = IPV6;
            }
            boolean ret = runContinuePing(type, host, options, sendInterval, timeout, callback);
            return ret;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * There is no try block here, so anything thrown by the native stop call propagates; the host
     * should match the one given to addPing.
     */
    public void removePing(String host) {
        if (!transceiverLibAvailable) {
            LogUtil.i("ENQSDK", "transceiverlib not available");
            return;
        }
        stopContinuePing(host);
    }

    private native int createICMPSock(int type);

    private native boolean closeICMPSock(int sockFd);

    private native String runPing(int type, String host, byte[] options, int sendCount,
            int sendInterval, int timeout, int sockFd);

    private native String runLossPing(int type, String host, byte[] options, int sendInterval, int sendCount,
            int recvTimeout);

    private native String runTracert(int type, String host, byte[] options, int sendCount, int sendInterval,
            int recvTimeout, int maxTTL);

    private native String runMultiSocketPing(int type, String host, byte[] options, int socketCount, int sendCount,
            int recvTimeout);

    private native boolean runContinuePing(int type, String host, byte[] options, int sendInterval,
            int timeout, NativeCallback callback);

    private native void stopContinuePing(String host);

    /**
     * Not guarded by the library flag, so calling it when no library loaded throws
     * UnsatisfiedLinkError.
     */
    public native String getKey();
}
