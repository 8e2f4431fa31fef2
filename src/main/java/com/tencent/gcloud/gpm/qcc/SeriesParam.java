package com.tencent.gcloud.gpm.qcc;

/**
 * The thresholds of one GPU series: value i is the least GPU number of device class i+1.
 */
public class SeriesParam {
    private final int[] mValues;

    SeriesParam(int[] values) {
        mValues = values;
    }

    public int[] getParamValue() {
        return mValues;
    }
}
