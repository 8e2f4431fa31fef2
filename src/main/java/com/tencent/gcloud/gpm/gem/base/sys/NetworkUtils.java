/*
 * Collects network details for the device: it reads the kernel ARP table to map given IPv4
 * addresses to hardware addresses, measures round-trip time to the Wi-Fi gateway by running the
 * system ping binary and parsing its summary line, and lists the active DNS servers. The helpers
 * are stateless statics and share only constants. pingGateway turns the DHCP gateway into dotted
 * form and hands it to getPingTime. getLocalDnsServers picks the system-property route or the
 * ConnectivityManager route by API level. Failures come back as negative numbers or empty and
 * partial results rather than exceptions.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {
    public static final String LOCAL_DNS_KEY = "ldns";

    /**
     * Reader buffer size for the ARP table, 8 KiB.
     */
    private static final int BUF = 8 * 1024;
    private static final int SOCKET_TIMEOUT = 5;

    private final static String MAC_RE = "^%s\\s+0x1\\s+0x[2|6]\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";

    protected static final String NOMAC = "00:00:00:00:00:00";

    /**
     * Returns a map from IP to hardware address holding only the IPs found with a usable entry; a
     * null or empty list returns an empty map without opening the file.
     */
    public static HashMap<String, String> getHardwareAddress(Vector<String> ipList) {
        HashMap<String, String> mapList = new HashMap<String, String>();
        BufferedReader br = null;
        if (ipList == null || ipList.size() == 0) {
            return mapList;
        }

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/arp"), "UTF-8"), BUF);
            String line;
            String mac;
            while ((line = br.readLine()) != null) {
                // Lines containing NOMAC are dropped before any regex work.
                if (line.contains(NOMAC)) {
                    continue;
                }
                for (String ip : ipList) {
                    if (line.contains(ip)) {
                        // Dots are escaped so they match only literal dots in the address column.
                        String ptrn = String.format(MAC_RE, ip.replace(".", "\\."));
                        Pattern pattern = Pattern.compile(ptrn);
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            mac = matcher.group(1);
                            if (!mac.equals(NOMAC)) {
                                mapList.put(ip, mac);
                            }
                            // Stops after the first IP whose pattern matches, so each line gives
                            // at most one entry.
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // return whatever was collected so far
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    GPMLogger.e("getHardwareAddress, error:" + e.getMessage());
                }
            }
        }
        return mapList;
    }

    /**
     * Returns -1 for a null context, a non-Wi-Fi state or missing DHCP info; otherwise it returns
     * whatever getPingTime gives for the gateway.
     */
    public static int pingGateway(Context context) {
        if (context == null) {
            return -1;
        }

        int networkState = DevicesInfo.getNetworkState(context);
        // 4 is the wifi network state
        if (networkState == 4) {
            WifiManager wm = null;
            DhcpInfo dhcpInfo = null;
            String gateway = null;
            int delay = -1;

            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            dhcpInfo = wm.getDhcpInfo();
            if (dhcpInfo != null) {
                gateway = intToIp(dhcpInfo.gateway);
            } else {
                return -1;
            }
            delay = NetworkUtils.getPingTime(gateway);

            GPMLogger.d("ping gateway, ip: " + gateway + ", delay: " + delay);

            return delay;
        } else {
            GPMLogger.d("ping gateway fail, not wifi");
        }
        return -1;
    }

    /**
     * The int holds the octets lowest byte first, so e.g. 0x0101A8C0 becomes 192.168.1.1.
     */
    private static String intToIp(int paramInt) {
        return new StringBuilder()
                .append((paramInt & 0xFF)).append(".")
                .append((paramInt >> 8 & 0xFF)).append(".")
                .append((paramInt >> 16 & 0xFF)).append(".")
                .append((paramInt >> 24 & 0xFF)).toString();
    }

    /**
     * Returns -5 on an emulator, -1 on a non-zero exit or any exception, 1000 if ping exits 0 with
     * no output, and otherwise the parsed time truncated to an int.
     */
    public static int getPingTime(String address) {
        if (Hardware.isEmulator()) {
            GPMLogger.d("Emulator not support ping");
            return -5;
        }

        String mPingTime = "";
        int mPingTimeTemp = 1000;
        String mTimes = "";
        Runtime mRuntime;
        Process mPingProcess = null;
        String mResult = null;

        InputStream instream = null;
        BufferedReader bufferReader = null;
        try {
            String cmd[] = new String[6];
            cmd[0] = "/system/bin/ping";
            cmd[1] = "-c";
            cmd[2] = "1";
            cmd[3] = "-w";
            cmd[4] = "1";
            cmd[5] = address;

            String readline;
            mRuntime = Runtime.getRuntime();
            mPingProcess = mRuntime.exec(cmd);
            // Output is read only after the process exits; with -c 1 and a -w 1 deadline this
            // blocks for about a second at most.
            int mExitValue = mPingProcess.waitFor();
            if (mExitValue == 0) {
                instream = mPingProcess.getInputStream();
                bufferReader = new BufferedReader(new InputStreamReader(instream, "GBK"));
                while ((readline = bufferReader.readLine()) != null) {
                    // Only the last line is kept, since the summary comes last.
                    mResult = readline;
                }
                GPMLogger.d("ping gateway res: " + mResult);
                if (mResult != null) {
                    // last line holds "min/avg/max/mdev = a/b/c/d ms"; take the first value
                    mTimes = mResult.substring(mResult.indexOf("=") + 1, mResult.indexOf("ms"));
                    mTimes = mTimes.trim();
                    // E.g. "rtt min/avg/max/mdev = 3.512/3.600/3.700/0.050 ms" gives mTimes
                    // "3.512/3.600/3.700/0.050", then "3.512"; the int cast below makes it 3.
                    mPingTime = mTimes.substring(0, mTimes.indexOf("/"));
                    mPingTime = mPingTime.trim();
                    float ft = Float.valueOf(mPingTime);
                    mPingTimeTemp = (int) ft;
                }
                return mPingTimeTemp;
            }
            return -1;
        } catch (Exception ex) {
            GPMLogger.w("getPingTime error:" + ex.getMessage());
            return -1;
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (Exception e) {
                    GPMLogger.d("ping insteam,e:" + e.getMessage());
                }
            }

            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (Exception e) {
                    GPMLogger.d("bufferReader,e:" + e.getMessage());
                }
            }

            if (mPingProcess != null) {
                // Destroys the child process on every path, even after a normal exit.
                mPingProcess.destroy();
            }
        }
    }

    /**
     * Returns a comma-joined list of DNS server addresses, or an empty string if none are found.
     */
    public static String getLocalDnsServers(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getLocalDnsServersBeforeM();
        } else {
            return getLocalDnsServersM(context);
        }
    }

    public static String getLocalDnsServersBeforeM() {
        StringBuilder localDnsServersBuilder = new StringBuilder();
        try {
            @SuppressWarnings("rawtypes")
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            // Reflective call to the hidden SystemProperties.get(String) for the four net.dnsN
            // keys.
            Method method = SystemProperties.getMethod("get", new Class[]{String.class});
            final String dnsMembers[] = {"net.dns1", "net.dns2", "net.dns3", "net.dns4",};
            for (String dnsPropertyName : dnsMembers) {
                String dnsServer = (String) method.invoke(null, new Object[]{dnsPropertyName});
                if (TextUtils.isEmpty(dnsServer)) {
                    continue;
                }
                localDnsServersBuilder.append(dnsServer);
                localDnsServersBuilder.append(",");
            }
            if (localDnsServersBuilder.length() > 0) {
                // Drops the trailing comma added after the last entry.
                localDnsServersBuilder.setLength(localDnsServersBuilder.length() - 1);
            }

        } catch (Throwable localThrowable) {
        }
        return localDnsServersBuilder.toString();
    }

    public static String getLocalDnsServersM(Context context) {
        StringBuilder localDnsServersBuilder = new StringBuilder();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return localDnsServersBuilder.toString();
        }

        // Uses the active network's LinkProperties; a missing manager or missing properties yields
        // an empty string.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        LinkProperties activeNetworkLinkProperties = connectivityManager.getLinkProperties(activeNetwork);
        if (activeNetworkLinkProperties == null) {
            return localDnsServersBuilder.toString();
        }

        List<InetAddress> dnsServerAddrList = activeNetworkLinkProperties.getDnsServers();
        for (InetAddress dnsServerAddr : dnsServerAddrList) {
            localDnsServersBuilder.append(dnsServerAddr.getHostAddress());
            localDnsServersBuilder.append(",");
        }

        if (localDnsServersBuilder.length() > 0) {
            localDnsServersBuilder.setLength(localDnsServersBuilder.length() - 1);
        }
        return localDnsServersBuilder.toString();
    }
}
