/*
 * Checks that the device can run the broadcasting plugin, in three steps that each log, report
 * ERRCODE_PLATFORM_VERIFY_FAILED and return on failure. The API level must be above 21,
 * Build.CPU_ABI must be arm64-v8a, and the process must be 64-bit. Only when all three pass does
 * it call next.
 */
package com.tencent.estvbc.manager.flowtask;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.tencent.estvbc.host.flowTaskLib.FlowTask;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskDispatcher;
import com.tencent.estvbc.host.flowTaskLib.FlowTaskResult;
import com.tencent.estvbc.manager.InitData;

import java.util.ArrayList;
import java.util.List;

public class PlatformVerifyTask extends FlowTask<InitData> {
    private static final String TAG = "bcsdk_PlatformTask";

    @Override
    public void process(InitData input, FlowTaskDispatcher<InitData> dispatcher) {
        //版本过低
        if (Build.VERSION.SDK_INT <= 21) {
            Log.e(TAG, "Android版本过低，需要5.0以上");
            dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PLATFORM_VERIFY_FAILED.getValue(), "sdk version is too low: " + Build.VERSION.SDK_INT);
            return;
        }

        //abi
        List<String> supportedAbi = new ArrayList<>();
        supportedAbi.add("arm64-v8a");
        String curAbi = Build.CPU_ABI;
        if (!supportedAbi.contains(curAbi)) {
            Log.e(TAG, "CPU支持架构不匹配，需要arm64-v8a");
            dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PLATFORM_VERIFY_FAILED.getValue(), "abi is not supported: " + Build.CPU_ABI);
            return;
        }

        //是否32位
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean is64Bit = Process.is64Bit();
            if (!is64Bit) {
                Log.e(TAG, "目前开播只支持64位");
                dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PLATFORM_VERIFY_FAILED.getValue(), "32bit is not supported: " + Process.is64Bit());
                return;
            }

        } else {
            //低版本通过os.arch判断
            String systemInfoStr = System.getProperty("os.arch");
            // A null property fails; any value containing 64, such as aarch64, passes.
            if (systemInfoStr == null || !systemInfoStr.contains("64")) {
                Log.e(TAG, "目前开播只支持64位");
                dispatcher.error(FlowTaskResult.ErrCode.ERRCODE_PLATFORM_VERIFY_FAILED.getValue(), "32bit is not supported");
                return;
            } else {
                Log.d(TAG, "64 bit check succ from system");
            }
        }
        Log.d(TAG, "PlatformVerify成功: Android版本:" + Build.VERSION.SDK_INT + " ,CPU架构:" + Build.CPU_ABI);
        dispatcher.next();
    }
}
