package com.tencent.gcloud.gpm.wifi;

import com.tencent.gcloud.gpm.gem.base.sys.NetworkUtils;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Counts the hosts on the Wi-Fi subnet: each address of the subnet (at most a /24 around this
 * device, so at most 254 probes) is probed once, then the ARP table tells which of them answered
 * at link level. The count goes to the log that the native side collects.
 */
public class WifiHostTask {
    private static final int MIN_PREFIX = 24;
    private static final int PROBE_TIMEOUT_MS = 100;

    private final int mAddress;
    private final int mPrefixLength;

    /**
     * @param address      this device's IPv4 address, most significant byte first
     * @param prefixLength the subnet's prefix length
     */
    public WifiHostTask(int address, int prefixLength) {
        mAddress = address;
        mPrefixLength = Math.min(32, Math.max(MIN_PREFIX, prefixLength));
    }

    public int ExecuteScan() {
        int hostBits = 32 - mPrefixLength;
        int network = mAddress & (-1 << hostBits);
        int hosts = (1 << hostBits) - 1;
        Vector<String> reachable = new Vector<>();
        for (int host = 1; host < hosts; host++) {
            int ip = network | host;
            if (ip == mAddress) {
                continue;
            }
            try {
                InetAddress address = InetAddress.getByAddress(new byte[]{
                        (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip});
                if (address.isReachable(PROBE_TIMEOUT_MS)) {
                    reachable.add(address.getHostAddress());
                }
            } catch (Exception e) {
                GPMLogger.d("probe failed: " + e.getMessage());
            }
        }
        int count = Math.max(reachable.size(), NetworkUtils.getHardwareAddress(reachable).size());
        GPMLogger.i("wifi hosts: " + count + " of " + Math.max(hosts - 1, 0));
        return count;
    }
}
