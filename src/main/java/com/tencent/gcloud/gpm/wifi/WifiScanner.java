/*
 * Triggers Wi-Fi scans at a configured minimum interval and turns the results into a summary for
 * native code. ScanWifi checks for a Wi-Fi connection and the interval, marks a scan as pending,
 * and starts a scan through a helper loaded reflectively. It also queues a host scan of the local
 * subnet on a single background thread. The registered receiver handles only the next results
 * broadcast after that. It builds a WifiDetail for the connected access point, counts how many
 * other access points have overlapping frequency ranges, and posts the summary through
 * GPMNativeHelper. Foreground and background callbacks gate the receiver, and onDestroy
 * unregisters it.
 */
package com.tencent.gcloud.gpm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Pair;

import com.tencent.gcloud.gpm.apm.ActivityStatusChangedInterface;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public class WifiScanner implements ActivityStatusChangedInterface{
    /**
     * Written by the activity-status callbacks and read on the broadcast thread; results are
     * ignored while the app is in the background.
     */
    private  volatile  boolean mIsForeground = true;
    private final WifiManager mWifiManager;
    private int mScanInterval;
    /**
     * Set by ScanWifi and cleared by the receiver, so each requested scan is processed at most
     * once and scans started by others are ignored.
     */
    private volatile boolean mDuringScan = false;
    Context mContext = null;

    /**
     * Epoch seconds of the last started scan attempt, compared against mScanInterval, which is
     * also in seconds.
     */
    private long mLastScanTime = 0;//秒

    /**
     * Host scans run one at a time, in the order ScanWifi queues them, on a thread named
     * "APM-Scanner".
     */
    private ExecutorService mSingleThreadPool = java.util.concurrent.Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "APM-Scanner");
        }
    });

    /**
     * Registers the receiver right away; onDestroy must run to unregister it from this context.
     */
    public WifiScanner(Context cxt, APMCCStrategy ccStrategy) {
        mContext = cxt;
        mWifiManager = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);
        mScanInterval = ccStrategy.getWifiScanInterval();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mContext.registerReceiver(wifiScanReceiver, intentFilter);
    }

    BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (!mIsForeground) { //only foreground
                return;
            }

            if (mWifiManager == null) {
                return;
            }

            if (!intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                return;
            }

            // Clearing the flag before any later early return means a failed or empty result still
            // uses up this scan request.
            if (!mDuringScan) {
                return;
            }

            mDuringScan = false;

            boolean success = true;
            // Before Android M the broadcast has no EXTRA_RESULTS_UPDATED, so the results are
            // assumed fresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            }

            if (!success) {
                return;
            }
            WifiInfo currentWifiInfo = null;
            WifiDetail curwifidetail = null;
            int internference = 0;
            try {
                currentWifiInfo  = mWifiManager.getConnectionInfo();
                if (currentWifiInfo == null) {
                    return ;
                }
                curwifidetail = new WifiDetail(currentWifiInfo);
            } catch (Exception e) {
               return ;
            }
            List<ScanResult> wifiInfoList = null;
            try {
                Class<WifiDetail> mMainClass = null;
                Method checkMethod = null;
                // Scan results come from a static method looked up by name at runtime; a lookup or
                // call failure drops this broadcast without posting anything.
                mMainClass = (Class<WifiDetail>) Class.forName("com.tencent.gcloud.gpm.apm.WifiHelper");
                checkMethod = mMainClass.getMethod("getScanResultsByJar", WifiManager.class);
                wifiInfoList = (List<ScanResult>) checkMethod.invoke(null, mWifiManager);
            } catch (Exception e) {
                return ;
            }

            if (wifiInfoList == null) {
                return ;
            }
            try
            {
                // The first pass fills band, width and ranges from the scan entry matching the
                // connected BSSID; if the BSSID is "NA" nothing matches and the ranges stay empty.
                for (ScanResult scaninfor : wifiInfoList) {
                    if (!scaninfor.BSSID.equals(curwifidetail.getBssid()))
                        continue;
                    curwifidetail.SetScanInfo(scaninfor);
                }
                // The second pass counts every other access point whose ranges overlap the
                // connected one; with an empty range list for either side, intersect returns
                // false, so the count can be 0.
                for (ScanResult scaninfor : wifiInfoList) {
                    if (scaninfor.BSSID.equals(curwifidetail.getBssid()))
                        continue;
                    List<Pair<Integer, Integer>> scanList = WifiDetail.GetWifiRangeListByScanResult(scaninfor);
                    if (intersect(curwifidetail.getRangeList(), scanList)) {
                        internference++;
                    }
                }
                GPMLogger.d("wifi interference " + internference);
                // The band is sent as its ordinal (0 unknown, 1 for 2.4 GHz, 2 for 5 GHz), and the
                // width in MHz, with -1 when unknown.
                GPMNativeHelper.postWifiInfo(curwifidetail.getGateIp(),
                        curwifidetail.getWiFiBand().ordinal(),
                        curwifidetail.getSpeed(),
                        curwifidetail.getLevel(),
                        curwifidetail.getWiFiWidth().getFrequencyWidth(),
                        internference);
            } catch (Exception e){ return;}
        }
    };


    /**
     * Uses the legacy per-type NetworkInfo lookup; any exception is logged and treated as not
     * connected.
     */
    private boolean IsConnectWifi() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi != null && mWifi.isConnectedOrConnecting();
        } catch (Exception e) {
            GPMLogger.i(e.getMessage());
            return false;
        }
    }

    /**
     * Order matters: connection and rate checks come first, then the pending flag and timestamp
     * are set before the scan starts, so the broadcast can find the flag.
     */
    public void ScanWifi() {
        // An interval of 0 from the strategy turns scanning off entirely.
        if (mWifiManager == null  || mScanInterval == 0) {
            return;
        }

        if (!IsConnectWifi()) {
            GPMLogger.i("Can not scan wifi info, no connect");
            return;
        }

        long now = System.currentTimeMillis()/1000;
        // With a 30 s interval and the last scan at 100, a call at 120 is refused because 120 <
        // 130; the first call passes because mLastScanTime starts at 0.
        if (now < mLastScanTime + mScanInterval) {
            GPMLogger.i("Failed to scan wifi info, too often");
            return;
        }
        //获取当前连接状态
        final WifiInfo currentWifiInfo;
        try  {
            currentWifiInfo = mWifiManager.getConnectionInfo();
        }catch (Exception e) {
            GPMLogger.d(e.getMessage());
            return;
        }
        if (currentWifiInfo == null) {
            return;
        }
        mDuringScan = true;
        mLastScanTime = now;

        GPMLogger.d("scan wifi");
        boolean result = false;
        try {
            Class<WifiDetail> mMainClass = null;
            Method checkMethod = null;
            mMainClass = (Class<WifiDetail>) Class.forName("com.tencent.gcloud.gpm.apm.WifiHelper");
            checkMethod = mMainClass.getMethod("startScanByJar", WifiManager.class);
            // The boxed Boolean return from the reflective call is unboxed here.
            result = (boolean) checkMethod.invoke(null, mWifiManager);
        } catch (Exception e) {
            return ;
        }
        // A false result is only logged; the host scan below is still queued.
        if (!result) {
            try {
                GPMLogger.i("failed to scan wifi");
            } catch (Exception e) {
                GPMLogger.w("scan wifi " + e.getMessage());
            }
        }

        // The WifiInfo captured now is used later on the executor thread, so the host scan uses
        // the address seen at scan time.
        mSingleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same address is fetched twice, as a dotted string for the subnet lookup
                    // and as an int for WifiHostTask.
                    String ip = getInternalWifiIpAddress(currentWifiInfo.getIpAddress(), String.class);
                    int addr = getInternalWifiIpAddress(currentWifiInfo.getIpAddress(), Integer.class);
                    int netmask = getInternalWifiSubnet(ip);
                    WifiHostTask wifiHostTask = new WifiHostTask(addr, netmask);
                    wifiHostTask.ExecuteScan();
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Treats each pair as a half-open interval, so ranges that only touch do not count: 2402–2422
     * against 2417–2437 overlaps, but against 2422–2442 it does not.
     */
    private boolean intersect(List<Pair<Integer, Integer>> cur, List<Pair<Integer, Integer>> other)
    {
        for (Pair<Integer, Integer> curPair : cur )
        {
            int a0 = curPair.first;
            int a1 = curPair.second;
            for (Pair<Integer, Integer> otherPair : other )
            {
                int b0 = otherPair.first;
                int b1 = otherPair.second;
                if (a0 <= b0) {
                    if (a1 > b0) {
                        return true;
                    }
                } else {
                    if (a0 < b1) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    private int getInternalWifiSubnet(String ip) {
        DhcpInfo di = mWifiManager.getDhcpInfo();
        if (di == null) {
            return 0;
        }

        // A count outside 4 to 32, such as 0 when DHCP reports no mask, falls back to the prefix
        // length of the interface that owns the address, or 0 if none is found.
        int netmask = Integer.bitCount(di.netmask);
        // replace invalid netmask with detailed calculation
        if (netmask < 4 || netmask > 32) {
            try {
                InetAddress ipAddr = InetAddress.getByName(ip);
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ipAddr);
                if (networkInterface == null) {
                    return 0;
                }
                for (InterfaceAddress interfaceAddress :
                        networkInterface.getInterfaceAddresses()) {
                    if (ipAddr != null && ipAddr.equals(interfaceAddress.getAddress())) {
                        return (int) interfaceAddress.getNetworkPrefixLength();
                    }
                }
            } catch (SocketException e) {
            } catch (UnknownHostException e) {}
        }

        return netmask;
    }

    private <T> T getInternalWifiIpAddress(int address, Class<T> returnClass)
            throws UnknownHostException, Exception {
        // convert the address to network byte order
        byte[] ipBytes = BigInteger.valueOf(
                ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer.reverseBytes(address) : address).toByteArray();

        // isInstance("") is true only when the requested type can hold a String, which picks the
        // dotted form; otherwise the four network-order bytes are read back as a signed int.
        if (returnClass.isInstance("")) {
            return returnClass.cast(InetAddress.getByAddress(ipBytes).getHostAddress());
        } else {
            return returnClass.cast(new BigInteger(InetAddress.getByAddress(ipBytes).getAddress()).intValue());
        }
    }


    /**
     * The override spells the method name the way the interface does; it stops the receiver from
     * processing results.
     */
    @Override
    public void backgroud() {
        mIsForeground = false;
    }

    @Override
    public void foreground() {
        mIsForeground = true;
    }

    /**
     * Unregisters the receiver; an exception from unregistering, for example when it is not
     * registered, is only logged.
     */
    @Override
    public void onDestroy() {
        if (mContext != null) {
            BroadcastReceiver receiver = wifiScanReceiver;
            if (receiver != null) {
                try {
                    mContext.unregisterReceiver(receiver);
                } catch (Exception e) {
                    GPMLogger.e("unregister error: " + e.getMessage());
                }
            }
        }
    }
}
