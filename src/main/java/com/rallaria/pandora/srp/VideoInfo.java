/*
 * Describes a finished video and turns it into a JSONObject with toJsonObject.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoInfo {
    public int type;
    public String albumVideoPath;
    public String localVideoPath;
    public String md5;

    public String cover;
    public Timestamp[] trueTimeStamp;
    public Timestamp[] originalTimeStamp;
    public double duration;
    public long size;
    public int videoWidth;
    public int videoHeight;
    public String extraJson;

    /**
     * The time stamp arrays are written only when trueTimeStamp is non-null, and pairs where
     * either side is null are skipped. For example, true [a, null] and original [b, c] each give
     * one entry. originalTimeStamp must be at least as long as trueTimeStamp; otherwise the
     * exception is caught and a partly filled object is returned. extraJson is not written.
     */
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            object.put("albumVideoPath", albumVideoPath);
            object.put("localVideoPath", localVideoPath);
            object.put("md5", md5);
            object.put("cover", cover);
            object.put("duration", duration);
            object.put("size", size);
            object.put("videoWidth", videoWidth);
            object.put("videoHeight", videoHeight);
            JSONArray trueTS = new JSONArray();
            JSONArray originalTS = new JSONArray();
            if (trueTimeStamp != null) {
                for (int i = 0; i < trueTimeStamp.length; ++i) {
                    if(trueTimeStamp[i] == null || originalTimeStamp[i] == null)
                        continue;
                    trueTS.put(trueTimeStamp[i].toJsonObject());
                    originalTS.put(originalTimeStamp[i].toJsonObject());
                }
                object.put("trueTimeStamp", trueTS);
                object.put("originalTimeStamp", originalTS);
            }
        } catch (Exception e) {
            LogUtil.e("VideoInfo", e.getMessage());
        }
        return object;
    }
}
