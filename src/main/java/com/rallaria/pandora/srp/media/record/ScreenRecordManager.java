/*
 * Chooses and drives a recording service for one of three capture modes: system screen capture
 * through MediaProjection, a render texture, or a surface. prepareRecordEnv checks disk space and
 * creates or binds the service. For system capture it then asks for projection permission with
 * request code 111; the other modes call handleActivityResult directly with an empty intent.
 * handleActivityResult fills the intent with path, bit rate, size, type and audio extras and hands
 * it to the service's startRecord. Failures go to mSRListener as -19 low disk, -17 no capture
 * activity, -15 denied, 1003 or -7 start errors. Calls run prepareRecordEnv, then
 * handleActivityResult, then pause, resume or stop.
 */
package com.rallaria.pandora.srp.media.record;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.RecordService;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.AudioSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenRecordManager extends IRecorderProtocol {
    private static String TAG = "PSR ScreenRecordManager";
    /**
     * When true, the permission intent in mData is kept across recordings and replayed instead of
     * asking again.
     */
    private boolean mIsReuseScreenPermission;
    private final int ANDROID_UPSIDE_DOWN_CAKE = 34; // API level of Android 14
    /**
     * The intent last passed to startRecord, which carries the projection permission result in
     * system mode.
     */
    private Intent mData;
    private ServiceConnection mServiceConnection;
    private RecordService mService;
    /**
     * Stays 0 until initRecordEnv reads it, and with 0 the bound-service path is never chosen.
     */
    private static int mTargetSdkVer = 0;
    private static final int ANDROID_P = 28;

    public ScreenRecordManager(Activity act) {
        super(act);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only system capture uses a bound service, and its binder always yields a
                // ScreenRecordService.
                if (isCaptureSystem()) {
                    RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
                    ScreenRecordManager.this.mService = (ScreenRecordService) binder.getService();
                    // A saved permission can only be replayed once binding has set mService, so it
                    // happens here rather than in prepareRecordEnv.
                    if (mIsReuseScreenPermission && (mData != null)) {
                        handleActivityResult(111, Activity.RESULT_OK, mData);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (isCaptureSystem()) {
                    ScreenRecordManager.this.mService = null;
                }
            }
        };
        initRecordEnv(act);
    }

    @Override
    public void initRecordEnv(Activity act) {
        super.initRecordEnv(act);
        try {
            PackageInfo pi = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            // If this lookup throws, the value keeps its previous setting (0 at first), which
            // selects the in-process path.
            mTargetSdkVer = pi.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
        }
    }

    @Override
    public void prepareRecordEnv(int type) {
        LogUtil.i(TAG, "prepareRecordEnv start");
        if (!super.isFreeDiskSpaceEnough()) {
            if (mSRListener != null) mSRListener.onRecordResult(1, -19, "");
            return;
        }
        mRecordType = type;
        if (isCaptureSystem()) {
            mIsReuseScreenPermission = UserSettings.getBoolean(UserSettings.KEY_REUSE_PROJECTION_PERM, false);
            if (!mIsReuseScreenPermission) {
                mData = null;
            }
            // A bound service is used only when both the app's target SDK and the device are above
            // API 28; otherwise the service is built in-process on the game activity.
            if (mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P) {
                Intent intent = new Intent();
                intent.setClass(mGameAct, ScreenRecordService.class);
                mGameAct.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (mService == null) {
                    mService = new ScreenRecordService(mGameAct);
                }
                if (mIsReuseScreenPermission && (mData != null)) {
                    mGameAct.runOnUiThread(new Runnable() {
                        public void run() {
                            handleActivityResult(111, Activity.RESULT_OK, mData);
                        }
                    });
                }
            }
            // Without a stored permission, the system capture dialog is shown, and its result
            // comes back through handleActivityResult with request code 111.
            if (mData == null) {
                MediaProjectionManager mMediaManager = (MediaProjectionManager) mAct.getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
                if (mMediaManager != null) {
                    Intent intentStart = null;
                    // From API 34 the request is limited to the default display.
                    if (Build.VERSION.SDK_INT >= ANDROID_UPSIDE_DOWN_CAKE) {
                        MediaProjectionConfig config = MediaProjectionConfig.createConfigForDefaultDisplay();
                        intentStart = mMediaManager.createScreenCaptureIntent(config);
                    } else {
                        intentStart = mMediaManager.createScreenCaptureIntent();
                    }
                    // The intent must resolve both through the package manager and through
                    // resolveActivityInfo before it is launched; either failure reports -17.
                    if (mAct.getPackageManager().resolveActivity(intentStart, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        mSRListener.onRecordResult(1, -17, "");
                    } else {
                        if (intentStart.resolveActivityInfo(mAct.getPackageManager(), 0) != null) {
                            mAct.startActivityForResult(intentStart, 111);
                        } else {
                            mSRListener.onRecordResult(1, -17, "");
                        }
                        LogUtil.i(TAG, "prepareRecordEnv end");
                    }
                } else {
                    mSRListener.onRecordResult(1, -17, "cant get MediaProjectionManager");
                }
            }
        } else {
            // An existing service is reused. If the mode is neither texture nor surface, mService
            // stays null and handleActivityResult skips startRecord.
            if (mService == null) {
                if (isCaptureTexture()) {
                    mService = new RenderTextureRecordService();
                } else if (isCaptureSurface()) {
                    mService = new SurfaceRecordService();
                }
            }
            // These modes need no permission, so an empty intent stands in for the result and is
            // filled with extras in handleActivityResult.
            mGameAct.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    handleActivityResult(111, Activity.RESULT_OK, intent);
                }
            });
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(TAG, "onActivityResult:resultCode=" + resultCode + ",data=" + data);
        if (111 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                // user cancel or failed
                if (mSRListener != null) mSRListener.onRecordResult(1, -15, "permission request cancel by user");
                return;
            }
            try {
                // A record type of -1 is reported as 1003 and nothing is started.
                if (mRecordType == -1) {
                    mSRListener.onRecordResult(1, 1003, "type is -1");
                    return;
                }
                // The quality flag, default 2, sets both the frame size and the bit rate.
                int qlty = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
                VideoQuality videoQuality = new VideoQuality(qlty);
                mVideoPathTmp = PathUtil.createVideoFilePathTmp(mRecordType);
                int bitRate = MediaInfo.getBitRate(videoQuality.mType);
                // When setting KEY_ORIENTATION_SUPPORT is 2, the longer side becomes the width (landscape).
                // Otherwise it becomes the height. For example, 720×1280 becomes 1280×720 in
                // landscape and stays 720×1280 otherwise.
                if (UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 2) == 2) {
                    mVideoWidth = Math.max(videoQuality.mVideoWidth, videoQuality.mVideoHeight);
                    mVideoHeight = Math.min(videoQuality.mVideoWidth, videoQuality.mVideoHeight);
                } else {
                    mVideoWidth = Math.min(videoQuality.mVideoWidth, videoQuality.mVideoHeight);
                    mVideoHeight = Math.max(videoQuality.mVideoWidth, videoQuality.mVideoHeight);
                }
                LogUtil.i(TAG, "handleActivityResult start");
                // These extras are what a service's startRecord reads, for example the path, bit
                // rate, size, type and audio keys in RenderTextureRecordService.
                data.putExtra(RecordService.EXTRA_RESULT_CODE, resultCode);
                data.putExtra(RecordService.EXTRA_VIDEO_FILE_PATH, mVideoPathTmp);
                data.putExtra(RecordService.EXTRA_VIDEO_BIT_RATE, bitRate);
                data.putExtra(RecordService.EXTRA_VIDEO_FORMAT_WIDTH, mVideoWidth);
                data.putExtra(RecordService.EXTRA_VIDEO_FORMAT_HEIGHT, mVideoHeight);
                data.putExtra(RecordService.EXTRA_VIDEO_TYPE, mRecordType);
                // Engine type 2 is sent only when the audio source type is 2 and the configured
                // music engine equals "wwise" ignoring case. Otherwise the service falls back to
                // its default of 1.
                if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                    AudioSource audioSource = new AudioSource(UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false));
                    data.putExtra(RecordService.EXTRA_AUDIO_SOURCE, audioSource.type);
                    if ((2 == audioSource.type) 
                        && (TextUtils.equals("Wwise".toLowerCase(), DefaultSettings.getInstance().getMusicEngineInGame().toLowerCase()))) {
                        data.putExtra(RecordService.EXTRA_AUDIO_ENGINE_TYPE, 2);
                    }
                }
                if (mService != null) {
                    mService.startRecord(data);
                }
                // Kept even when reuse is off, because prepareRecordEnv and stopRecord clear it in
                // that case.
                mData = data;
                LogUtil.i(TAG, "handleActivityResult end");
            } catch (Exception ex) {
                LogUtil.e(TAG, ex.getMessage());
                // Any exception while building the extras or starting the service is reported as
                // -7.
                mSRListener.onRecordResult(1, -7, "");
            }
        }
    }

    @Override
    public void stopRecord(int reason) {
        if (mService != null) {
            mService.stopRecord();
            // The reason is stored in a static field of RecordService, and only when a service
            // exists.
            RecordService.stopReason = reason;
        }
        if (isCaptureSystem()) {
            if (!mIsReuseScreenPermission) {
                mData = null;
            }
            stopServiceIfNeed();
            // Waits at most 100 ms on the lock MediaScreenEncoder uses for releasing the
            // projection, giving that release time to finish; interruptions are ignored.
            synchronized (MediaScreenEncoder.mSyncProjectReleaseLock) {
                try {
                    MediaScreenEncoder.mSyncProjectReleaseLock.wait(100);
                } catch (Exception e) {
                }
            }
        }
        // Cleared in every mode, so the next prepareRecordEnv builds a new service.
        mService = null;
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0);
    }

    @Override
    public void stopServiceIfNeed() {
        // Acts only in bound mode, using the same API-28 test as prepareRecordEnv, and unbinds the
        // connection bound there.
        if (mService != null &&
                (mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P)) {
            mService.stopSelf();
            mGameAct.unbindService(mServiceConnection);
            mService = null;
        }
    }

    @Override
    public void resumeRecord() {
        if (mService != null) {
            mService.resumeRecord();
        }
    }

    @Override
    public void pauseRecord() {
        if (mService != null) {
            mService.pauseRecord();
        }
    }

    @Override
    public void onPostRender() {
        if (mService != null) {
            mService.onPostRender();
        }
    }

    @Override
    public void clearAllOnPostRender() {
        if (mService != null) {
            mService.clearAllOnPostRender();
        }
    }

    @Override
    public void setCaptureTexture(long texturePtr, int textureWidth, int textureHeight) {
        if (mService != null) {
            mService.setCaptureTexture(texturePtr, textureWidth, textureHeight);
        } 
    }

    @Override
    public void setShareRenderContext() {
        // Takes the EGL context current on the calling thread, or EGL_NO_CONTEXT if none is
        // current, and stores it in UserSettings for later lookup.
        EGLContext shareCtx = EGL14.eglGetCurrentContext();
        UserSettings.put(UserSettings.KEY_SHARE_RENDER_CONTEXT, shareCtx);
    }
}
