/*
 * Holds the parameters of a video edit request, read from JSON. The constructor sets the event ID
 * and a default source path, and fromJson then fills or overwrites fields from whichever keys are
 * present.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoEditInfo {
    public static final String EDIT_PARAM_DESTINATION_VIDEO = "destVideo";
    public static final String EDIT_PARAM_SOURCE_VIDEO = "srcVideo";
    public static final String EDIT_PARAM_BGM_FILE_PATH = "bgmFilePath";
    public static final String EDIT_PARAM_COVER = "cover";
    public static final String EDIT_PARAM_SPEED = "speed";
    public static final String EDIT_PARAM_HEADER = "header";
    public static final String EDIT_PARAM_TAIL = "tail";
    public static final String EDIT_PARAM_TIMESTAMPS = "timestamps";
    public Timestamp[] tss;
    public boolean cover;
    public String destVideo;
    public String srcVideo;
    public int eventID;
    public float speed;
    public String bgmFilePath;
    public String header;
    public String tail;


    /**
     * destVideo starts empty and stays empty when the JSON has no destination or eventID is -1.
     */
    public VideoEditInfo(int _eventID, String _inputSrcVideo) {
        srcVideo = _inputSrcVideo;
        eventID = _eventID;
        destVideo = "";
    }

    /**
     * Fields are filled one key at a time, and an exception stops parsing while keeping what was
     * already set. A missing "cover" means true, 1 means true, and any other number means false.
     * Absent speed, music, header or tail keys leave those fields unchanged. When eventID is -1,
     * the source and destination keys are ignored.
     */
    public void fromJson(JSONObject json) {
        try {
            if (json.has(EDIT_PARAM_COVER))
                cover = json.getLong(EDIT_PARAM_COVER) == 1;
            else
                cover = true;
            if (json.has(EDIT_PARAM_SPEED))
                speed = (float) json.getDouble(EDIT_PARAM_SPEED);
            if (json.has(EDIT_PARAM_BGM_FILE_PATH))
                bgmFilePath = json.getString(EDIT_PARAM_BGM_FILE_PATH);
            if (json.has(EDIT_PARAM_HEADER))
                header = json.getString(EDIT_PARAM_HEADER);
            if (json.has(EDIT_PARAM_TAIL))
                tail = json.getString(EDIT_PARAM_TAIL);
            if (eventID != -1 && json.has(EDIT_PARAM_SOURCE_VIDEO)) {
                srcVideo = json.getString(EDIT_PARAM_SOURCE_VIDEO);
            }

            // A destination file that does not exist is created empty, along with its parent
            // folders. This is skipped when the path has no parent, and any IO failure is only
            // logged.
            if (eventID != -1 && json.has(EDIT_PARAM_DESTINATION_VIDEO)) {
                destVideo = json.getString(EDIT_PARAM_DESTINATION_VIDEO);
                if (destVideo != null && !destVideo.isEmpty()) {
                    try {
                        File file = new File(destVideo);
                        if (!file.exists()) {
                            File parentFolder = file.getParentFile();
                            if (parentFolder != null) {
                                if (!parentFolder.exists())
                                    parentFolder.mkdirs();
                                file.createNewFile();
                            }
                        }
                    } catch (Exception i) {
                        LogUtil.e("PSR VideoEditInfo", i.getMessage());
                    }
                }
            }

            // "timestamps" is required; if it is missing, the exception is logged and tss keeps
            // its previous value, which is null on a new object. For example,
            // [{"start":0,"end":5000}] gives one Timestamp from 0 to 5000.
            JSONArray tssArr = json.getJSONArray(EDIT_PARAM_TIMESTAMPS);
            tss = new Timestamp[tssArr.length()];
            for (int i = 0; i < tssArr.length(); i++) {
                tss[i] = new Timestamp();
                tss[i].startTime = tssArr.getJSONObject(i).getLong("start");
                tss[i].endTime = tssArr.getJSONObject(i).getLong("end");
            }
        } catch (Exception e) {
            LogUtil.e("PSR VideoEditInfo", e.getMessage());
        }
    }

}
