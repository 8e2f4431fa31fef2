/*
 * Records the screen through Android MediaProjection into native code and reports each result to a
 * caller-supplied listener. The expected call order is setRecordListener, then prepareRecordEnv,
 * which opens the system capture-permission dialog under request code 111. The host must pass that
 * activity result to handleActivityResult, which obtains the projection, picks a temporary output
 * path and calls startRecord. startRecord gets a Surface from native code and mirrors the screen
 * into it through a virtual display, and stopRecord releases the display and projection before
 * stopping the native side. The listener, activity, projection, display, output path, size and
 * record type are inherited state that these methods share.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class ScreenRecordMgr extends IRecorderProtocol {
    private static final String TAG = "PSR MediaProjectionMgr";
    /**
     * Created in the constructor and used there to pass the storage folders to native code.
     */
    private NDKHelper mNdkHelper;

    /**
     * Publishes a record result on EventCenter under the "RecordStatus" source at normal rank,
     * with the result code as the event value and any payload as args.
     */
    private void broadcastSREvent(int value, Object... args) {
        EventCenter.notify(new EventSource("RecordStatus"), value, Event.EventRank.NORMAL, args);
    }

    /**
     * Wraps the caller's listener so that each result is first broadcast on EventCenter, and a
     * successful end (code 1000, message holding the output path) is reworked before the caller
     * sees it. The wrapper is stored in mSRListener, which prepareRecordEnv and
     * handleActivityResult report through, and it is also registered with native code, so a later
     * call replaces both.
     */
    @Override
    public void setRecordListener(OnRecordListener listener) {
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String errorMsg) {
                broadcastSREvent(errorCode);
                if (eventID == EVENT_ID_END_RECORD) {
                    if (errorCode == 1000) {
                        String destStorageFullPath = errorMsg;
                        if (IRecorderProtocol.mRecordType == RecorderTypeMgr.TYPE_MANUAL) {
                            // Manual recordings are written under a "TMP" folder, and dropping
                            // that segment moves the file to the parent folder, e.g.
                            // ".../TMP/a.mp4" -> ".../a.mp4". A failed rename is logged, and
                            // the original path is reported instead.
                            destStorageFullPath = errorMsg.
                                    replace("TMP" + File.separator, "");
                            Logger.d("fromFile:" + errorMsg + " <<< toFile:" + destStorageFullPath);
                            File fromFile = new File(errorMsg);
                            File destFile = new File(destStorageFullPath);
                            if (!fromFile.renameTo(destFile)) {
                                Logger.e("fail to modify file");
                                destStorageFullPath = errorMsg;
                            }
                        }

                        // A 1000 end result is broadcast a second time with the final path, and
                        // the caller's message becomes JSON, e.g. a manual recording gives
                        // {"type":2,"dest":".../a.mp4"}. If building the JSON throws, the caller
                        // gets the message exactly as native code sent it.
                        try {
                            broadcastSREvent(1000, destStorageFullPath);
                            JSONObject object = new JSONObject();
                            object.put("type", IRecorderProtocol.mRecordType);
                            object.put("dest", destStorageFullPath);
                            errorMsg = object.toString();
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                }
                // Every event reaches the caller's listener after this handling, whatever its ID
                // or code.
                listener.onRecordResult(eventID, errorCode, errorMsg);
            }
        };
        nativeSetListener(mSRListener);
    }

    /**
     * Storage folders are passed to native code only when the native library reports it is loaded.
     * The external "GameJoyRecorder" app folder is used, or the internal files folder when
     * getExternalFilesDir returns null. A failed mkdir is only logged, and the external path is
     * still passed on.
     */
    public ScreenRecordMgr(Activity activity) {
        super(activity);
        mNdkHelper = new NDKHelper(activity);
        mAct = activity;
        if (NDKHelper.checkSOLoaded()) {
            File externalDir = mAct.getExternalFilesDir("GameJoyRecorder");

            if ((null == externalDir) || (!externalDir.exists() && !externalDir.mkdir())) {
                LogUtil.e(TAG,
                        "make sure android.permission.XXX_EXTERNAL_STORAGE declared in " +
                                "AndroidManifest.xml");
            }
            String internalPath = mAct.getFilesDir().getAbsolutePath();

            //Returns the absolute path to the directory on the external filesystem (that is
            // somewhere on Environment.getExternalStorageDirectory()) where the application can
            // place persistent files it owns. These files are internal to the applications, and
            // not typically visible to the user as media. If Environment.getExternalStorageState
            // () returns MEDIA_MOUNTED but the path returned here is null, its likely that
            // Manifest.permission. WRITE_EXTERNAL_STORAGE permission is not granted and
            // Environment. getExternalStorageDirectory() is not accessible. Retruns null on
            // error
            String externalPath = (null != externalDir) ? externalDir.getAbsolutePath() :
                    internalPath;
            LogUtil.i(TAG,
                    "fileDir : " + internalPath + ", extFileDir : " + externalPath);
            mNdkHelper.nativeSetSystemPath(activity, internalPath, externalPath);
        } else {
            LogUtil.e(TAG, "load so error");
        }
    }

    /**
     * These render and texture hooks do nothing here; frames reach native code only through the
     * virtual display created in startRecord.
     */
    @Override
    public void onPostRender() {

    }

    @Override
    public void clearAllOnPostRender() {

    }

    @Override
    public void setCaptureTexture(long texturePtr, int texFormat, int texGammaSpace) {
    }

    @Override
    public void setShareRenderContext() {
    }

    /**
     * A missing listener is only logged, so the steps still run but any failure goes unreported.
     * Low free disk space ends the call with code -19 before anything else. mRecordType is stored
     * before the dialog opens, because handleActivityResult builds the temporary path for that
     * type. The capture intent must resolve both with MATCH_DEFAULT_ONLY and through
     * resolveActivityInfo; if either check fails, -17 is reported and no dialog is shown.
     */
    @Override
    public void prepareRecordEnv(int recordType) {


        if (mSRListener == null) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
        }

        if (!super.isFreeDiskSpaceEnough()) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                        -19, "");
            }
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        mRecordType = recordType;
        if (null == mAct.getPackageManager()
                .resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                        -17, "unknown permission deny");
            }
        } else {
            boolean isPermissionActivityExists =
                    captureIntent.resolveActivityInfo(mAct.getPackageManager(), 0) != null;
            if (isPermissionActivityExists) {
                // Request code 111 must match the check in handleActivityResult, or the granted
                // result is ignored.
                mAct.startActivityForResult(captureIntent, 111);
            } else if (mSRListener != null) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                        -17,
                        "cant pull media project permission dialog");
            }
        }
    }

    /**
     * Needs mMediaProjection and mVideoPathTmp, which handleActivityResult sets just before
     * calling here. Width, height and bitrate come from the saved quality flag (default 2) through
     * VideoQuality and MediaInfo. The same size is given to native code and to the virtual
     * display.
     */
    @Override
    public void startRecord() {
        // Orientation setting KEY_ORIENTATION_SUPPORT: 2 (the default) is landscape.
        boolean isLandscape = UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 2) == 2;
        int videoQuality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoQuality quality = new VideoQuality(videoQuality);
        int bit_rate = MediaInfo.getBitRate(quality.mType);

        mVideoHeight = quality.mVideoHeight;
        mVideoWidth = quality.mVideoWidth;
        Surface surface = nativeStartRecord(mVideoWidth,
                mVideoHeight, bit_rate,
                mVideoPathTmp, isLandscape);
        // Without a Surface no display is created and the listener is not told, so recording does
        // not start.
        if (surface == null) {
            LogUtil.e(TAG, "surface is null");
            return;
        }

        DisplayMetrics metrics = mAct.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;

        // AUTO_MIRROR makes the virtual display copy the main screen into the Surface at the
        // device's density. The handle is kept so stopRecord can release it.
        mDisplay = mMediaProjection.createVirtualDisplay("NSR_Capture_Screen", quality.mVideoWidth,
                quality.mVideoHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    /**
     * Pause and resume go to native code only; the virtual display is left running.
     */
    @Override
    public void pauseRecord() {
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }


    /**
     * Results are only logged unless a listener exists and the request code is the 111 that
     * prepareRecordEnv uses. A refused dialog reports -15. On approval, any earlier projection is
     * stopped first so that only one is held. A new temporary path is then made for the current
     * mRecordType and recording starts at once; any exception in those steps is reported as -911
     * with its message.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mSRListener == null || 111 != requestCode) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
        } else {
            if (resultCode != Activity.RESULT_OK) {
                mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                        -15,
                        "user cancel permission request");
            } else {
                try {
                    MediaProjectionManager mediaProjectionManager =
                            (MediaProjectionManager) mAct.getSystemService(
                                    Context.MEDIA_PROJECTION_SERVICE);
                    if (null != mMediaProjection) {
                        mMediaProjection.stop();
                        mMediaProjection = null;
                    }
                    mMediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
                    mVideoPathTmp = PathUtil.createVideoFilePathTmp(mRecordType);
                    startRecord();
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                    mSRListener.onRecordResult(OnRecordListener.EVENT_ID_START_RECORD,
                            -911, e.getMessage());
                }
            }
        }
    }

    /**
     * The reason is not used. nativeStopRecord runs only while a projection is held, and the
     * projection is cleared here, so a second call does not reach it again. The display reference
     * is not cleared.
     */
    @Override
    public void stopRecord(int reason) {
        if (mDisplay != null)
            mDisplay.release();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
            nativeStopRecord();
        }
    }

    /**
     * Passes straight to the base class; the private native generateMomentVideo below takes
     * different arguments and is a separate method.
     */
    @Override
    public void generateMomentVideo(int eventID, String editList) {
        super.generateMomentVideo(eventID, editList);
    }

    /**
     * Returns the Surface that startRecord mirrors the screen into, or null, in which case
     * startRecord returns without creating a display.
     */
    private native Surface nativeStartRecord(int width, int height,
                                             int bitRate, String outPath, boolean landscape);

    private native void nativeStopRecord();

    private native void nativePauseRecord();

    private native void nativeResumeRecord();

    private native void nativeSetListener(OnRecordListener listener);

    private native int generateMomentVideo(VideoCutAudioInfo[] tssArr, CutMergeListener listener);

    private native void nativeRelease();
}
