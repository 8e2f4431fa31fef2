/*
 * Decides a device class for Mali GPUs from a model token such as "g76" together with a token such
 * as "mc18". Both are found by scanning every token. The model must equal a seriesMap key exactly,
 * and the mc number is walked against that entry's thresholds. Cases it cannot decide return
 * -10040, which the log text ties to falling back to the plain Mali check.
 */
package com.tencent.gcloud.gpm.qcc;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Map;

public class GpuVendorMaliMc extends AbstractGpuVendorBase {
    GpuVendorMaliMc(String gpuVendor, int deviceClassNum){
        super(gpuVendor, deviceClassNum);
    }

    @Override
    int checkDeviceClassByGpu(String[] gpuTokens, int[] deviceClassTable, int deviceTableLen) {
        // -10040 marks "no decision" here and in the later exits that lack a model, an mc value or
        // a series match.
        if (seriesMap.isEmpty()) {
            return -10040;
        }

        // gpu vendor like G71 or G76
        String gpuVendor = "";
        String mcValueString = "";

        SeriesParam matchedSeriesParam = null;
        // Scanning starts at index 0, unlike the other vendors. Only "g" followed by digits alone
        // is kept as the model, and only "mc" followed by digits alone as the mc value; the first
        // legal token of each kind wins.
        for (int i = 0; i < gpuTokens.length; ++i) {
            String subToken = gpuTokens[i];
            if (subToken == null || subToken.length() == 0) {
                continue;
            }

            // find g71, eg.
            if (gpuVendor.isEmpty()) {
                if (subToken.startsWith("g") && subToken.length() > 1) {

                    // check str is legal
                    boolean isVendorLegal = true;
                    for (int ci = 1; ci < subToken.length(); ++ci) {
                        if (!Character.isDigit(subToken.charAt(ci))) {
                            isVendorLegal = false;
                            break;
                        }
                    }

                    if (isVendorLegal) {
                        gpuVendor = subToken;
                    }
                    // While the model is still missing, a "g" token is skipped here even when
                    // illegal, so it is never also tested as an mc token.
                    continue;
                }
            }

            // find mc18, eg.
            if (mcValueString.isEmpty()) {
                if (subToken.startsWith("mc") && subToken.length() > 2) {
                    boolean isMcValueLegal = true;
                    for (int ci = 2; ci < subToken.length(); ++ci) {
                        if (!Character.isDigit(subToken.charAt(ci))) {
                            isMcValueLegal = false;
                            break;
                        }
                    }

                    if (isMcValueLegal) {
                        mcValueString = subToken;
                    }
                    continue;
                }
            }
        }

        GPMLogger.d("GPU Mali MC check " + gpuVendor + " " + mcValueString);

        // check vendor and mc string is existed
        if (gpuVendor.isEmpty() || mcValueString.isEmpty()) {
            return -10040;
        }

        // find gpu vendor in map
        for (Map.Entry<String, SeriesParam> entry : seriesMap.entrySet()) {
            String seriesKey = entry.getKey();
            if (gpuVendor.equals(seriesKey)) {
                matchedSeriesParam = entry.getValue();
                break;
            }
        }
        if (matchedSeriesParam == null) {
            GPMLogger.d("GPU Mali MC Check: can not match gpu vendor, return to use Mali check");
            return -10040;
        }

        // find mc value
        int mcValueInt = -1;
        int validFirstPos = 0;
        int validLastPos = 0;
        // get digit str
        for (int i = 0; i < mcValueString.length(); ++i) {
            if (Character.isDigit(mcValueString.charAt(i))) {
                if (validFirstPos == 0) {
                    validFirstPos = i;
                    validLastPos = i;
                } else {
                    validLastPos = i;
                }
            } else if (validFirstPos != 0) {
                break;
            }
        }

        // make sure process the digit
        if (validLastPos >= mcValueString.length()) {
            validLastPos = mcValueString.length() - 1;
        }

        if (validLastPos == 0) {
            return -10040;
        }

        // convert str to int
        if (validLastPos >= validFirstPos && validLastPos < mcValueString.length()) {
            String mcSubString = mcValueString.substring(validFirstPos, validLastPos + 1);
            if (mcSubString != null && mcSubString.length() != 0) {
                if (isValidInt(mcSubString)) {
                    mcValueInt = AbstractGpuVendorBase.sValidNumber;
                }
            }
        }

        // check really get the mc value
        if (mcValueInt == -1) {
            return -10040;
        }

        // 查询GPU设备等级
        int retClass = deviceClassTable[0]; //default set to lowest device class
        int tmpClass2Idx = 0;
        //compare the match gpu str.

        int[] pvalues = matchedSeriesParam.getParamValue();
        if (pvalues == null) {
            return deviceClassTable[0];
        }
        retClass = deviceClassTable[0];
        //compare values
        tmpClass2Idx = 1;
        // Each threshold the mc value reaches lifts the result one table entry, capped at the
        // last: thresholds {10,20,30} with table {1,2,3} give 2 for mc18. A null threshold array
        // gives the lowest class, not -10040.
        for (int i = 0; i < deviceTableLen; i++) {
            if (mcValueInt < pvalues[i]) {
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
}
