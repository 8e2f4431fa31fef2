package com.tencent.gcloud.gpm.reporter;

/**
 * The process-wide TDM report-status helper that GPMAgent hands to every module.
 */
public class TDMReportExecStatusHelper {
    private static final TDMReportExecStatusHelper sInstance = new TDMReportExecStatusHelper();

    private TDMReportExecStatusHelper() {
    }

    public static TDMReportExecStatusHelper getInstance() {
        return sInstance;
    }
}
