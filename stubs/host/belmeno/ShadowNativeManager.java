package belmeno;

import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the network task SDK's native library (libtransceiver) behind NativeManager. It
 * pings for real with InetAddress.isReachable (ICMP echo when run as root), one echo a packet,
 * and answers in the library's format: "&lt;rtt ms&gt;;" per packet, "-1.000;" for a lost one.
 * Only addresses of this machine (loopback) are probed; any other target counts as lost and is
 * never sent to. The trace gives the one hop a loopback target has. getKey gives the test key
 * that an encrypted cloud config is made with. Each call is recorded.
 */
@Implements(NativeManager.class)
public class ShadowNativeManager {
    /** The AES key of the encrypted cloud config (32 characters). */
    public static final String KEY = "belmenoCloudConfigKey0123456789a";
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected String runPing(int type, String host, byte[] options, int sendCount, int sendInterval, int timeout, int sockFd) {
        calls.add(String.format(Locale.ENGLISH, "runPing(%d, %s, %d bytes, count=%d, interval=%d, timeout=%d)",
                type, host, options.length, sendCount, sendInterval, timeout));
        return ping(host, sendCount, sendInterval, timeout);
    }

    @Implementation
    protected String runTracert(int type, String host, byte[] options, int sendCount, int sendInterval, int recvTimeout, int maxTTL) {
        calls.add(String.format(Locale.ENGLISH, "runTracert(%d, %s, count=%d, maxTTL=%d)", type, host, sendCount, maxTTL));
        String rtts = ping(host, sendCount, sendInterval, recvTimeout);
        if (!isLocal(host)) {
            return "1 * " + rtts.replace(";", ",") + ";";
        }
        return "1 " + address(host) + " " + rtts.replace(";", ",") + ";";
    }

    @Implementation
    protected String getKey() {
        calls.add("getKey()");
        return KEY;
    }

    private static String ping(String host, int count, int interval, int timeout) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0 && interval > 0) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            double rtt = -1;
            if (isLocal(host)) {
                try {
                    long start = System.nanoTime();
                    if (InetAddress.getByName(host).isReachable(Math.max(timeout, 1))) {
                        rtt = (System.nanoTime() - start) / 1e6;
                    }
                } catch (Exception ignored) {
                    // counted as lost
                }
            }
            sb.append(String.format(Locale.ENGLISH, "%.3f;", rtt));
        }
        return sb.toString();
    }

    private static boolean isLocal(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    private static String address(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return host;
        }
    }

    @Resetter
    public static void reset() {
        calls.clear();
    }
}
