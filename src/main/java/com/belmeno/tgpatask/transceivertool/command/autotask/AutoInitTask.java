/*
 * Every outcome of a run ends in DONE or FAILED, never REDO, and the finally block sets event_code
 * and event_total_time even on early returns. The run writes to TransceiverManager (query time,
 * randomUrl, local DNS and IP fields) and adds the new tasks to the manager's list through
 * createTask, caching each one it queues. The order matters: network info is refreshed before
 * netprottype is read, and the DNS probe and the v6 lookup come before the task request.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.TracertTask;
import com.belmeno.tgpatask.transceivertool.command.syslog.SysLogTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileTask;
import com.belmeno.tgpatask.transceivertool.command.transferfile.TransferFileV2Task;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.json.TaskReq;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The first task of every list: asks the back end for the scene's tasks and queues them. On the
 * way it learns the device's public addresses (the server's "ip", and the v6 host's enq/getip
 * answer) and, with the ldns switch on, its local DNS (the probe_redis answer for a random
 * sub-domain of the ldns domain). Cached tasks (taskType "1") that have not expired are queued
 * with the new ones.
 */
public class AutoInitTask extends TNetCommandTask {

    /**
     * Every report field starts as a placeholder, so the reported map has the same keys whether
     * the task succeeds, fails or never runs.
     */
    public AutoInitTask(String name, long taskID, String type, HashMap<String, String> msg, String taskScene) {
        this.name = name;
        this.taskID = taskID;
        this.type = type;
        this.taskScene = taskScene;
        this.data.putAll(msg);
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskID));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);
        result.put("task_num", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        long start = System.currentTimeMillis();
        TransceiverManager manager = TransceiverManager.getInstance();
        // The query time is stored before any request, so it is updated even when the query fails.
        manager.lastQueryTaskCloudTime = start;
        try {
            // Refreshes the manager's network info before its netprottype is tested below.
            manager.refreshNetworkInfo();
            BaseConfig config = manager.getBaseConfig();
            HttpUtil http = new HttpUtil();
            if (config.getLdnsSwitch()) {
                probeLocalDns(manager, config, http);
            }
            // Only fetched when netprottype contains "6"; otherwise localIp6 keeps its earlier
            // value.
            if (manager.netprottype.contains("6")) {
                manager.localIp6 = http.get(String.format("https://%s/%s", config.getV6Host(), ConfigConsts.V6IP_LOCATION));
            }

            String response = http.post(String.format("https://%s/%s", config.getHost(), ConfigConsts.TASK_LOCATION),
                    new TaskReq(taskScene).generatePostParam());
            // A missing response fails with ERROR_HTTP_RESP_NULL; the return still passes through
            // finally, which fills the timing fields.
            if (response == null) {
                fail(ErrorCode.ERROR_HTTP_RESP_NULL);
                return;
            }
            TaskConfig taskConfig = new TaskConfig();
            // A malformed body throws here and reaches the catch below as ERROR_HTTP_RESP_INVALID,
            // the same code that a non-zero server code gets.
            taskConfig.parseJson(new JSONObject(response));
            if (taskConfig.code != 0) {
                fail(ErrorCode.ERROR_HTTP_RESP_INVALID);
                return;
            }
            // An empty ip leaves the address learned earlier in place.
            if (taskConfig.ip.length() > 0) {
                manager.localIp4 = taskConfig.ip;
            }

            // Server tasks come first, and the id set lets a cached task join only when its taskID
            // is not already present, so the server's copy wins. Example: server ids 1 and 2 with
            // cached ids 2 and 3 give tasks 1 and 2 from the server and 3 from the cache.
            ArrayList<TaskConfigSub> tasks = new ArrayList<>(taskConfig.task);
            HashSet<Long> ids = new HashSet<>();
            for (TaskConfigSub sub : tasks) {
                ids.add(sub.taskID);
            }
            ArrayList<TaskConfigSub> cached = TaskCacheManager.getInstance().getAllTask();
            // A null from getAllTask is treated as having no cached tasks.
            if (cached != null) {
                for (TaskConfigSub sub : cached) {
                    if (ids.add(sub.taskID)) {
                        tasks.add(sub);
                    }
                }
            }
            // queued counts only the tasks actually added, and that count is what task_num
            // reports. With three messages, one of an unknown type, task_num is 2.
            int queued = 0;
            for (TaskConfigSub sub : tasks) {
                TNetCommandTask task = createTask(sub);
                // A message with no known type is logged and skipped: it is not cached, not queued
                // and not counted.
                if (task == null) {
                    LogUtil.e(tag, String.format(Locale.ENGLISH, "TaskId=%d unknown task type %s", sub.taskID, sub.msg.get("type")));
                    continue;
                }
                TaskCacheManager.getInstance().addTaskCache(String.valueOf(sub.taskID), sub);
                manager.addTaskList(-1, task);
                queued++;
            }
            result.put("task_num", String.valueOf(queued));
            errorCode = ErrorCode.SUCCESS.getKey();
            status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            LogUtil.e(tag, "query task failed:" + e);
            fail(ErrorCode.ERROR_HTTP_RESP_INVALID);
        } finally {
            // Runs on every path, including the early returns, so the report carries the final
            // errorCode and the elapsed milliseconds.
            result.put("event_code", String.valueOf(errorCode));
            result.put("event_total_time", String.valueOf(System.currentTimeMillis() - start));
        }
    }

    /** The task class for the message's "type", which is also the name in the cloud func list. */
    private TNetCommandTask createTask(TaskConfigSub sub) {
        // The type string picks the class and is passed on as the new task's type, which
        // reportResult uses as the event name. A missing or unknown type gives null.
        String type = sub.msg.get("type");
        if (type == null) {
            return null;
        }
        switch (type) {
            case "ping":
                return new PingTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "tracert":
                return new TracertTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "boce":
                return new BoceTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "http":
                return new HttpBoceTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "syslog":
                return new SysLogTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "log":
                return new TransferFileTask(sub.name, sub.taskID, type, sub.msg, taskScene);
            case "logv2":
                return new TransferFileV2Task(sub.name, sub.taskID, type, sub.msg, taskScene);
            default:
                return null;
        }
    }

    private void probeLocalDns(TransceiverManager manager, BaseConfig config, HttpUtil http) {
        // A new UUID sub-domain is built for each query, so no resolver can answer it from its
        // cache.
        manager.randomUrl = String.format("%s.%s", CosSigUtil.getUUID(), config.getLdnsDomain());
        try {
            // The resolved address is ignored; only the lookup matters. A failed lookup is logged,
            // and the query goes on.
            InetAddress.getByName(manager.randomUrl);
        } catch (Exception e) {
            LogUtil.w(tag, "resolve ldns domain failed:" + e);
        }
        // The name is Base64-encoded with NO_WRAP, so no line break enters the query string. The
        // server's answer becomes localDns4.
        manager.localDns4 = http.get(String.format(Locale.ENGLISH, "https://%s/%s?domain=%s", config.getHost(),
                ConfigConsts.LDNS_LOCATION, Base64.encodeToString(manager.randomUrl.getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Leaves result alone; the finally block in executeTask copies errorCode into event_code.
     */
    private void fail(ErrorCode code) {
        errorCode = code.getKey();
        status = TaskStatus.FAILED.getKey();
    }

    @Override
    public boolean checkParamValid() {
        // Without an app context, the base class marks the task FAILED with
        // ERROR_PARAM_TASK_INVALID, so executeTask does not run.
        return TransceiverManager.getInstance().getAppContext() != null;
    }
}
