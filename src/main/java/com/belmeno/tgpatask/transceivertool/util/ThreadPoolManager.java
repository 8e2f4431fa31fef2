/*
 * Holds two shared executors: a bounded pool for general work and a one-thread pool for serialized
 * tasks such as network-change handling. init creates either executor when it is absent or shut
 * down, so it can be called again after a shutdown. It must run before either execute method,
 * which otherwise returns false. Both execute methods report refusal as false rather than
 * throwing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池管理，提供缓存线程池和单线程池执行任务
 */
public class ThreadPoolManager {
    ThreadPoolExecutor cachedThreadPoolExecutor;
    ThreadPoolExecutor singleThreadPoolExecutor;

    /**
     * Only logs, so a task the cached pool refuses inside execute is dropped without an exception
     * reaching the caller.
     */
    RejectedExecutionHandler handler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            LogUtil.e(ConfigConsts.LOG_TAG ,String.format("execute runable ERROR:%s,%s",r.toString(),executor.toString()));
        }
    };

    private ThreadPoolManager(){

    }
    private  static class ThreadPoolManagerInstance {
        private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    public static ThreadPoolManager getInstance(){
        return ThreadPoolManagerInstance.INSTANCE;
    }


     //缓存线程池的核心线程数给0，即所有的线程都可以超时。
     int cacheMaxPoolSize =5;//缓存线程池的最大线程数
     int cacheKeepAlive =10;//缓存线程池，空闲线程10秒后回收
     int  cacheQueueSize =10;//队列大小

    /**
     * 初始化配置
     */
    public void init(){
            if (cachedThreadPoolExecutor == null || cachedThreadPoolExecutor.isShutdown())
            {
                // With zero core threads, ThreadPoolExecutor queues each task and starts a thread
                // only when none is running or the 10-slot queue is full. For example, three quick
                // submissions run one after another on one thread, and extra threads up to 5
                // appear only once the queue fills. Idle threads end after 10 seconds.
                cachedThreadPoolExecutor = new ThreadPoolExecutor( 0, cacheMaxPoolSize,
                        cacheKeepAlive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(cacheQueueSize),
                        handler);
            }
            if(singleThreadPoolExecutor == null || singleThreadPoolExecutor.isShutdown()){
                //单线程池，核心线程数和最大线程数都为1，keepAlive 值没用
                singleThreadPoolExecutor = new ThreadPoolExecutor(1,1,0, TimeUnit.MILLISECONDS,new ArrayBlockingQueue<Runnable>(1),new ThreadPoolExecutor.AbortPolicy());

            }
    }

    public boolean executeTaskByCachedExecutor(Runnable Task){
        if (cachedThreadPoolExecutor ==null || cachedThreadPoolExecutor.isShutdown() || cachedThreadPoolExecutor.isTerminating()
                || cachedThreadPoolExecutor.isTerminated()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor is null or shutdown");
            return false;
        }
        else {
             // A full queue is refused here once the pool is at its maximum size, and reported as
             // false before execute is reached.
             if (cachedThreadPoolExecutor.getQueue().size() >=cacheQueueSize
                     && cachedThreadPoolExecutor.getPoolSize() >= cacheMaxPoolSize)
            {
                LogUtil.e(ConfigConsts.LOG_TAG, "cachedThreadPoolExecutor queue is full");
                return false;
            }
            else {
                cachedThreadPoolExecutor.execute(Task);
                return true;
            }
        }
    }

    public boolean executeTaskBySingleExecutor(Runnable task){
        if (singleThreadPoolExecutor ==null || singleThreadPoolExecutor.isShutdown() || singleThreadPoolExecutor.isTerminating()
                || singleThreadPoolExecutor.isTerminated()) {
            LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor is null or shutdown");
            return false;
        }
        else {
            // Refuses any task while the worker is running, so the queue slot is rarely used.
            // getActiveCount is an estimate, which is why the execute below still catches a
            // rejection.
            if (singleThreadPoolExecutor.getActiveCount() >=1)
            {
                LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor queue is full");
                return false;
            }
            else {
                try {
                    singleThreadPoolExecutor.execute(task);
                } catch (RejectedExecutionException e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "singleThreadPoolExecutor queue is full");
                    return false;
                }
                return true;
            }
        }
    }

}
