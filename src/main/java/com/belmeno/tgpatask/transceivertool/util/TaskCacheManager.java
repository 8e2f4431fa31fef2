/*
 * Persists type "1" tasks as JSON strings in a private SharedPreferences file keyed by task ID, so
 * they can be reloaded later. init must run first: it reads the enable flag and retention time
 * from the control config and opens the preferences. Until then every method does nothing or
 * returns null. addTaskCache and delTask write through commit. getAllTask parses each stored
 * entry, returns the unexpired tasks and deletes entries that are empty, unparsable or expired.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 存储任务列表到本地，做任务持久化用，只缓存类型为"1"的任务
 */
public class TaskCacheManager {
    SharedPreferences mContextSp;
    SharedPreferences.Editor mSpEditor;
    boolean  cacheAvailable=false;
    /**
     * Retention in seconds: 3600 × 72 = 259200. getAllTask converts it to milliseconds.
     */
    long expiredTime =3600L * 72L;//默认72小时


    private TaskCacheManager(){

    }



    private  static class TaskLocalManagerInstance {
        private static final TaskCacheManager INSTANCE = new TaskCacheManager();
    }

    public static TaskCacheManager getInstance(){
        return TaskLocalManagerInstance.INSTANCE;
    }

    public void init(){
        if(TransceiverManager.getInstance().getControlConfig().getTaskCacheAvailable()){
            cacheAvailable = true;
            // Replaces the default only when caching is enabled, and is read as seconds like the
            // default.
            expiredTime = TransceiverManager.getInstance().getControlConfig().getTaskStorageTime();
        }
        if(TransceiverManager.getInstance().getAppContext() != null && cacheAvailable){
            mContextSp = TransceiverManager.getInstance().getAppContext().getSharedPreferences("enqTaskList", Context.MODE_PRIVATE);
            mSpEditor = mContextSp.edit();
        }


    }

    /**
     * 增加任务缓存，最多缓存10条
     * @param taskId 要缓存的任务ID
     * @param taskDetail  要缓存的任务明细
     */
    public void addTaskCache(String taskId,TaskConfigSub taskDetail){
        // Caps the file at 10 entries and accepts only tasks whose type equals "1" ignoring case.
        // An ID already stored is left unchanged rather than overwritten.
        if(cacheAvailable && (mSpEditor != null) && mContextSp.getAll().size()<10
                && taskDetail != null && taskDetail.taskType.compareToIgnoreCase("1") == 0
                && ! mContextSp.contains(taskId) )
        {
            mSpEditor.putString(taskId, taskDetail.generateJsonString());
            // commit writes synchronously, so the entry is on disk before the method returns.
            mSpEditor.commit();
        }
    }

    /**
     * 删除任务缓存
     * @param taskId 要删除的任务ID
     */
    public  void delTask(String taskId){
        if(cacheAvailable && (mSpEditor != null) && (mContextSp != null)
                && mContextSp.contains(taskId) )
        {
            mSpEditor.remove(taskId);
            mSpEditor.commit();
        }
    }

    /**
     * 返回未过期的缓存任务，并清理无效或已过期的任务
     * @return ArrayList<TaskConfigSub>
     */
    public ArrayList<TaskConfigSub> getAllTask(){
        if( !cacheAvailable || mContextSp == null || mSpEditor == null)
        {
            // Returns null, not an empty list, when caching is off or init has not opened the
            // preferences, so callers must handle both.
            return null;
        }
        long currentTime = System.currentTimeMillis();
        ArrayList<TaskConfigSub> taskList = new ArrayList<TaskConfigSub>();
        for (  String itemKey :mContextSp.getAll().keySet()) {
            String itemValue = mContextSp.getString(itemKey,"");
            // A missing or empty value cannot be parsed, so the key is removed.
            if(itemValue.length() <1){
                delTask(itemKey);
                continue;
            }
            //转化为任务对象
            try {
                TaskConfigSub itemTask = new TaskConfigSub();
                JSONObject itemJsonObj = new JSONObject(itemValue);
                if(!itemTask.parseJson(itemJsonObj)){
                    delTask(itemKey);
                    continue;
                }
                //判断是否超过了期限
                if(itemTask.releaseTime + 1000L* expiredTime > currentTime){
                    taskList.add(itemTask);
                    continue;
                }
                else {
                    delTask(itemKey);
                }



            } catch (Exception e) {
                // On a JSON error the entry is neither returned nor deleted, so it is parsed again
                // on the next call.
                e.printStackTrace();
            }

        }
        return taskList;
    }
}
