package com.tencent.gcloud.gpm.constants;

public class APMConstant {
    /**
     * The ordinals are the report types the native side passes to RequestImp.reportByPerfSight
     * (0 scene data, 1 in-time data) and RequestCosImp.report2Cos (2 binary data, 3 scene data).
     */
    public enum ReportType {
        kSceneData, kInTimeData, kBinDataCos, kSceneDataCos
    }
}
