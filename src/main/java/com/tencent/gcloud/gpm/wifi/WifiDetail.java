/*
 * Gathers details about the Wi-Fi access point the device is connected to and works out which
 * frequency ranges it and other scanned access points occupy. The constructor takes the link
 * speed, the BSSID and a guessed gateway address from a WifiInfo. SetScanInfo then adds the band,
 * signal level, channel width and occupied MHz ranges from the matching ScanResult. The static
 * GetWifiRangeListByScanResult gives the same ranges for any other scan result, so callers can
 * compare the two lists for overlap.
 */
package com.tencent.gcloud.gpm.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.util.Pair;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WifiDetail {

    /**
     * Frequencies are in MHz as ScanResult reports them; they stay 0 until SetScanInfo runs, and
     * the center frequencies stay 0 below Android M.
     */
    private int mPrimaryFrequency = 0;
    private int mCenterFreq0 = 0;
    private int mCenterFreq1 = 0;

    private int mLevel = 0;
    private String  mBssid;
    /**
     * Band and width keep these unknown defaults if no scan result matches the connected BSSID.
     */
    private WiFiBand mWiFiBand = WiFiBand.GHZ_UNKNOWN;
    private WiFiWidth mWiFiWidth = WiFiWidth.MHZ_UNKNOWN;

    private int mSpeed;
    private String  mGateIpAddress;

    /**
     * Pairs of start and end MHz; the list is empty until SetScanInfo runs on Android M or later
     * with a known width.
     */
    private List<Pair<Integer, Integer>> mRangList; //起始Mhz -> 结束Mhz

    public enum WiFiBand {
        GHZ_UNKNOWN,
        GHZ2_4,
        GHZ5;
    }

    public enum WiFiWidth {
        MHZ_20(20),
        MHZ_40(40),
        MHZ_80(80),
        MHZ_160(160),
        /**
         * Counts as 80 because it stands for two separate 80 MHz segments; range code builds each
         * segment with MHZ_80's half-width.
         */
        MHZ_80_PLUS(80),
        MHZ_320(320),
        /**
         * Integer division makes the half-width 0 here (-1 / 2 == 0), so an unknown width would
         * give a zero-length range.
         */
        MHZ_UNKNOWN(-1);

        private final int frequencyWidth;
        private final int frequencyWidthHalf;

        WiFiWidth(final int w) {
            this.frequencyWidth = w;
            this.frequencyWidthHalf = w / 2;
        }
        public int getFrequencyWidth() { return frequencyWidth; }
        public int getFrequencyWidthHalf() { return frequencyWidthHalf; }
    }

    /**
     * Package-private; the scanner builds one of these per scan-results broadcast.
     */
    WifiDetail(WifiInfo w) {

        try {
            Class<WifiDetail> mMainClass = null;
            Method checkMethod = null;
            // The BSSID comes from a static method looked up by class name at runtime; any failure
            // in the lookup or call leaves the BSSID as "NA".
            mMainClass = (Class<WifiDetail>) Class.forName("com.tencent.gcloud.gpm.apm.WifiHelper");
            checkMethod = mMainClass.getMethod("getBSSIDByJar", WifiInfo.class);
            mBssid = (String) checkMethod.invoke(null, w);
        } catch (Exception e) {
            GPMLogger.w(e.getMessage());
            mBssid = "NA";
        }
        mSpeed = w.getLinkSpeed();
        //gate: xxx.xxx.xxx.0 TO xxx.xxx.xxx.1
        String ip = convertIpAddress(w.getIpAddress());
        String gateIP = ip.substring(0, ip.lastIndexOf(".")+1 ) + "1";
        mGateIpAddress = gateIP;
        mRangList = new ArrayList<>();
    }

    /**
     * WifiInfo packs the IPv4 address in little-endian order, so on a little-endian device the
     * bytes are reversed into network order before InetAddress formats them; any exception gives
     * "ERROR".
     */
    private static String convertIpAddress(int ipAddress)
    {
        try {
            // 以字节数组表示的IP
            byte[] ip = java.math.BigInteger.valueOf(ByteOrder.LITTLE_ENDIAN.equals(ByteOrder.nativeOrder()) ?
                Integer.reverseBytes(ipAddress) : ipAddress).toByteArray();

            return InetAddress.getByAddress(ip).getHostAddress();
        }catch (Exception e)
        {
            return "ERROR";
        }
    }

    /**
     * The codes 0 to 5 follow the ScanResult channelWidth constants in order from 20 MHz up to 320
     * MHz; any other value maps to unknown.
     */
    private static WiFiWidth calcWiFiWidth(int channelWidth) {
        switch (channelWidth) {
            case 0:
                return WiFiWidth.MHZ_20;
            case 1:
                return WiFiWidth.MHZ_40;
            case 2:
                return WiFiWidth.MHZ_80;
            case 3:
                return WiFiWidth.MHZ_160;
            case 4:
                return WiFiWidth.MHZ_80_PLUS;
            case 5:
                return WiFiWidth.MHZ_320;
            default:
                return WiFiWidth.MHZ_UNKNOWN;
        }
    }

    /**
     * Centers a span of the given width on the frequency: 2412 at 20 MHz gives 2402 to 2422.
     */
    private static Pair<Integer, Integer> getRange(int frequency, WiFiWidth wiFiWidth)
    {
        Integer startMhz = frequency - wiFiWidth.getFrequencyWidthHalf();
        Integer endMhz = frequency + wiFiWidth.getFrequencyWidthHalf();
        return new Pair<>(startMhz, endMhz);
    }

    /**
     * Fills the band, level and ranges from the scan result whose BSSID matches the connected
     * access point; each call appends to the range list, which is never cleared.
     */
    public void SetScanInfo(ScanResult wifiInfo) {
        mPrimaryFrequency = wifiInfo.frequency ;
        // Only frequencies strictly above 5000 MHz count as 5 GHz; anything else, 5000 included,
        // is treated as 2.4 GHz.
        mWiFiBand = (mPrimaryFrequency> 5000) ? WiFiBand.GHZ5 : WiFiBand.GHZ2_4;
        mLevel = wifiInfo.level;
        // Center frequencies and channelWidth are read only on Android M or later; on older
        // versions the width stays unknown and no ranges are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            mCenterFreq0 = wifiInfo.centerFreq0;
            mCenterFreq1 = wifiInfo.centerFreq1;
            mWiFiWidth = calcWiFiWidth(wifiInfo.channelWidth);
            getWiFiRangeList();
        }
        GPMLogger.d(String.format("wifi ino %d %d %d %d MHZ %d dBm %d Mbps  %s %s",
                mPrimaryFrequency,
                mCenterFreq0,
                mCenterFreq1,
                mWiFiWidth.getFrequencyWidth(),
                mLevel,
                mSpeed,
                mBssid,
                mGateIpAddress));
    }

    //获取connect wifi 频带
    private void getWiFiRangeList() {
        //热点的范围
        switch (mWiFiWidth)
        {
            // A 20 MHz channel is centered on its primary frequency; wider channels are centered
            // on centerFreq0.
            case MHZ_20:
            {
                mRangList.add(getRange(mPrimaryFrequency, mWiFiWidth));
            }
            break;
            case MHZ_40:
            case MHZ_80:
            case MHZ_160:
            case MHZ_320:
            {
                mRangList.add(getRange(mCenterFreq0, mWiFiWidth));
            }
            break;
            // Two 80 MHz segments, one around each center: 5210 and 5530 give 5170 to 5250 and
            // 5490 to 5570.
            case MHZ_80_PLUS:
            {
                mRangList.add(getRange(mCenterFreq0, WiFiWidth.MHZ_80));
                mRangList.add(getRange(mCenterFreq1, WiFiWidth.MHZ_80));
            }
            break;
        }
    }

    //获取扫描wifi 频带
    public static List<Pair<Integer, Integer>> GetWifiRangeListByScanResult(ScanResult wifiInfo) {
        // Same width-to-range mapping as getWiFiRangeList, but for an arbitrary scan result; an
        // empty list comes back below Android M or for an unknown width.
        List<Pair<Integer, Integer>> rangList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            WiFiWidth tmpWidth = calcWiFiWidth(wifiInfo.channelWidth);
            switch (tmpWidth)
            {
                case MHZ_20:
                {
                    rangList.add(getRange(wifiInfo.frequency, tmpWidth));
                }
                break;
                case MHZ_40:
                case MHZ_80:
                case MHZ_160:
                case MHZ_320:
                {
                   rangList.add(getRange(wifiInfo.centerFreq0, tmpWidth));
                }
                break;
                case MHZ_80_PLUS:
                {
                    rangList.add(getRange(wifiInfo.centerFreq0, WiFiWidth.MHZ_80));
                    rangList.add(getRange(wifiInfo.centerFreq1, WiFiWidth.MHZ_80));
                }
                break;
            }
        }
        return rangList;
    }

    /**
     * Returns the live list the instance keeps adding to, not a copy.
     */
    public List<Pair<Integer, Integer>> getRangeList() { return mRangList; }

    public int getSpeed() { return mSpeed; }

    public int getLevel(){ return mLevel;}

    public WiFiBand getWiFiBand() { return mWiFiBand;}

    public WiFiWidth getWiFiWidth() { return mWiFiWidth; }

    public String getBssid() { return mBssid; }

    public String getGateIp() { return mGateIpAddress; }

}
