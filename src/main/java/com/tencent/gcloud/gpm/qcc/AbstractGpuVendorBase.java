package com.tencent.gcloud.gpm.qcc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A GPU vendor's device-class judge. The series keep the order the QCC file gives them.
 */
public abstract class AbstractGpuVendorBase {
    /** The number that the last successful isValidInt read. */
    static int sValidNumber = 0;

    protected final String mGpuVendor;
    protected final int mDeviceClassNum;
    protected Map<String, SeriesParam> seriesMap = new LinkedHashMap<>();
    protected List<String> seriesInOrderList = new ArrayList<>();

    AbstractGpuVendorBase(String gpuVendor, int deviceClassNum) {
        mGpuVendor = gpuVendor;
        mDeviceClassNum = deviceClassNum;
    }

    void addSeries(String series, int[] thresholds) {
        seriesMap.put(series, new SeriesParam(thresholds));
        seriesInOrderList.add(series);
    }

    /**
     * Reads the first run of digits ("sgx540" gives 540) into sValidNumber; false when there is
     * none or it does not fit an int.
     */
    boolean isValidInt(String text) {
        if (text == null) {
            return false;
        }
        int start = 0;
        while (start < text.length() && !Character.isDigit(text.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (start == end) {
            return false;
        }
        try {
            sValidNumber = Integer.parseInt(text.substring(start, end));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The device class of the GPU named by the tokens (token 0 is the vendor), from the class table
     * of the given length.
     */
    abstract int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen);
}
