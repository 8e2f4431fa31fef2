/*
 * Abstract Android service base for screen recording: subclasses supply start, stop, pause, resume
 * and texture capture, while this class supplies the foreground notification, the binder, and two
 * callback objects that turn encoder and muxer events into EventCenter broadcasts and
 * OnRecordListener results. onStartCommand calls startRecord only when the intent carries
 * EXTRA_RESULT_CODE. The display and surface setup failures all broadcast 1003, call stopRecord
 * and then report (1, 1003). When muxing finishes, the file is accepted only if mDurationS reaches
 * the minimum duration, and for type 2 it is moved out of its TMP directory first. The muxer,
 * listener, duration and stopReason are static, so every instance shares them.
 */
package com.rallaria.pandora.nsr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.media.record.MediaEncoder;
import com.rallaria.pandora.srp.media.record.MediaMuxerWrapper;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.util.Timer;

import org.json.JSONObject;

public abstract class RecordService extends Service {

    private static final String TAG = "PSR RecordService";
    protected MediaEncoder mMediaEncoder;
    protected Timer mTimer = null;
    /**
     * Static, so one lock object is shared by every instance of every subclass.
     */
    protected static final Object sSync = new Object();

    /**
     * Static, so only one muxer is held across all instances at a time.
     */
    protected static MediaMuxerWrapper mMuxer;
    /**
     * Single listener shared by all instances; while it is null, the callbacks below still
     * broadcast events but report no results.
     */
    protected static OnRecordListener mSRListener;

    /**
     * Recording length in whole seconds; this class only reads it, comparing it with
     * mDefaultMinDurationMS / 1000 when muxing finishes.
     */
    protected static int mDurationS;

    protected static boolean mIsMuxerSuccess = false;

    /**
     * Public and static so any code can set the reason before stopping; it is reset to 14 only
     * after a recording is accepted in OnMuxFinished.
     */
    public static int stopReason = 14;

    /**
     * Starts at -1; a value of 2 makes OnMuxFinished move the output out of its TMP directory, and
     * the value is always reported as "type" in the success JSON.
     */
    protected int mType = -1;

    /* 默认录制最小间隔为2s，如果单独设置了则使用单独设置的 */
    public static final int DEFAULT_MIN_DURATION = 2000;
    /**
     * Intent extra keys for a recording request; in this class only EXTRA_RESULT_CODE is read, to
     * decide whether onStartCommand starts recording.
     */
    public static final String EXTRA_RECORD_LISTENER = "com.rallaria.pandora.nsr.RecordService.EXTRA_RECORD_LISTENER";
    public static final String EXTRA_TARGET_ACTIVITY = "com.rallaria.pandora.nsr.RecordService.EXTRA_TARGET_ACTIVITY";
    public static final String EXTRA_RESULT_CODE = "com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE";
    public static final String EXTRA_AUDIO_SOURCE = "com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE";
    public static final String EXTRA_AUDIO_ENGINE_TYPE = "com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE";
    public static final String EXTRA_VIDEO_FILE_PATH = "com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH";
    public static final String EXTRA_VIDEO_BIT_RATE = "com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE";
    public static final String EXTRA_VIDEO_FORMAT_HEIGHT = "com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT";
    public static final String EXTRA_VIDEO_FORMAT_WIDTH= "com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH";
    public static final String EXTRA_VIDEO_TYPE = "com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE";

    // 这里可以把Binder返回，然后activity绑定后可以通过Binder调用Service内的方法
    private RecordBinder mBinder;
    /**
     * Returned from onBind so a bound client can call getService and then invoke the recording
     * methods on this instance directly.
     */
    public class RecordBinder extends Binder {
        public RecordService getService(){
            return RecordService.this;
        }
    }

    // 最短录屏时间，录屏时长小于这个值时视为录制无效
    protected int mDefaultMinDurationMS;

    /**
     * API level 34, compared with Build.VERSION.SDK_INT in onCreate to decide whether the
     * foreground notification is posted.
     */
    final protected  int ANDROID_UPSIDE_DOWN_CAKE = 34;

    /**
     * Used when Android instantiates the service; mDefaultMinDurationMS stays 0 until onCreate
     * reads it from DefaultSettings.
     */
    public RecordService() {
        mBinder = new RecordBinder();
    }

    /**
     * Reads the minimum duration at construction rather than waiting for onCreate.
     */
    public RecordService(Context ctx) {
        mBinder = new RecordBinder();
        LogUtil.v(TAG, "RecordService start");
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    /**
     * Publishes the event id under the source "RecordStatus" at NORMAL rank; args carry extras
     * such as the output file path.
     */
    private void broadcastSREvent(int eventId, Object ...args) {
        EventCenter.notify(new EventSource("RecordStatus"), eventId, Event.EventRank.NORMAL, args);
    }

    /**
     * Static setter, so a later call replaces the listener for all instances, and passing null
     * turns off result callbacks.
     */
    public static void setRecordListener(OnRecordListener listener){
        LogUtil.i(TAG, "setRecordListener");
        mSRListener = listener;
    }

    protected void logVideoConfig(int bitRate, int videoWidth, int videoHeight, String videoFilePath) {
        LogUtil.i(TAG, "bitRate:" + bitRate +
                ",videoWidth:" + videoWidth +
                ",videoHeight:" + videoHeight +
                ",videoFilePath : " + videoFilePath);
    }

    // 回调，这里对应的继承此类的类需要实现录制的回调原始实现方式，比如内录和外录的录制逻辑实现方式不一样，就需要在其内部对不同情况进行处理
    protected final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        // Broadcasts 1002 and reports (1, 1002) with a JSON string whose "rts" field holds the
        // current time in milliseconds.
        @Override
        public void onStartSuccess() {
            LogUtil.i(TAG, "StartSuccess");
            broadcastSREvent(1002);
            if (mSRListener != null) {
                String result = "{\"rts\":" + System.currentTimeMillis() + "}";
                mSRListener.onRecordResult(1, 1002, result);
            }
        }

        @Override
        public void onAudioRecordFail() {
            // Only broadcasts 1004: recording is not stopped and the listener is not told.
            LogUtil.i(TAG, "onAudioRecordFail");
            broadcastSREvent(1004);
        }

        @Override
        public void onStopFail(MediaEncoder encoder) {
            // Unlike the setup failures below, stopRecord is not called here; the listener gets
            // (2, -911) and must clean up itself.
            broadcastSREvent(1001);
            LogUtil.i(TAG, "onStopFail:encoder=" + encoder);
            //当返回失败时，需要手动关闭录屏服务和释放录屏资源
            if (mSRListener != null)
                mSRListener.onRecordResult(2, -911, "onStopFail");
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            LogUtil.i(TAG, "onCreateVirtualDisplayFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onGetGameEGLSurfaceFail() {
            LogUtil.i(TAG, "onGetGameEGLSurfaceFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onGetDefaultDisplayFail() {
            LogUtil.i(TAG, "onGetDefaultDisplay");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onInitializeDisplayFail() {
            LogUtil.i(TAG, "onInitializeDisplayFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onCreateContextFail() {
            LogUtil.i(TAG, "onCreateContextFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onCreateWindowSurfaceFail() {
            LogUtil.i(TAG, "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }

        @Override
        public void onCreateVulkanDisplayFail() {
            LogUtil.i(TAG, "RenderTexture not set correct,check setCaptureTexture");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "CreateVulkanDisplayFail");
        }

        @Override
        public void onOffScreenSurfaceFail() {
            LogUtil.i(TAG, "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            stopRecord();
            if (mSRListener != null)
                mSRListener.onRecordResult(1, 1003, "");
        }
    };

    // 回调，这里对应合成每一帧成视频
    protected final MediaMuxerWrapper.MediaMuxerListener mMediaMuxerListener = new MediaMuxerWrapper.MediaMuxerListener() {
        @Override
        public void OnMuxFinished(MediaMuxerWrapper muxer) {
            try {
                // If getOutputPath or any later step throws, the catch below reports 1001 and -911
                // instead.
                String filePathTmp = muxer.getOutputPath();

                LogUtil.i(TAG, "duration : " + mDurationS + ", Default duration : " + (mDefaultMinDurationMS / 1000));
                // Integer division: the default 2000 ms gives 2, so an mDurationS of 1 is rejected
                // with -18, while 2 or more is accepted.
                if (mDurationS >= (mDefaultMinDurationMS / 1000)) {
                    String toFilePath = filePathTmp;
                    if (mType == 2) {
                        // Drops the "TMP" directory segment, e.g. a/TMP/b.mp4 becomes a/b.mp4;
                        // String.replace removes every occurrence, not just the last.
                        toFilePath = filePathTmp.replace("TMP" + File.separator, "");
                        LogUtil.i(TAG, "fromFile:" + filePathTmp + " <<< toFile:" + toFilePath);
                        File fromFile = new File(filePathTmp);
                        File toFile = new File(toFilePath);
                        // If the rename fails, the temporary path is kept so that the reported
                        // destination still points to an existing file.
                        if (fromFile.renameTo(toFile)) {
                            fromFile.delete();
                        } else {
                            LogUtil.i(TAG, "rename failed, keep file at:" + filePathTmp);
                            toFilePath = filePathTmp;
                        }
                    }
                    // Success is broadcast with the final path, and the listener receives JSON
                    // such as {"type":2,"dest":"a/b.mp4"}.
                    broadcastSREvent(1000, toFilePath);
                    JSONObject resultObject = new JSONObject();
                    resultObject.put("type", mType);
                    resultObject.put("dest", toFilePath);
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(2, 1000, resultObject.toString());
                    }
                    //初始化停止原因
                    stopReason = 14;
                } else {
                    // A short recording is reported with its temporary path; the file itself is
                    // not deleted here.
                    broadcastSREvent(1001, filePathTmp);
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(2, -18, "duration less than " + mDefaultMinDurationMS + "ms");
                    }
                }
            } catch (Exception e) {
                // Also reached when JSONObject.put throws, although the message always speaks of
                // the output path.
                broadcastSREvent(1001, "");
                if (mSRListener != null)
                    mSRListener.onRecordResult(2, -911, "get output path error:" + e.getMessage());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.v(TAG, "RecordService start");
        // Read on every create, so a changed setting takes effect for the next service instance.
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
        //前台服务启动，使用前台服务
        if (SRCommon.getTargetSdkVer() <= 28 || Build.VERSION.SDK_INT < ANDROID_UPSIDE_DOWN_CAKE) {
            // createNotificationChannel also calls startForeground, so when this condition is
            // false the service is not put in the foreground here.
            createNotificationChannel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without EXTRA_RESULT_CODE the command only returns START_NOT_STICKY, so the system does
        // not restart the service after it is killed.
        if(intent.hasExtra(EXTRA_RESULT_CODE)) {
            startRecord(intent);
        }
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification (id 110) posted by createNotificationChannel.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Builds the notification from resources found by name, creates the "notification_id" channel
     * on API 26 and above, and posts it in the foreground under id 110.
     */
    protected void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, RecordService.class);
        Resources resources = getResources();
        // getIdentifier returns 0 when the host app has no resource of that name, so the checks
        // below skip any icon or text that is missing.
        int smallIcon = resources.getIdentifier("psr_notification_small_icon", "drawable", this.getPackageName());
        int largeIcon = resources.getIdentifier("psr_notification_large_icon", "drawable", this.getPackageName());
        int contentText = resources.getIdentifier("psr_notification_content", "string", this.getPackageName());
        // From API 31 (S) a PendingIntent must declare whether it is mutable, so FLAG_IMMUTABLE is
        // passed there and 0 on older versions.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setWhen(System.currentTimeMillis());
        if (smallIcon > 0)
            builder.setSmallIcon(smallIcon);
        if (largeIcon > 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIcon));
        if (contentText > 0)
            builder.setContentText(resources.getString(contentText));
        // The id must match the channel created just below, or on API 26 and above the
        // notification has no channel to be posted to.
        if (Build.VERSION.SDK_INT >= 26)
            builder.setChannelId("notification_id");
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        Notification myNotification = builder.build();
        // Set after build(), so the sound default overrides whatever defaults the builder
        // produced.
        myNotification.defaults = Notification.DEFAULT_SOUND; // 设置提示音
        startForeground(110, myNotification);
    }

    // 这里需要实现录制逻辑，继承让子类实现的录制方法
    public abstract void startRecord(final Intent data);

    // 这里需要实现停止录制逻辑，继承让子类实现的停止录制方法
    public abstract void stopRecord();

    // 这里需要实现暂停录制逻辑，继承让子类实现的暂停录制方法
    public abstract void pauseRecord();

    // 这里需要实现重新录制逻辑，继承让子类实现的恢复录制逻辑
    public abstract void resumeRecord();

    // 这里需要实现后置渲染的清除，内录不涉及，仅针对特定引擎的后置渲染逻辑
    public abstract void clearAllOnPostRender();

    // 这里需要实现后置渲染的录制，内录不涉及，仅针对特定引擎的后置渲染逻辑
    public abstract void onPostRender();

    // 这里需要实现设置需要内录的RenderTextureId
    public abstract void setCaptureTexture(long renderTextureId, int xBase, int yBase);
}
