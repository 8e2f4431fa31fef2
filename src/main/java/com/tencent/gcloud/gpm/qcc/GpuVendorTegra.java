/*
 * Maps a Tegra GPU name to a device class by finding the first token after index 0 that equals a
 * seriesMap key exactly; no match gives the lowest class.
 */
package com.tencent.gcloud.gpm.qcc;

public class GpuVendorTegra extends AbstractGpuVendorBase {
    GpuVendorTegra(String gpuVendor, int deviceClassNum){
        super(gpuVendor, deviceClassNum);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen) {
        int retClass = 0;
        int numGpu = 0;
        SeriesParam matchedSeriesParam = null;
        retClass = deviceClassTable[0]; //default set to lowest device class

		for (int j = 1; j < gpuTokens.length; ++j) {
			String subToken = gpuTokens[j];
			if (seriesMap.containsKey(subToken)) {
				matchedSeriesParam = seriesMap.get(subToken);
				break;
			}
		}

		if (matchedSeriesParam != null) {
            //compare the match gpu str.
			int[] pvalues = matchedSeriesParam.getParamValue();
            if (pvalues == null) {
                return deviceClassTable[0];
            }
            retClass = deviceClassTable[0]; //default set to lowest device class
            //compare values
            int tmpClass2Idx = 1;
            // numGpu is never set from the name and stays 0, so the class depends only on the
            // matched thresholds: {0,0,5} with table {1,2,3} passes two thresholds and gives 3.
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
        }

        return deviceClassTable[0];
    }
}
