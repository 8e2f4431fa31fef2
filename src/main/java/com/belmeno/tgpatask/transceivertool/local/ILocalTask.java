package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * One local command: checkParam validates the task's params, exceuteLocalTask starts it and
 * returns the invoke code; the result goes to the callback later.
 */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);

    int checkParam(HashMap<String, String> param);
}
