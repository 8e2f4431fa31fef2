/*
 * Keeps a time-stamped history of connectivity-change broadcasts that callers can query by time
 * window. register installs a BroadcastReceiver on the application context only when the control
 * config allows it, a context exists and no receiver is already held. unregister removes it and
 * clears the listener so register can run again. Each broadcast hands a task to
 * ThreadPoolManager's single executor, which refreshes TransceiverManager's network type and
 * appends an entry holding the access type before and after the refresh. eventList is shared by
 * that worker thread and getNetworkChangeInfo, so every access locks on it.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 监听网络切换事件，并记录网络切换信息
 */
public class NetworkChangeMonitor {


    private NetworkChangeMonitor(){

    }


    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily, and class loading makes that creation happen once.
     */
    private  static class NetworkChangeMonitorInstance {
        private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    }

    public static NetworkChangeMonitor getInstance(){
        return NetworkChangeMonitorInstance.INSTANCE;
    }

    /**
     * 开启网络切换监听
     */
    public void register()
    {
        if(!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()){
            LogUtil.e(ConfigConsts.LOG_TAG,"netChange func has been closed");
            return;
        }
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e(ConfigConsts.LOG_TAG,"还未进行有效初始化");
            return;
        }
        // The listener field doubles as the "registered" flag, so a second register call is
        // refused instead of adding a second receiver.
        if(listener!=null){
            LogUtil.w(ConfigConsts.LOG_TAG,"已经注册了监听网络切换");
            return ;
        }
        else {
            try {
                synchronized (eventList) {
                    // Each registration starts with an empty history, so events from an earlier
                    // session are dropped.
                    eventList.clear();
                }
                IntentFilter filter = new IntentFilter();
                //添加网络发生变化的广播意图
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                listener = getNetworkChangeReceiver();
                TransceiverManager.getInstance().getAppContext().registerReceiver(listener, filter);
                LogUtil.i(ConfigConsts.LOG_TAG, "start netChange monitor success");
            }
            catch (Exception e){
                LogUtil.e(ConfigConsts.LOG_TAG,e.toString());
            }
        }

    }

    public void unregister(){
        if(!TransceiverManager.getInstance().getControlConfig().getNetChangeAvailable()){
            LogUtil.e(ConfigConsts.LOG_TAG,"netChange func has been closed");
            return;
        }
        if(TransceiverManager.getInstance().getAppContext() == null){
            LogUtil.e(ConfigConsts.LOG_TAG,"还未进行有效初始化");
            return;
        }
        if(listener == null)
        {
            LogUtil.w(ConfigConsts.LOG_TAG,"regester netChange monitor firstly");
            return ;
        }
        else{
            try {
                TransceiverManager.getInstance().getAppContext().unregisterReceiver(listener);
                LogUtil.w(ConfigConsts.LOG_TAG, "stop netChange monitor success");
                // Cleared only after unregisterReceiver succeeds; if it throws, listener stays set
                // and later register calls return early.
                listener = null;
            }
            catch (Exception e){
                e.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("stop netChange monitor ERROR:%s",e.toString()));
            }

        }
    }

    private BroadcastReceiver getNetworkChangeReceiver()
    {
        BroadcastReceiver  monitor = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String broadCastAction = intent.getAction();
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("onReceive:%s",broadCastAction));
                if ("android.net.conn.CONNECTIVITY_CHANGE".equals(broadCastAction)) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("CONNECTIVITY_CHANGE"));
                    Runnable refreshTask = new Runnable() {
                        @Override
                        public void run() {
                            // The timestamp is taken before the refresh, so the entry is keyed by
                            // when the task started, and the first access type is the value before
                            // refreshing.
                            long  currentTime = System.currentTimeMillis();
                            String eventInfo = String.format(Locale.ENGLISH, "%d %s",currentTime,TransceiverManager.getInstance().netaccesstype);
                            //try to fetch the network info as early as possible
                            TransceiverManager.getInstance().refreshNetworkInfo();
                                    // The entry reads "<millis> <old type> <new type>;", and the
                                    // trailing ';' keeps entries apart when getNetworkChangeInfo
                                    // concatenates them.
                                    eventInfo = String.format("%s %s;",eventInfo,TransceiverManager.getInstance().netaccesstype);

                                        //添加到记录里面
                                        synchronized (eventList) {
                                        // The list is cleared only when it already holds more than
                                        // 64 entries, so it holds at most 65. The 66th event
                                        // empties it and starts again with one entry.
                                        if(eventList.size() > 64){
                                            eventList.clear();
                                        }

                                        eventList.add(new Pair<Long, String>(currentTime,eventInfo));
                                        }

                        }
                    };
                    // The boolean result is ignored, so an event arriving while the single
                    // executor is busy is logged as refused and never recorded.
                    ThreadPoolManager.getInstance().executeTaskBySingleExecutor(refreshTask);


                }
            }
        };
        return monitor;

    }
    /**
     * Non-null exactly while a receiver is registered through this class.
     */
    BroadcastReceiver listener = null;
    /**
     * Pairs of event time in milliseconds and the formatted entry, in arrival order. Also used as
     * the lock object.
     */
    ArrayList<Pair<Long,String>> eventList = new ArrayList<>();

    /**
     * 获取指定时间段内的网络切换抖动信息
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 返回信息
     */
    public String getNetworkChangeInfo(long startTime,long endTime )
    {
        StringBuilder res = new StringBuilder();
        synchronized (eventList) {
        for (Pair<Long, String> item :eventList)
        {
            // The window is half-open. With startTime 1000 and endTime 2000, an event at 1000 is
            // included and one at 2000 is not.
            if(item.first >= startTime && item.first < endTime)
            {
                res.append(item.second);
            }
        }
        }

        // Returns an empty string when no event falls in the window.
        return res.toString() ;
    }
}
