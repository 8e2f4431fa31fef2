/*
 * Maps a PowerVR GPU name, split into tokens, to a device class. Tokens from index 1 are tested
 * against seriesInOrderList prefixes that also exist in seriesMap. For the "gx", "g" and "ge"
 * series, the text after the prefix is parsed as the GPU number, and that number is walked against
 * the series' thresholds. No match gives the lowest class.
 */
package com.tencent.gcloud.gpm.qcc;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class GpuVendorPowerVR extends AbstractGpuVendorBase {
    GpuVendorPowerVR(String gpuVendor, int deviceClassNum){
        super(gpuVendor, deviceClassNum);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen) {
        int retClass = deviceClassTable[0];
        String gpuTokenMatchedSeries = "";
        int checknum = 0;
        SeriesParam matchedSeriesParam = null;
        //Find GPU series
        for (int j = 1; j < gpuTokens.length; ++j)
        {
            String subToken = gpuTokens[j];
            if (subToken == null || subToken.length() == 0) {
            	continue;
            }
			if ("".equals(gpuTokenMatchedSeries) && matchedSeriesParam == null) {
				// List order decides which prefix wins when several fit, e.g. "ge6400" starts with
				// both "g" and "ge"; each comparison is logged.
				for (String tmpGpuTokenMatchedSeries : seriesInOrderList) {
					GPMLogger.d(tmpGpuTokenMatchedSeries + " == " + subToken);
					if (subToken.startsWith(tmpGpuTokenMatchedSeries)) {
						if (seriesMap.containsKey(tmpGpuTokenMatchedSeries)) {
				    		gpuTokenMatchedSeries = tmpGpuTokenMatchedSeries;
							matchedSeriesParam = seriesMap.get(tmpGpuTokenMatchedSeries);
							break;
						}
					}
				}
			}
            if ("".equals(gpuTokenMatchedSeries) || matchedSeriesParam == null) {
            	continue;
            }
            //GPU series number is found
            if ("gx".equals(gpuTokenMatchedSeries) || "g".equals(gpuTokenMatchedSeries) || "ge".equals(gpuTokenMatchedSeries)) {
            	//hard to deal with "G6200"
            	//tell difference between "G6200", "G6230" & "G6430"
            	// gpuTxt "ge6400"
            	// gpuTxt -> "6400"
				String tmpStr = subToken;
				// A token that is only the prefix has no number, so the lowest class is returned
				// at once.
				if (tmpStr.length() == gpuTokenMatchedSeries.length()) {
					GPMLogger.d("token length is equals series");
					return deviceClassTable[0];
				}
				String number = tmpStr.substring(gpuTokenMatchedSeries.length());
				if (isValidInt(number)) {
					 checknum = AbstractGpuVendorBase.sValidNumber;
					 break;
				}
            } else if ("sgx".equals(gpuTokenMatchedSeries)){
				//gpuTxt "sgx540"
				if (isValidInt(subToken)) {
					 checknum = AbstractGpuVendorBase.sValidNumber;
					 break;
				}
            	
            }
		}

        int tmpClass2Idx = 1;
        if (!"".equals(gpuTokenMatchedSeries) && matchedSeriesParam != null) {
            //compare the match gpu str.
            int[] pvalues = matchedSeriesParam.getParamValue();
            if (pvalues == null) {
                return deviceClassTable[0];
            }
            retClass = deviceClassTable[0]; //default set to lowest device class
            //compare values
            for (int i = 0; i < deviceTableLen; i++) {
                if (checknum < pvalues[i]) {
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
			return deviceClassTable[0];
		}
    }
}
