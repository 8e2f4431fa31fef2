/*
 * Tests Wi-Fi reporting on top of Robolectric's WifiManager and ConnectivityManager shadows. The
 * test sets up the connection info, DHCP netmask, scan results and a connected Wi-Fi network, then
 * starts two scan rounds through GPMAgent. It expects a single postWifiInfo call to native code
 * across both rounds. A second test runs the subnet host scan directly.
 */
package com.tencent.gcloud.gpm.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;

import gpm.ShadowGPMNativeHelper;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    /**
     * Builds a scan result with a 20 MHz channel width for the given BSSID, frequency and signal
     * level.
     */
    private static ScanResult scan(String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.channelWidth = ScanResult.CHANNEL_WIDTH_20MHZ;
        return result;
    }

    @Test
    public void scanCountsOverlappingNeighboursOncePerInterval() throws Exception {
        ShadowGPMNativeHelper.reset();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setLinkSpeed(300);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0xFCFFFFFF; // a /30: the host scan touches 127.0.0.2 alone
        shadowOf(wm).setDhcpInfo(dhcp);
        // The first result is the connected access point at 5180 MHz and -50 dBm. The second is 10
        // MHz away in the same band, and the third is on 2.4 GHz.
        shadowOf(wm).setScanResults(Arrays.asList(scan("02:00:00:00:00:01", 5180, -50),
                scan("02:00:00:00:00:02", 5190, -70), scan("02:00:00:00:00:03", 2412, -60)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // scans are timed by the wall clock
        GPMAgent agent = new GPMAgent();
        agent.initContext(app, "1234", "unity", false, 2);
        // Two rounds of scan request plus results broadcast, with the main looper idled so the
        // receiver runs. The test expects one postWifiInfo call from both rounds.
        for (int i = 0; i < 2; i++) {
            agent.scanWifiInfo();
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected call carries the link speed of 300 and the connected AP's level of -50 from
        // the setup above.
        assertEquals(Collections.singletonList("postWifiInfo(127.0.0.1,2,300,-50,20,1)"),
                ShadowGPMNativeHelper.callsOf("postWifiInfo"));
    }

    @Test
    public void hostScanCountsTheLoopbackSubnet() {
        // 127.0.0.1/30: the one other host, 127.0.0.2, answers on loopback.
        assertEquals(1, new WifiHostTask(0x7F000001, 30).ExecuteScan());
    }
}
