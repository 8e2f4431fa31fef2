/*
 * Tracks pending file uploads and delivers each upload result to the callback registered for it.
 * Add checks its input, stores an entry in a shared set, then starts one background thread if none
 * is running. That thread polls a native method for JSON results, parses each one and matches it
 * against the set by source ID, event name and file name. A matched entry is removed from the set
 * before its callback, if any, receives the result code. The set and the running flag are guarded
 * by the class object as a lock, and the thread stops itself once the set is empty and 60 polls in
 * a row have returned nothing.
 */
package com.minomex.tdm.bridge;

import com.minomex.tdm.ITDataMasterCallback;
import com.minomex.tdm.system.TDMLog;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class COSFileUploadObserver {
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile COSFileUploadObserver mInstance = null;

    private Thread mThread = null;
    /**
     * Set to true under the class lock before the poller starts, and back to false by the poller
     * under the same lock just before it exits.
     */
    private volatile boolean mIsRunning = false;

    private class COSFileData {
        public int mSrcID = -1;
        public ITDataMasterCallback mCallback = null;//不需要回调，可以使用此方式避免回调
        public String mEventName;
        public String mFileName;

        /**
         * A constructor cannot return a failure, so on bad input it logs and leaves mSrcID at -1,
         * which Add reads as a rejection.
         */
        COSFileData(int srcID, String eventName, String fileName, ITDataMasterCallback callback) {
            if (srcID <= 0 || null == eventName || eventName.isEmpty() || null == fileName || fileName.isEmpty()) {
                TDMLog.Error("TDM", "fail, param is empty");
                return;
            }

            mSrcID = srcID;
            mEventName = eventName;
            mFileName = fileName;
            mCallback = callback;
        }

        /**
         * No equals or hashCode override exists, so the set holds entries by identity and
         * duplicate registrations stay separate; lookups go through this field comparison instead.
         */
        public boolean Equals(int srcID, String eventName, String fileName) {
            if (srcID <= 0 || null == eventName || eventName.isEmpty() || null == fileName || fileName.isEmpty()) {
                return false;
            }

            return (mSrcID == srcID && mEventName.equals(eventName) && mFileName.equals(fileName));
        }

        public boolean HasCallBack() {
            return mCallback != null && mCallback instanceof ITDataMasterCallback;
        }
    }

    private HashSet<COSFileData> mObserverSet = new HashSet<>();

    private COSFileUploadObserver() {}

    public static COSFileUploadObserver getInstance() {
        if(mInstance == null) {
            synchronized(COSFileUploadObserver.class) {
                if(mInstance == null) {
                    mInstance = new COSFileUploadObserver();
                }
            }
        }
        return mInstance;
    }

    public void Add(int srcID, String eventName, String fileName, ITDataMasterCallback callback) {
        synchronized(COSFileUploadObserver.class) {
            // Once more than 1000 entries are pending, new registrations are logged and dropped.
            if (mObserverSet.size() > 1000) {
                TDMLog.Error("TDM", "file list more than 1000 times");
                return;
            }
        }

        COSFileData fileData = new COSFileData(srcID, eventName, fileName, callback);
        if (fileData.mSrcID <= 0) {
            return;
        }
        synchronized(COSFileUploadObserver.class) {
            mObserverSet.add(fileData);
        }

        //创建线程
        if (!mIsRunning) {
            // The flag is checked again under the lock because the poller clears it under this
            // lock. The entry was added first, so a poller that has just found the set empty has
            // already cleared the flag, and a new thread is started here.
            synchronized (COSFileUploadObserver.class) {
                if (!mIsRunning) {
                    //创建线程
                    mIsRunning = true;
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            COSFileUploadObserver.this.DoRun();
                        }
                    };
                    mThread.setName("TDM_File_Observer");
                    mThread.start();
                }
            }
        }
    }

    private void DoRun() {
        int loop = 0;
        // Idle budget counted in empty polls; it resets to 60 whenever a result arrives.
        int waitTime = 60;
        while(true) {
            synchronized(COSFileUploadObserver.class) {
                // Both conditions are needed: pending entries keep the thread alive, and results
                // that are not yet matched still get 60 polls to arrive.
                if (mObserverSet.size() == 0 && waitTime <= 0) {
                    mIsRunning = false;
                    break;
                }
            }
            String data = TDMGetUploadFileByCOSResult();
            try {
                if (data != null && !data.isEmpty()) {
                    //通知到业务
                    NotifyUploadJsonResult(data);
                    //再次重置等待时间
                    waitTime = 60;

                    // Results are drained without sleeping, except for a one-second pause at loop
                    // 1000, 2000 and so on.
                    loop++;
                    if (loop % 1000 == 0) {
                        Thread.sleep(1000);
                    }
                } else {
                    // Each empty poll resets the burst counter and spends one unit of idle budget
                    // before a one-second sleep.
                    loop = 0;
                    waitTime--;
                    Thread.sleep(1000);
                }
            } catch(Exception exception) {
                // Errors are logged and the loop carries on, so one bad poll does not stop the
                // thread.
                TDMLog.Error("TDM", "dorun error -> " + exception.getMessage());
            }
        }
    }

    //解析命令
    private int NotifyUploadJsonResult(String msg) {
        try {
            JSONObject jsonObj = new JSONObject(msg);
            // A missing or mistyped key throws, and the result is reported as -1.
            int tdm_srcID = jsonObj.getInt("tdm_srcID");
            int tdm_result = jsonObj.getInt("tdm_result");

            String tdm_eventName = jsonObj.getString("tdm_eventName");
            String tdm_fileName = jsonObj.getString("tdm_fileName");
            return NotifyUploadResult(tdm_srcID, tdm_eventName, tdm_fileName, tdm_result);
        } catch(Exception exception) {
            TDMLog.Error("TDM", "read json error, " + exception.getMessage());
        }

        return -1;
    }

    /**
     * Returns 0 when a pending entry was found, with or without a callback, and -1 for bad input,
     * no match or a callback error.
     */
    public int NotifyUploadResult(int srcID, String eventName, String fileName, int result) {
        //识别后，回调通知给外部
        try {
            if (srcID <= 0 || null == eventName || eventName.isEmpty() || null == fileName || fileName.isEmpty()) {
                TDMLog.Warning("TDM", "callback param is empty");
                return -1;
            }

            //寻找是否已经有对应事件
            COSFileData fileData = PopCOSFileData(srcID, eventName, fileName);
            if (fileData != null) {
                //有回调时将结果回调给外部
                if(fileData.HasCallBack()) {
                    // Runs outside the class lock, so a callback may call Add without blocking the
                    // set.
                    fileData.mCallback.OnFileNotify(srcID, eventName, fileName, result);
                }
            } else {
                //未找到事件
                return -1;
            }

            return 0;
        } catch (Exception exception) {
            TDMLog.Error("TDM", "callback error");
        }

        return -1;
    }

    private COSFileData PopCOSFileData(int srcID, String eventName, String fileName) {
        synchronized(COSFileUploadObserver.class) {
            Iterator<COSFileData> iter = mObserverSet.iterator();
            while (iter.hasNext()) {
                COSFileData fileData = iter.next();
                if (fileData.Equals(srcID, eventName, fileName)) {
                    // Returning at once keeps the iterator from going on after the removal; a
                    // repeated result for the same key matches the next duplicate entry or returns
                    // null.
                    mObserverSet.remove(fileData);
                    return fileData;
                }
            }
        }

        return null;
    }

    //获取已上传完成的文件结果，JSON对象包含 tdm_srcID, tdm_result, tdm_eventName, tdm_fileName
    private native String TDMGetUploadFileByCOSResult();
}
