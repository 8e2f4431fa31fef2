/*
 * Filters log messages and writes them out. Each message passes three checks in turn: the Java
 * switch, a group bit mask and a level bit mask. A message that passes goes to every registered
 * listener, or to the Android log when none is registered. The two masks start with all bits on.
 * The SwitchJni methods update the native switch and the matching local mask together, so both
 * layers filter alike. The listener list is guarded by locking on the list itself.
 */
package com.pelronix.embedded;

import android.util.Log;

import com.pelronix.embedded.Native.PxEmbedNative;

import java.io.IOException;
import java.util.ArrayList;

public class PxLog {
    /**
     * Every change and every copy synchronises on this list.
     */
    private static ArrayList<IPxLogListener> gArrayLogListener = new ArrayList<IPxLogListener>();
    private static String gStrLogTag = "[PelroNix Embedded Java]";
    private static boolean gBeOpenJavaLog = true;
    /**
     * Bit n enables the group whose ordinal is n; all bits start set, so every group passes until
     * it is switched off.
     */
    private static int gIntSwitchGroup = 0xFFFFFFFF;
    private static int gIntSwitchType = 0xFFFFFFFF;
    //默认行为输出日志
    private static void DefaultOutPutLog(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog)
    {
        // For example, group EPxLogGroupJava, level EPxLogLevelWarn and text "x" give
        // "[EPxLogGroupJava][EPxLogLevelWarn] x".
        final String msg = "[" + emLogGroup.toString() + "][" + emLogLevel.toString() + "] " + strLog;
        if(PxEmbedNative.IsInMainThread()){
            switch (emLogLevel){
                case EPxLogLevelDebug:{
                    Log.d(gStrLogTag, msg);
                    break;
                }
                case EPxLogLevelWarn:{
                    Log.w(gStrLogTag, msg);
                    break;
                }
                case EPxLogLevelError:{
                    Log.e(gStrLogTag, msg);
                    break;
                }
                default:{
                    Log.i(gStrLogTag, msg);
                    break;
                }
            }
        }else {
            // Off the main thread, the same level mapping runs inside a call handed to the main
            // thread through CallInMainThread.
            PxEmbedNative.CallInMainThread(new PxEmbedNative.PxMainCall() {
                @Override
                public void CallInMainUI() throws IOException {
                    switch (emLogLevel){
                        case EPxLogLevelDebug:{
                            Log.d(gStrLogTag, msg);
                            break;
                        }
                        case EPxLogLevelWarn:{
                            Log.w(gStrLogTag, msg);
                            break;
                        }
                        case EPxLogLevelError:{
                            Log.e(gStrLogTag, msg);
                            break;
                        }
                        default:{
                            Log.i(gStrLogTag, msg);
                            break;
                        }
                    }
                }
            });
        }
    }
    //自定义输出日志事件
    private static void CallLogListener(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog){
        // The list is copied under the lock and listeners run outside it, so a listener may add or
        // remove listeners without a ConcurrentModificationException and without holding the lock.
        ArrayList<IPxLogListener> tmpList;
        synchronized (gArrayLogListener){
            tmpList = new ArrayList<IPxLogListener>(gArrayLogListener);
        }
        for (IPxLogListener logListener: tmpList){
            logListener.LogOutPut(emLogGroup, emLogLevel, strLog);
        }
    }

    /**
     * 注册日志事件，Java层会将日志的输出回调到这个对象的方法中。
     * @param logListener
     * @return
     */
    public static IPxLogListener AddLogListener(IPxLogListener logListener){
        synchronized (gArrayLogListener){
            gArrayLogListener.add(logListener);
        }
        // Returns the same object so the caller can keep it for RemoveLogListener.
        return logListener;
    }

    /**
     * 反注册日志事件
     * @param logListener
     */
    public static void RemoveLogListener(IPxLogListener logListener){
        synchronized (gArrayLogListener){
            // ArrayList.remove drops only the first equal entry, so a listener added twice stays
            // registered once.
            gArrayLogListener.remove(logListener);
        }
    }

    /**
     * 开启我们Java层封装的日志输出的开关
     * @param beOpenJavaLog
     */
    public static void EnableJavaLog(boolean beOpenJavaLog){
        gBeOpenJavaLog = beOpenJavaLog;
    }

    /**
     * 开启我们内部封装的把c层的Log输出到adb的开关
     * @param beOpenJniLog
     */
    public static void EnableJniLog(boolean beOpenJniLog){
        PxEmbedNative.EnableJniLog(beOpenJniLog);
    }

    /**
     * 允许将jni层log通过回调方式返回到Java层输出。
     * @param beOpenJniLogToJava
     */
    public static void EnableJniLogToJava(boolean beOpenJniLogToJava){
        PxEmbedNative.EnableJniLogToJava(beOpenJniLogToJava);
    }

    /**
     * 开启或者关闭引擎日志分组输出的开关。
     * @param ePxLogGroupType
     * @param beOpen
     */
    public static void SwitchJniLogGroup(EPxLogGroupType ePxLogGroupType, boolean beOpen){
        PxEmbedNative.SwitchJniLogGroup(ePxLogGroupType, beOpen);
        if(beOpen){
            // << binds tighter than |, so this sets bit (1 << ordinal); ordinal 2 sets value 4.
            // Java uses only the low five bits of the shift count, so ordinal 33 would share bit
            // 1.
            gIntSwitchGroup = gIntSwitchGroup | 1 << ePxLogGroupType.ordinal();
        }else{
            // Clears the group's bit; for ordinal 2 on an all-ones mask, the result is 0xFFFFFFFB.
            gIntSwitchGroup = gIntSwitchGroup & (~(1 << ePxLogGroupType.ordinal()));
        }
    }

    /**
     * 开启或者关闭引擎Log类型输出的开关。你可以通过这些开关来组合你想要的Log输出
     * @param ePxLogLevelType
     * @param beOpen
     */
    public static void SwitchJniLogType(EPxLogLevelType ePxLogLevelType, boolean beOpen){
        PxEmbedNative.SwitchJniLogType(ePxLogLevelType, beOpen);
        if(beOpen){
            gIntSwitchType = gIntSwitchType | 1 << ePxLogLevelType.ordinal();
        }else{
            gIntSwitchType = gIntSwitchType & (~(1 << ePxLogLevelType.ordinal()));
        }
    }

    /**
     * 对外输出日志的方法，Debug/Log/Warn/Error也都是利用这个方法来输出日志，并按分组和级别开关过滤。
     * 注册了日志事件时回调到日志事件，否则输出到adb。
     * @param emLogGroup 日志分组
     * @param emLogLevel 日志级别
     * @param strLog     想要输出的日志字符串
     * @return 日志被过滤时返回false
     */
    public static boolean OutPutLog(EPxLogGroupType emLogGroup, EPxLogLevelType emLogLevel, String strLog)
    {
        if(!PxLog.gBeOpenJavaLog){
            return false;
        }
        // With mask 0xFFFFFFFB and group ordinal 2, the AND gives 0, so the message is dropped.
        if((PxLog.gIntSwitchGroup & (1 << emLogGroup.ordinal())) <= 0){
            return false;
        }
        if((PxLog.gIntSwitchType & (1 << emLogLevel.ordinal())) <= 0){
            return false;
        }
        // Any registered listener replaces the default Android log output entirely.
        if(gArrayLogListener.size() > 0){
            CallLogListener(emLogGroup, emLogLevel, strLog);
        }else {
            DefaultOutPutLog(emLogGroup, emLogLevel, strLog);
        }
        return true;
    }

    /**
     * These shortcuts always use the Java group and ignore the filter result.
     */
    public static void Debug(String strLog)
    {
        OutPutLog(EPxLogGroupType.EPxLogGroupJava, EPxLogLevelType.EPxLogLevelDebug, strLog);
    }
    public static void Log(String strLog)
    {
        OutPutLog(EPxLogGroupType.EPxLogGroupJava, EPxLogLevelType.EPxLogLevelLog, strLog);
    }
    public static void Warn(String strLog)
    {
        OutPutLog(EPxLogGroupType.EPxLogGroupJava, EPxLogLevelType.EPxLogLevelWarn, strLog);
    }
    public static void Error(String strLog)
    {
        OutPutLog(EPxLogGroupType.EPxLogGroupJava, EPxLogLevelType.EPxLogLevelError, strLog);
    }
}
