/*
 * Groups the recorder's shared integer constants with one static status that tracks the recording
 * lifecycle. Callers gate a new start with toggleVideoStart, feed listener results into
 * updateRecordStatus, reset with toggleVideoEnd and query isRecording. All of them read and write
 * the same process-wide field.
 */
package com.rallaria.pandora.srp;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecorderTypeMgr {
    private static final String TAG = "PSR RecorderTypeMgr";

    /**
     * 主要描述OpenGL的Texture的组成格式
     */
    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_RGBA = 16;
    public static final int TYPE_CAPTURE_TEXTURE_FORMAT_BGRA = 17;

    /**
     * 主要描述录屏的以，里程碑，判定点，时间线。。。
     */
    public final static int TYPE_MOMENT = 0x01;
    public final static int NOT_RECORDER = -1;
    public final static int TYPE_MANUAL = 0x02;
    public final static int TYPE_JUDGEMENT = 0x03;
    public final static int TYPE_AR = 0x04;
    public final static int TYPE_CUT_MERGE = 0x05;
    public final static int TYPE_OTHER = 0x06;
    public static final int TYPE_IMG = 0x07;

    /**
     * 主要描述 NSR录屏的状态，包括，开始停止，和触发方式等
     */
    public static final int TYPE_RECORD_IDLE = 100;
    public static final int TYPE_RECORD_START = 101;
    public static final int TYPE_RECORD_RUNNING = 102;
    public static final int TYPE_RECORD_END = 103;
    /**
     * 描述GvRecorder支持的环境
     */
    public static final int ENV_OpenGL = 10;
    public static final int ENV_Vulkan = 11;

    /**
     * 主要描述游戏 color space 为gammer 还是 liner 类型
     */
    public static final int ColorSpace_Gamma = 12;
    public static final int ColorSpace_Linear = 13;
    /**
     * 描述 GvRecorder stop的时候的原因
     */
    public static final int TYPE_STOP_REASON_DEFAULT = 14;
    public static final int TYPE_STOP_REASON_ACTIVITY_STOP = 15;

    /**
     * Starts at IDLE. toggleVideoStart moves IDLE or END to START, and updateRecordStatus moves a
     * start result to RUNNING or IDLE and an end result to END.
     */
    public static int mCurVideoStatus = TYPE_RECORD_IDLE;

    /**
     * Claims a start only from IDLE or END, so a call made while the status is START or RUNNING
     * returns false and changes nothing.
     */
    public static boolean toggleVideoStart() {
        LogUtil.i(TAG, "mCurVideoStatus " + mCurVideoStatus);
        if (mCurVideoStatus == TYPE_RECORD_IDLE || mCurVideoStatus == TYPE_RECORD_END) {
            mCurVideoStatus = TYPE_RECORD_START;
            return true;
        }
        return false;
    }

    /**
     * Resets the status to IDLE from any state and always returns true.
     */
    public static boolean toggleVideoEnd() {
        mCurVideoStatus = TYPE_RECORD_IDLE;
        return true;
    }

    /**
     * A start result of 1002 sets RUNNING, and any other start code drops back to IDLE. An end
     * result sets END whatever its code. Other event IDs leave the status unchanged.
     */
    public static void updateRecordStatus(int eventID, int errorCode) {
        if (eventID == OnRecordListener.EVENT_ID_START_RECORD) {
            if (errorCode == 1002) {
                mCurVideoStatus = TYPE_RECORD_RUNNING;
            } else {
                mCurVideoStatus = TYPE_RECORD_IDLE;
            }
        } else if (eventID == OnRecordListener.EVENT_ID_END_RECORD) {
            mCurVideoStatus = TYPE_RECORD_END;
        }
    }

    public static boolean isRecording() {
        return mCurVideoStatus == TYPE_RECORD_RUNNING;
    }
}
