/*
 * Binds raw socket file descriptors to one Android Network chosen by a callback, and remembers
 * every fd it has bound so all of them can be moved when that network changes, or pointed at a
 * placeholder network to unbind them. prepare runs a chain of checks, then requestNetworkCallback
 * resets state, registers a callback through the subclass and blocks until onAvailable yields a
 * nonzero netId or 20 seconds pass. The callback fills netId and currentNetwork, which bindFd,
 * getNetwork and resolveHost read afterwards. Subclasses supply the checks, the callback
 * registration and the network filter.
 */
package com.tencent.gcloud.httpdns;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.tencent.gcloud.httpdns.base.log.DnsLog;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 重要
 * 所有使用过网络接口fd都会被记录，增加分配的unbindAll功能
 */

abstract class BaseNetworkBinder implements FdNetworkBinder {

    /**
     * Reflected handles to Network.netId and FileDescriptor.descriptor; they are static, so
     * initReflection sets them once and every binder instance shares them.
     */
    private static Field netIdField;
    private static Field fdDescriptorField;

    /**
     * Placeholder network that unbinding binds fds to in place of a real one; built by
     * initReflection.
     */
    private static Network zeroNetwork;

    /**
     * Id of the network chosen by the callback, with 0 meaning none; volatile because the callback
     * thread writes it while the thread in requestNetworkCallback reads it after the latch wait.
     */
    public volatile int netId = 0;


    /**
     * Time of the last callback unregistration, -1 until one happens; requestNetworkCallback uses
     * it to pick one or two wait rounds.
     */
    private long lastCallbackTime = -1;
    private NetworkCallback networkCallback = null;

    /**
     * Every fd passed to bindFd, mapped to the netId at that moment; only the keys are read, by
     * the rebind and unbind loops. Entries leave only through unbindFd or unbindAll.
     */
    private Map<Integer, Integer> boundFds = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Network matching netId, set by onAvailable and cleared by reset; while it is null, bindFd
     * has nothing to bind to.
     */
    private volatile Network currentNetwork = null;

    /**
     * reflect get netId,fd.descriptor
     *
     * @return whether inited success
     */
    @SuppressLint("NewApi")
    private boolean initReflection() {
        // All three statics are already set, so reflection is not redone.
        if (null != netIdField && null != fdDescriptorField && null != zeroNetwork) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {
            netIdField = Network.class.getDeclaredField("netId");
            netIdField.setAccessible(true);
            fdDescriptorField = FileDescriptor.class.getDeclaredField("descriptor");
            fdDescriptorField.setAccessible(true);
            // From API 28 a Network can be built from a handle, so no private constructor is
            // needed; below that, the private int constructor is called with netId 0.
            if (Build.VERSION.SDK_INT >= 28) {
                long invalidNetHandle = 0xcafed00dL;
                zeroNetwork = Network.fromNetworkHandle(invalidNetHandle);
            } else {
                Constructor<Network> constructor = Network.class.getDeclaredConstructor(int.class);
                constructor.setAccessible(true);
                zeroNetwork = constructor.newInstance(0);
            }
        } catch (Exception e) {
            DnsLog.e(getTag() + ":::NetworkBinding reflect exception:" + e.getMessage());
            return false;
        }

        return true;
    }


    /**
     * Unlike unbindAllFds, this also forgets every fd, so a later network change does not rebind
     * them.
     */
    private synchronized int unbindAll() {
        int res = unbindAllFds();
        boundFds.clear();
        DnsLog.i(getTag() + ":::NetworkBinding unbindAll clear map");
        return res;
    }


    /**
     * Keeps the fds tracked so onAvailable can rebind them once a network comes back. Returns 0
     * only when every bind returned 0, which includes an empty map; it is synchronized with
     * bindAllToNetwork so the two loops never interleave.
     */
    private synchronized int unbindAllFds() {
        boolean allSuccess = true;
        for (int fd : boundFds.keySet()) {
            int res = bindSocketToNetwork(fd, zeroNetwork);

            DnsLog.i(getTag() + ":::NetworkBinding unbindAll Not ClearFromMap fd:" + fd + ", res:" + (res == 0));
            allSuccess = allSuccess && (res == 0);
        }
        return allSuccess ? 0 : -1;
    }


    private void resetBinding(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // 所有设置在无效的net之上
        unbindAll();
        // 重置完毕, 取消回调
        unregisterCallback(ctx);

    }

    /**
     * 去除之前注册的回调,保证之后不再触发
     */
    private void unregisterCallback(Context ctx) {
        if (null == ctx) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // networkCallback is nulled in finally even if unregistering throws, so the next round
        // always registers a fresh callback; lastCallbackTime is stamped only when a callback was
        // actually unregistered.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (networkCallback != null && cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
                lastCallbackTime = System.currentTimeMillis();
                DnsLog.d(getTag() + ":::NetworkBinding callback unregistered");
            }
        } catch (Exception e) {
            DnsLog.e(getTag() + ":::NetworkBinding unregisterNetworkCallback exception:" + e.getMessage());
        } finally {
            networkCallback = null;
        }

    }

    /**
     * The fd is recorded even when the bind fails, for example -103 while currentNetwork is still
     * null, so a later onAvailable with a new netId binds it.
     */
    @Override
    public int bindFd(int fd) {

        int res = bindSocketToNetwork(fd, currentNetwork);
        boundFds.put(fd, netId);
        DnsLog.d(getTag() + ":::NetworkBinding bindFdToNetid fd:" + fd + ", mNetId:" + netId + ", res:" + res);
        return res;
    }

    public void reset(Context ctx) {
        // Cleared before unbinding so getNetwork reports no network while the old fds are being
        // moved.
        netId = 0;
        currentNetwork = null;
        /**
         * 解绑所有监听
         */
        resetBinding(ctx);
    }

    /**
     * Each check returns its own negative code at the first failure, so the caller can tell which
     * step stopped preparation; 0 means a network was obtained.
     */
    @Override
    public int prepare(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -103;
        }
        if (!initReflection()) {
            return -105;
        }

        if (!isAvailable(ctx)) {
            return -111;
        }

        if (!isReady()) {
            return -115;
        }

        // transport type check
        if (!isNetworkTypeSupported(NetworkUtil2.getNetworkType(ctx))) {
            return -102;
        }

        if (!checkNetworkState(ctx)) {
            return -112;
        }

        if (!checkTransport(ctx)) {
            return -113;
        }

        if (!checkCapability(ctx)) {
            return -114;
        }

        boolean bindOK = requestNetworkCallback(ctx);
        if (!bindOK) {
            return -104;
        }

        return 0;
    }

    @SuppressLint("NewApi")
    private boolean requestNetworkCallback(final Context ctx) {

        if (null == ctx) {
            return false;
        }

        Context appCtx = ctx.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        try {

            // unbind All each time
            reset(ctx);

            long now = System.currentTimeMillis();
            long intervalForLastCallback = now - lastCallbackTime;

            // loop total 20s;
            int maxLoopCount = 1;
            long allTimeout = 20 * 1000;
            // The reset above unregisters any callback left by an earlier prepare and stamps
            // lastCallbackTime, so a repeat call sees an interval near 0 and gets two rounds of
            // 10000 ms. A first call, with lastCallbackTime still -1, gets one round of 20000 ms.
            if ((intervalForLastCallback < 2 * 1000)) {
                maxLoopCount = 2;
            }

            int loopTimeoutMillis = (int) (allTimeout / maxLoopCount);

            DnsLog.i(getTag() + ":::NetworkBinding retryTime:" + maxLoopCount + ",maxOneLoopTimeout:" + loopTimeoutMillis);

            do {
                // Each round starts from scratch: the previous round's callback is unregistered
                // and tracked fds are dropped before a new latch and callback are made.
                reset(ctx);
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                final CountDownLatch latch = new CountDownLatch(1);

                networkCallback = new NetworkCallback() {

                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);

                        // Networks the subclass rejects are ignored and do not release the latch.
                        if (!checkAuxNetwork(appCtx, network)) {
                            DnsLog.i(getTag() + ":::NetworkBinding  checkAuxNetwork failed");
                            return;
                        }

                        int nPreNetId = netId;
                        int nNetId = getNetId(network);

                        // A new netId invalidates cached DNS results, since they were resolved on
                        // the previous network.
                        if (netId != nNetId) {
                            netId = nNetId;
                            currentNetwork = network;
                            DnsCache.clearCache();
                        }

                        DnsLog.i(getTag() + ":::NetworkBinding preNetId:" + nPreNetId + ", mNetId = " + netId + ", transportType:0");

                        // 网络id不一样, 需要重新进行绑定
                        if ((nPreNetId != nNetId) && (nNetId != 0)) {
                            DnsLog.i(getTag() + ":::NetworkBinding rebindAll, preNetId:" + nPreNetId + ", newNetId:" + nNetId);
                            bindAllToNetwork(network);
                        }

                        try {
                            // Released only for a nonzero netId, so a getNetId failure, which
                            // yields 0, leaves the waiter to time out.
                            if (netId != 0) {
                                latch.countDown();
                            }
                        } catch (Exception e) {
                            DnsLog.e(getTag() + ":::NetworkBinding latch countDown exception:" + e.getMessage());
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        if (!checkAuxNetwork(ctx.getApplicationContext(), network)) {
                            DnsLog.i(getTag() + ":::NetworkBinding onLost checkAuxNetwork failed");
                            return;
                        }
                        // Only netId is zeroed; the fds stay in boundFds, pointed at zeroNetwork,
                        // ready for the rebind in onAvailable.
                        netId = 0;
                        DnsCache.clearCache();
                        unbindAllFds();
                        DnsLog.i(getTag() + ":::NetworkBinding prepareNetwork NetworkBinding onLost");
                    }

                };

                // With no ConnectivityManager the round ends without waiting.
                if (null != cm) {
                    boolean bOk = registerCallback(ctx, networkCallback);
                    DnsLog.i(getTag() + ":::NetworkBinding callback request, res:" + bOk);
                    try {
                        // A timeout is not treated as an error here; the netId check below decides
                        // the round.
                        latch.await(loopTimeoutMillis, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        DnsLog.e(getTag() + ":::NetworkBinding latch wait exception:" + e.getMessage());
                    }

                    if (netId != 0) {
                        DnsLog.i(getTag() + ":::NetworkBinding callback get netid:" + netId);
                        return true;
                    }
                }

                maxLoopCount -= 1;
            }
            while (maxLoopCount > 0);

            DnsLog.i(getTag() + ":::NetworkBinding callback has no response");

        } catch (Exception e) {
            DnsLog.e(getTag() + ":::NetworkBinding request exception:" + e.getMessage());
        }
        return false;
    }

    @Override
    public Network getNetwork() {
        return currentNetwork;
    }

    public abstract boolean registerCallback(Context ctx, NetworkCallback callback);

    public abstract boolean checkAuxNetwork(Context ctx, Network network);

    public abstract boolean checkCapability(Context ctx);

    public abstract boolean checkTransport(Context ctx);

    public abstract boolean checkNetworkState(Context ctx);

    private boolean isReady() {
        return true;
    }

    @Override
    public int unbindFd(int fd) {
        // Unbinding means binding to zeroNetwork; the fd is dropped from tracking whatever the
        // result.
        int res = bindSocketToNetwork(fd, zeroNetwork);
        DnsLog.i(getTag() + ":::NetworkBinding unbindFd fd:" + fd + ", res:" + res);
        boundFds.remove(fd);
        return res;
    }

    @Override
    public String[] resolveHost(String hostname) {
        // IP literals are returned unchanged, with no lookup.
        if (IpAddressUtil.isIpAddress(hostname)) {
            return new String[]{hostname};
        }

        InetAddress[] addresses = null;
        try {
            // The lookup runs only with a bound netId, through InetAddress.getAllByNameOnNet found
            // by reflection; with netId 0 or on any Throwable, the result is an empty array.
            if (netId > 0) {
                Class<?> clazz = InetAddress.class;
                Method getByName = clazz.getMethod("getAllByNameOnNet", String.class, int.class);
                Object[] params = new Object[]{hostname, netId};
                addresses = (InetAddress[]) getByName.invoke(null, params);
            }
        } catch (Throwable e) {
            DnsLog.d("dns exception:" + e.getMessage());
        }

        if (addresses == null) {
            addresses = new InetAddress[0];
        }

        String[] res = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            res[i] = addresses[i].getHostAddress();
            DnsLog.d("dns resolve:" + hostname + " to " + addresses[i].getHostAddress());
        }

        return res;
    }

    /**
     * Asks ConnectivityManager for a network with internet capability on the given transport. It
     * returns true once the request is filed, not when a network arrives; arrival is reported
     * through the callback.
     */
    @SuppressLint("NewApi")
    protected boolean requestTransportNetwork(int transportType, Context ctx, NetworkCallback networkCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(transportType)
                    .build();
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.requestNetwork(req, networkCallback);
            return true;
        } else {
            DnsLog.d(getTag() + ":::requestNetwork SDK version " + Build.VERSION.SDK_INT + " too low.");
            return false;
        }
    }

    /**
     * Moves every tracked fd to the new network; returns 0 only if all binds succeeded.
     */
    private synchronized int bindAllToNetwork(Network network) {
        boolean allSuccess = true;
        for (int fd : boundFds.keySet()) {
            int res = bindSocketToNetwork(fd, network);
            DnsLog.i(getTag() + ":::NetworkBinding bindAllToNetwork fd:" + fd + ", mNetId:" + netId + ", res:" + (res == 0));
            allSuccess = allSuccess && (res == 0);
        }
        return allSuccess ? 0 : -1;
    }

    /**
     * Reads the hidden netId and returns 0 when reflection is not set up or the read fails; 0 is
     * treated everywhere as no network.
     */
    private int getNetId(Object network) {
        if (null == netIdField) {
            return 0;
        }

        int netId = 0;
        try {
            netId = netIdField.getInt(network);
        } catch (Exception e) {
            DnsLog.e(getTag() + ":::NetworkBinding getNetId exception:" + e.getMessage());
        }
        return netId;
    }

    /**
     * Wraps the raw int in a FileDescriptor by writing its descriptor field, then lets
     * Network.bindSocket bind it. Returns -105 without reflection, -1 for an fd of 0 or below or
     * on an exception, -103 for a null network or a pre-M device, and 0 on success.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int bindSocketToNetwork(int fd, Network boundNetworkFd) {
        if (null == fdDescriptorField) {
            return -105;
        }

        try {
            if (fd <= 0) {
                DnsLog.e(getTag() + ":::NetworkBinding fd:" + fd + ", bindSocketToNetwork fd less than 1");
                return -1;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (boundNetworkFd != null)) {
                FileDescriptor fileDescriptor = new FileDescriptor();
                fdDescriptorField.setInt(fileDescriptor, fd);
                boundNetworkFd.bindSocket(fileDescriptor);
            } else {
                return -103;
            }
        } catch (Exception e) {
            DnsLog.e(getTag() + ":::NetworkBinding fd:" + fd + ", bindSocketToNetwork:" + boundNetworkFd + ", exception:" + e.getMessage());
            return -1;
        }
        return 0;
    }
}
