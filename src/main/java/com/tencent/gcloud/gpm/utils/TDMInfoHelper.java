/*
 * Gives callers a set of device values read once at construction, with failed lookups turned into
 * empty strings or 0 rather than errors. Each query goes to MinoMex.getInstance(). The type of
 * each tagged field decides whether its value is fetched as a long or as a string.
 */
package com.tencent.gcloud.gpm.utils;

import com.minomex.tdm.MinoMex;
import com.minomex.tdm.device.DeviceInfo;

import java.lang.reflect.Field;

/**
 * The constructor fills public fields tagged with DeviceAnnotation from MinoMex by reflection.
 * Each annotation value is the lookup key.
 */
public class TDMInfoHelper {
    @DeviceAnnotation("AndroidID")
    public String mAndroidId;

    @DeviceAnnotation("DeviceID")
    public String mDeviceId;
    @DeviceAnnotation("MacAddr")
    public String mMacAddr;
    @DeviceAnnotation("TotalSpace")
    public long mTotalSpace;
    @DeviceAnnotation("QIMEI")
    public String mQIMEI;

    public TDMInfoHelper() {
        // Seeds the string fields with empty strings so that a field whose reflective set fails
        // still reads as empty, not null; mTotalSpace already defaults to 0.
        mAndroidId = "";
        mDeviceId = "";
        mMacAddr = "";
        mQIMEI = "";

        Class<TDMInfoHelper> clz = TDMInfoHelper.class;
        Field[] fields = clz.getFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(DeviceAnnotation.class)) {
                DeviceAnnotation mapper = field.getAnnotation(DeviceAnnotation.class);
                String tdmFieldMapperValue = mapper.value();

                // getName returns "long" only for the primitive type, so mTotalSpace goes through
                // the long lookup and every other tagged field (all Strings here) goes through the
                // string lookup.
                String type = field.getType().getName();
                try {
                    if ("long".equals(type)) {
                        field.set(this, getTDMValueLong(tdmFieldMapperValue));
                        // This queries MinoMex a second time just for the log line.
                        GPMLogger.d(tdmFieldMapperValue + "  " + getTDMValueLong(tdmFieldMapperValue));
                    }
                    else {
                        field.set(this, getTDMValueString(tdmFieldMapperValue));
                        GPMLogger.d(tdmFieldMapperValue + "  " + getTDMValueString(tdmFieldMapperValue));
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    GPMLogger.e(e, "Dynamic set value failed: " + field.getName());
                }
            }
        }
    }

    private String getTDMValueString(String flag) {
        DeviceInfo<String> deviceInfo = MinoMex.getInstance().getStringDeviceInfo(flag);
        // Statuses 0 and 1 both count as usable and return the value as reported; any other status
        // yields an empty string instead.
        if (deviceInfo.status == 0 || deviceInfo.status == 1) {
            return deviceInfo.value;
        } else {
            return "";
        }
    }
    private long getTDMValueLong(String flag) {
        DeviceInfo<Long> deviceInfo = MinoMex.getInstance().getLongDeviceInfo(flag);
        // Same status rule as the string lookup, with 0 as the fallback.
        if (deviceInfo.status == 0 || deviceInfo.status == 1) {
            return deviceInfo.value;
        } else {
            return 0;
        }
    }
}
