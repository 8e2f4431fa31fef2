/*
 * Records login steps per category and turns them into flat string maps handed to a ReportHints
 * callback. record stores each step in a shared LoginEventHub and, once a step ends the flow,
 * drains that category and reports it with isBack 0. init also registers a stop listener that
 * posts a drain of every category not waiting on authorization, reported with isBack 1. Custom
 * parameters from addCustomParams are merged into the next non-empty report of their category and
 * then cleared. init must run before record, which throws otherwise.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import android.app.Activity;
import android.os.Handler;

import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginEventRecorder {


    /**
     * Inner maps are private HashMap copies, changed only while holding the class lock.
     */
    private static Map<String, Map<String, String>> customMap_InLogin = new ConcurrentHashMap<>();

    public interface ReportHints {
        void needReport(String eventCategory, Map<String, String> info);
    }

    private static LoginEventHub sEventHub = new LoginEventHub();
    private static ReportHints sReportHints = null;

    private static Handler sReportHandler = null;

    /**
     * reportHints is required because both report paths call it without a null check;
     * reportHandler is only used when an activity stops.
     */
    public static void init(Handler reportHandler, ReportHints reportHints) {
        if(reportHints == null) {
            throw new IllegalArgumentException("reportHints can not be null");
        }

        sReportHandler = reportHandler;
        sReportHints = reportHints;

        LoginEvent.init();

        ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {
            @Override
            public void onActivityStopped(Activity activity) {

                super.onActivityStopped(activity);

                try{
                    // 在单线程中触发，确保数据的一致性
                    sReportHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // A copy, as consumeAll removes its category from the hub
                                // while this loop runs.
                                Set<String> eventCategories = new HashSet<>(sEventHub.getAllEventCategory());

                                for (String eventCategory : eventCategories) {
                                    LoginEvent lastEvent = sEventHub.getLastEvent(eventCategory);
                                    if (lastEvent == null) {
                                        // Skips this category; the remaining categories are
                                        // still checked on this stop.
                                        continue;
                                    }
                                    // 如果下一步需要鉴权，App切换到后台不进行上报
                                    if (lastEvent.nextStageNeedAuthorize) {
                                        // Only the category waiting for authorization is
                                        // skipped; the other categories are still reported.
                                        continue;
                                    }
                                    // Draining happens only after both checks pass, so skipped
                                    // categories keep their events for a later stop or for the
                                    // ending step.
                                    List<LoginEvent> events = sEventHub.consumeAll(eventCategory);
                                    sReportHints.needReport(eventCategory, events2Map(eventCategory, events, true));
                                }
                            } catch (Throwable e) {
                                GPMLogger.d("CallRecorder onActivityStopped exception: " + e);
                            }
                        }
                    });
                }
                catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Non-ending steps only accumulate; an ending step is reported at once. Exceptions from the
     * hub or the callback are logged and swallowed, but a missing init throws to the caller.
     */
    public static void record(String eventCategory, int stage, boolean succeed, boolean finished, String errorMsg, boolean nextStageNeedAuthorize){

        if(sReportHints == null) {
            throw new IllegalStateException("LoginEventRecorder has not initialized yet");
        }

        LoginEvent event = new LoginEvent(eventCategory, stage, succeed, finished, errorMsg, nextStageNeedAuthorize);

        GPMLogger.d("postStepEvent Record " + event);

        try {
            sEventHub.put(eventCategory, event);

            if (event.isEnd()) {
                if (event.succeeded) {
                    GPMLogger.dispatch(3, "SetEvent");
                } else {
                    GPMLogger.dispatch(2, "SetEvent");
                }
                // Drains this category and drops every other category's pending events, so an
                // ending step starts all flows afresh.
                List<LoginEvent> events = sEventHub.consumeAllAndReset(eventCategory);
                sReportHints.needReport(eventCategory, events2Map(eventCategory, events, false));
            } else {
                GPMLogger.dispatch(1, "SetEvent");
            }
        } catch (Exception e) {
            GPMLogger.w(e, "Record event failed");
        }
    }

    /**
     * Merging means a later call overwrites earlier values for the same key. The lock is shared
     * with events2Map, so a merge cannot land between its copy and its clear. A null customParams
     * throws NullPointerException to the caller.
     */
    public static void addCustomParams(String eventCategory,Map<String, String>customParams){

        Map<String, Map<String, String>> customMap_InLogin = LoginEventRecorder.customMap_InLogin;
        if(customMap_InLogin != null){
            synchronized (LoginEventRecorder.class) {
                Map<String, String> curMap = customMap_InLogin.get(eventCategory);
                if(curMap != null){
                    curMap.putAll(customParams);
                }else {
                    // Stores a copy, so the clear in events2Map leaves the caller's own map
                    // untouched.
                    customMap_InLogin.put(eventCategory,new HashMap<>(customParams));
                }
            }
        }

    }

    /**
     * Flattens events into isBack plus s<stage> = succeeded_extraMsg and t<stage> = delay; for
     * stages 1 and 2 that is five entries, matching the capacity 2*2+1. Events that share a stage
     * overwrite each other, so the later one wins, and custom parameters, added last, overwrite
     * any key they share.
     */
    private static Map<String, String> events2Map(String eventCategory, List<LoginEvent> events, boolean isBackground){

        // Returns before touching custom parameters, so they wait for a non-empty report.
        if(events.isEmpty()) {
            return Collections.emptyMap();
        }

        int cusMapSize = 0;
        // Read outside the lock, so the size is only a capacity hint.
        if(customMap_InLogin.get(eventCategory)!=null){
            cusMapSize = customMap_InLogin.get(eventCategory).size();
        }
        Map<String, String> info = CollectionCompat.createMap(events.size() * 2 + 1 + cusMapSize);  // 加上自定义参数的数量


        // add backGround flag
        info.put("isBack", String.valueOf(isBackground ? 1 : 0));

        // put success map
        for(LoginEvent event : events) {
            info.put("s"+event.stage, event.succeeded + "_" + event.extraMsg);
            info.put("t"+event.stage, String.valueOf(event.delayFromLastStage));
        }
        synchronized (LoginEventRecorder.class) {
            Map<String, String> curMap = customMap_InLogin.get(eventCategory);   //  只有定义了custom才能收到这里写入的值
            if(curMap!=null){
                info.putAll(curMap);
                curMap.clear();  // 使用完了之后，把这一次记录的值清空.
            }
        }

        return info;
    }
}
