/*
 * Maps a Mali GPU name, split into tokens, to a device class. Tokens from index 1 are scanned, and
 * the first one that starts with a seriesMap key fixes the series. From then on, the first run of
 * digits in a token is parsed as the GPU number. That number is walked against the series'
 * thresholds; with no series matched, the lowest class is returned.
 */
package com.tencent.gcloud.gpm.qcc;

import java.util.Map;

public class GpuVendorMali extends AbstractGpuVendorBase {
    GpuVendorMali(String gpuVendor, int deviceClassNum){
        super(gpuVendor, deviceClassNum);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen) {
        int numGpu = 0;
        String gpuTokenMatchedSeries = "";
        int retClass = 0;
        SeriesParam matchedSeriesParam = null;;
        retClass = deviceClassTable[0]; //default set to lowest device class
        for (int j = 1; j < gpuTokens.length; ++j)
        {
            String gpuTxt = gpuTokens[j];
            if (gpuTxt == null || gpuTxt.length() == 0) {
            	continue;
            }
            // The series is only searched for until one is found; the key chosen is the first
            // prefix match in the map's iteration order.
            if ("".equals(gpuTokenMatchedSeries) && matchedSeriesParam == null) {
            	//find gpu series eg: Mali-T or Mali-
                for (Map.Entry<String, SeriesParam> entry : seriesMap.entrySet()) {
                    String seriesKey = entry.getKey();
                	if (gpuTxt.startsWith(seriesKey)) {
                		gpuTokenMatchedSeries = seriesKey;
                        matchedSeriesParam = entry.getValue();
                        break;
                	}
                }
			}
            if (matchedSeriesParam == null) {
            	continue;
            }
            //Find gpu series
            //gpuTxt "Mali-T620" will be convert to "620"
        	String tmpStr = gpuTxt;
        	int validFirstPos = 0, validLastPos = 0;
        	// validFirstPos of 0 stands for "no digit yet", so the loop takes the first run of
        	// digits and stops at the next non-digit: "Mali-T620" gives positions 6 to 8, i.e.
        	// "620".
        	for (int k = 0; k < tmpStr.length(); ++k) {
        		if (Character.isDigit(tmpStr.charAt(k))) {
        			if (validFirstPos == 0) {
        				validFirstPos = k;
        				validLastPos = k;
					} else {
        				validLastPos = k;
					}
				}
        		else if (validFirstPos != 0){
        	    		// find the info now,do nothing
        	    		break;
        		}
            }
        	if (validLastPos >= tmpStr.length()){
        		validLastPos = tmpStr.length() - 1;
        	}
        	// A token with no digit ends the whole check with the lowest class, even though a
        	// series matched.
        	if (validLastPos == 0){
        		return deviceClassTable[0];
        	}
            //eg: input gpuTxt "Mali-T720", convert "720" to getPvalue
            if (validLastPos < validFirstPos || validLastPos >= tmpStr.length()) {
                continue;
            }
			String numberStr;
			numberStr = tmpStr.substring(validFirstPos, validLastPos+1);
			if (numberStr == null || numberStr.length() == 0) {
				return deviceClassTable[0];
			}
			// If the digits don't parse, the next token is tried with the same series.
			if (isValidInt(numberStr)) {
				numGpu = AbstractGpuVendorBase.sValidNumber;
				break;
			}
		}
        if (matchedSeriesParam != null) {
            int tmpClass2Idx = 0;
            //compare the match gpu str.
            int[] pvalues = matchedSeriesParam.getParamValue();
            if (pvalues == null) {
                return deviceClassTable[0];
            }
            retClass = deviceClassTable[0];
            //compare values
            tmpClass2Idx = 1;
            // Each threshold numGpu reaches lifts the result one table entry, capped at the last;
            // numGpu stays 0 if nothing parsed.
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
            return retClass;
        }
    }
}
