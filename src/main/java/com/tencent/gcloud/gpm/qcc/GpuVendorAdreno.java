/*
 * Maps an Adreno GPU name, split into tokens, to a device class. The first numeric token after
 * index 0 is rounded down to its hundred to pick a series from seriesMap. The number is then
 * walked against that series' thresholds.
 */
package com.tencent.gcloud.gpm.qcc;

public class GpuVendorAdreno extends AbstractGpuVendorBase {
    GpuVendorAdreno(String gpuVendor, int deviceClassNum){
        super(gpuVendor, deviceClassNum);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen) {

        int retClass = deviceClassTable[0];
        //compare values
        int tmpClass2Idx = 1;
        for (int j = 1; j < gpuTokens.length; ++j)
        {
            if (isValidInt(gpuTokens[j])) {
                final int numGpu = AbstractGpuVendorBase.sValidNumber;
                
                // Create a series string
                //e.g. gpuTxt: "ADreno 333", enVendor: ADreno, then series = 300
                int series = (numGpu / 100) * 100;
                if (seriesMap != null && seriesMap.containsKey(String.valueOf(series))) {
                    //find series in map
                    final SeriesParam sp = seriesMap.get(String.valueOf(series));
                    int[] pvalues = sp.getParamValue();
                    if (pvalues == null) {
                        return deviceClassTable[0];
                    }
                    retClass = deviceClassTable[0]; //default set to lowest device class
                    // Each threshold the number reaches moves the result one table entry up,
                    // capped at the last. With thresholds {600,650,...} and table {1,2,3}, 640
                    // passes 600 and stops at 650, giving 2. Up to deviceTableLen entries of
                    // pvalues can be read.
                    for (int i = 0; i < deviceTableLen; i++) {
                        if (numGpu < pvalues[i]) {
                            return retClass;
                        }
                        if (tmpClass2Idx >= deviceTableLen) {
                            break;
                        }
                        retClass = deviceClassTable[tmpClass2Idx];
                        ++tmpClass2Idx;
                    }
                    return retClass;
                } else {
                    // A series missing from the map, or a null map, gives the highest class.
                    return deviceClassTable[deviceTableLen-1];
                }
            }
    	}
        return deviceClassTable[0];
    }
}
