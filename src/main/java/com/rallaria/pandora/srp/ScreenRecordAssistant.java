/*
 * Static entry points that a game engine calls to drive screen recording, share media and
 * configure the recorder. initScreenRecord must run first: it stores the activity, picks one of
 * two recorder implementations into mScreenRecordMgr and registers lifecycle callbacks that pause,
 * resume, stop or re-show recording as the game activity changes state. A listener set through the
 * setScreenRecordListener overloads is wrapped in mSRListener, which updates RecorderTypeMgr and
 * enriches saved-video results before forwarding them to Unity, to native code or to a Java
 * callback. Start, stop and dialog calls pass through RecorderTypeMgr toggles and go either to
 * RecordControllerActivity or straight to the manager, depending on mEnableActivityLayer. Many
 * setters only persist values in UserSettings for the recorder to read later, and guarded
 * operations report an authorization failure through the listener with code -1000.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.media.record.GetScreenData;
import com.rallaria.pandora.srp.media.record.ScreenRecordManager;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.PXAuthSdk;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class ScreenRecordAssistant {
    private static final String TAG = "PSR ScreenRecordAssistant";

    /**
     * Unity object and method that receive results when setScreenRecordListener(long) is given
     * INVALID_FUNCTION_POINTER.
     */
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    /**
     * Prepended to the short permission names callers pass, so "RECORD_AUDIO" is checked as
     * "android.permission.RECORD_AUDIO".
     */
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";

    /**
     * Device fields are filled lazily by getDeviceInfo; null, or 0 for mSDKInt, means not read
     * yet.
     */
    private static String mBrand = null;
    private static String mManufacture = null;
    private static String mModelName = null;
    private static int mSDKInt = 0;

    /**
     * Set by initScreenRecord; many methods return early while it is null, so it also serves as
     * the "initialized" check.
     */
    private static Activity mMainActivity = null;
    /**
     * Wrapper built by setScreenRecordListener around the caller's listener; it stays null until a
     * listener is set after init, which is why most report sites test it first.
     */
    private static OnRecordListener mSRListener = null;
    private static boolean mIsReadyStartRecorder = false;
    /**
     * True after onActivityResult receives RESULT_OK, and cleared again when the game activity
     * pauses.
     */
    private static boolean mIsActivityResultReady = false;
    /**
     * When true, the game activity's lifecycle changes are forwarded to the listener as event 5,
     * and onActivityStarted no longer re-shows the recorder dialog.
     */
    private static boolean mIsActivityLifeCycleEnable = false;
    /**
     * Chooses what onActivityStopped does when interrupts are not supported: true stops only the
     * recorder, false acts on mCurType.
     */
    private static boolean mKeepRecordDialogOnActivityStopped = false;
    /**
     * Kept so that a second initScreenRecord can unregister the previous callbacks before
     * registering new ones.
     */
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks = null;
    /**
     * Listener pointer value that means "send results to Unity" instead of calling
     * nativeOnRecordResult.
     */
    private static final long INVALID_FUNCTION_POINTER = -1L;

    /**
     * Recorder implementation chosen in initScreenRecord; null before init, and several methods
     * check it before delegating.
     */
    public static IRecorderProtocol mScreenRecordMgr = null;
    /**
     * When true, start and stop go through RecordControllerActivity.recordHandler with code 1 to
     * start and 103 to stop, instead of calling the manager directly.
     */
    private static boolean	mEnableActivityLayer = false;

    /**
     * Whether recording is running rather than paused by the lifecycle, so that pauseRecord and
     * resumeRecord each run once per pause/resume transition.
     */
    private static boolean  isResume = true;
    /**
     * Recording mode: 1 after startRecorder, 2 after showRecorderDialog, 6 initially and after
     * closeRecorderDialog(); the lifecycle callbacks read it to decide between stopping and
     * closing the dialog.
     */
    private static int      mCurType = 6;
    /**
     * Nanotime mark used by isNeedToDropFrame; 0 means no frame has been seen yet.
     */
    private static long     mLastFrameTime = 0;

    /**
     * Delivers a result to native code, passing back the listener pointer given to
     * setScreenRecordListener(long).
     */
    static native void nativeOnRecordResult(int eventID, int errorCode, String obj, long listener);

    /**
     * Must be called before any other method. It clears mSRListener, so a listener has to be set
     * again after each init; setScreenRecordListener also returns early until this has created the
     * manager. Calling it again replaces the manager and re-registers the lifecycle callbacks.
     */
    public static void initScreenRecord(final Activity gameActivity)
    {
        if (gameActivity == null)
        {
            throw new NullPointerException("gameActivity must not be NULL");
        }
        mSRListener = null;
        mMainActivity = gameActivity;
        SRCommon.setGameActivity(gameActivity);
        LogUtil.i(TAG, "init screen record with v6.9.7 20260413");

		// enable high performance SDK
		if ( UserSettings.getBoolean(UserSettings.KEY_HIGH_PERFORMANCE, false) && android.os.Build.VERSION.SDK_INT > 26 ) {
			mScreenRecordMgr = new ScreenRecordMgr(gameActivity);
		}
		else{
			mScreenRecordMgr = new ScreenRecordManager(gameActivity);
		}

        //init auth first, return error code if fail
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "init auth fail");
            if(mSRListener != null) {
                mSRListener.onRecordResult(6, -1000, "int auth fail");
            }
        }


        // Without this, each repeated init would add another set of callbacks, and every lifecycle
        // change would be handled several times.
        if (mLifecycleCallbacks != null) {
            gameActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        // Lifecycle events go to the listener as event 5 with codes 1 to 4 for started, resumed,
        // paused and stopped, but only for the game activity and only while broadcasting is
        // enabled.
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // reports lifecycle changes of the game activity; true if the activity is the game activity
            private boolean handleCallback(Activity activity, int errCode, String msg) {
                    // Compared by identity with the activity captured at init; other activities of
                    // the same application are ignored.
                    if (activity == gameActivity) {
                        if ((mSRListener != null) && mIsActivityLifeCycleEnable) {
                            mSRListener.onRecordResult(5, errCode, msg);
                        }
                        return true;
                    } else {
                        return false;
                    }
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (handleCallback(activity, 1, "onActivityStarted")) {
                    // After onActivityStopped closed the dialog in mode 2, mCurType is still 2, so
                    // coming back to the foreground re-shows the dialog at coordinates -1, -1,
                    // unless lifecycle broadcasting is on.
                    if ((ScreenRecordAssistant.mCurType ==2)&& !mIsActivityLifeCycleEnable) {
                        LogUtil.e(TAG, "OnActivityStarted");
                        showRecorderDialog(-1.0f,-1.0f);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (handleCallback(activity, 2, "onActivityResumed")) {
                    // Pause and resume are handled here only when interrupts are supported;
                    // isResume makes a repeated resume a no-op.
                    if (DefaultSettings.getInstance().getSupportInterrupt()) {
                        if (!isResume){
                            LogUtil.e(TAG, "onActivityResumed");
                            isResume = true;
                            mScreenRecordMgr.resumeRecord();
                            SrpUIController.getInstance().updateRecordDialogResume();
                        }
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (handleCallback(activity, 3, "onActivityPaused")) {
                    mIsActivityResultReady = false;
                    // With interrupts supported, leaving the foreground pauses recording instead
                    // of stopping it; onActivityStopped then does nothing.
                    if (DefaultSettings.getInstance().getSupportInterrupt()) {
                        if (isResume) {
                            LogUtil.e(TAG, "onActivityPaused");
                            isResume = false;
                            mScreenRecordMgr.pauseRecord();
                            SrpUIController.getInstance().updateRecordDialogPause();
                        }
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (handleCallback(activity, 4, "onActivityStopped")) {
                    // Without interrupt support, stopping the activity ends recording with reason
                    // 15. If the dialog is not kept, mode 1 stops the recorder and mode 2 closes
                    // the dialog, which also stops recording; if it is kept, the recorder stops
                    // and the dialog stays.
                    if (!DefaultSettings.getInstance().getSupportInterrupt()) {
                        LogUtil.e(TAG, "onActivityStopped mCurType: " + mCurType);
                        if (!mKeepRecordDialogOnActivityStopped) {
                            if (mCurType == 1) {//手动录制，释放录制资源
                                stopRecorder(15);
                            } else if (mCurType == 2) {
                                closeRecorderDialog(15);
                            }
                        } else {
                            stopRecorder(15);
                        }
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        // The UI controller gets the same manager instance, so dialog actions and these static
        // calls act on one recorder.
        gameActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        SrpUIController.getInstance().SetRecordManager(mScreenRecordMgr);
    }


    /**
     * A pointer equal to INVALID_FUNCTION_POINTER sends each result to Unity as a JSON string with
     * eventID, errorCode and extraInfo; any other value calls nativeOnRecordResult with that
     * pointer. Reflection errors, such as a missing UnityPlayer class, are caught and logged, and
     * the result is dropped.
     */
    public static void setScreenRecordListener(final long listenerPtr){
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    if(listenerPtr == INVALID_FUNCTION_POINTER) {
                        JSONObject object = new JSONObject();
                        object.put("eventID", eventID);
                        object.put("errorCode", errorCode);
                        object.put("extraInfo", extraInfo);
                        // When the filter reports it handled the message, nothing is sent to
                        // Unity.
                        if (UnitySendMessageFilter.dealMsgWithSignal(object.toString())) {
                            return;
                        }

                        Class<?> unityClz = Class.forName("com.unity3d.player.UnityPlayer");
                        Method method = unityClz.getMethod("UnitySendMessage", String.class, String.class, String.class);
                        method.invoke(null, UNITY_MESSAGE_RECEIVER, UNITY_MESSAGE_RECEIVER_METHOD, object.toString());
                    } else{
                        nativeOnRecordResult(eventID, errorCode, extraInfo, listenerPtr);
                    }
                }catch (Exception e){
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Routes results by reflection to the static PxNative.pxPostMessage; if that class or method
     * is missing, the exception is logged and the result is lost.
     */
    public static void setScreenRecordListenerForPelroNix() {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    Class<?> pxClz = Class.forName("com.pelronix.PxNative");
                    Method method = pxClz.getMethod("pxPostMessage", int.class, int.class, String.class);
                    method.invoke(null, eventID, errorCode, extraInfo);
                }catch (Exception e){
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Ignored before initScreenRecord. The wrapper first records the status in RecorderTypeMgr,
     * then enriches some events, then always calls the user listener. If enrichment throws, the
     * exception is logged and the original extraInfo is forwarded, because extraInfo is only
     * replaced as the last step.
     */
    public static void setScreenRecordListener(OnRecordListener listener)
    {
        if (mScreenRecordMgr == null)
        {
            return;
        }
        final OnRecordListener userListener = listener;
        mSRListener = new OnRecordListener() {

            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try{
                    LogUtil.i(TAG, "eventID : " + eventID + ", errorCode : " + errorCode + ", extraInfo : " + extraInfo);
                    RecorderTypeMgr.updateRecordStatus(eventID, errorCode);
                    // For event 2 with code 1000, extraInfo must be JSON with "type" and "dest";
                    // it is replaced by the video info built from dest with a cover, plus "type"
                    // and an "rts" wall-clock timestamp in milliseconds.
                    if((eventID == 2) && (errorCode == 1000))
                    {
                        JSONObject object = new JSONObject(extraInfo);
                        int type = object.getInt("type");
                        String dest = object.getString("dest");
                        long rts = System.currentTimeMillis();
                        VideoCutAudioInfo videoInfo = new VideoCutAudioInfo(dest);
                        videoInfo.withCover = true;
                        VideoInfo videoResult = mScreenRecordMgr.createOneVideoInfo(videoInfo);
                        videoResult.type = type;
                        JSONObject resultObj = videoResult.toJsonObject();
                        resultObj.put("rts", rts);
                        extraInfo = resultObj.toString();
                    }else if (eventID == 1)
                    {
                        // Event 1 with any code other than 1002 lets the manager stop its service
                        // if needed.
                        if(errorCode != 1002)
                        {
                            mScreenRecordMgr.stopServiceIfNeed();
                        }
                    }
                }catch(Exception e){
                    LogUtil.e(TAG, e.getMessage());
                }
                userListener.onRecordResult(eventID, errorCode, extraInfo);
            }
        };
        // The manager reports through the wrapper, never the raw user listener.
        mScreenRecordMgr.setRecordListener(mSRListener);
    }

    //for game
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mScreenRecordMgr != null)
        {
            mIsActivityResultReady =  (Activity.RESULT_OK == resultCode);
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must be forwarded from the activity's onRequestPermissionsResult so that callbacks
     * registered through PermissionUtil, such as the one in requestSDKPermission, are fired.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionUtil.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    public static void enableHighPerformance(boolean isOpen)
    {
        UserSettings.put(UserSettings.KEY_HIGH_PERFORMANCE, isOpen);
    }

    public static void setAlbumName(String albumName)
    {
    }

    /**
     * Returns -1000 on authorization failure, -17 before init or when not granted, and 0 when
     * granted. Below API 23 it returns 0 without checking, and WRITE_EXTERNAL_STORAGE is treated
     * as granted on API 29 and above.
     */
    public static int checkSDKPermission(String permContent){
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            return -1000;
        }
        if(mMainActivity == null)
        {
            return -17;
        }
        if(Build.VERSION.SDK_INT < 23)
        {
            return 0;
        }
        if(Build.VERSION.SDK_INT >= 29 && "WRITE_EXTERNAL_STORAGE".equals(permContent))
        {
            return 0;
        }
        boolean isGrant = PermissionUtil.hasPermission(mMainActivity, ANDROID_PERMISSION_PREFIX + permContent);
        return isGrant ? 0 : -17;
    }
    /**
     * Reports through the listener with the given eventID: -1000 on authorization failure,
     * otherwise 0 or -17 according to the grant. Before init it returns without reporting.
     */
    public static void requestSDKPermission(final int eventID, final String permContent){
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }

        // permContent is inserted before formatting and %s later takes the grant result; for
        // "CAMERA" granted, the text becomes {"permission" :CAMERA, "isGrant": true }.
        final String warning = "{\"permission\" :" + permContent + ", \"isGrant\": %s }";

		if( mMainActivity == null)
        {
			return;
        }

        // Below API 23 the permission is reported as granted without asking.
        if(Build.VERSION.SDK_INT < 23) {
            mSRListener.onRecordResult(eventID, 0, String.format(warning, true));
            return;
        }

        PermissionUtil.checkSystemPermission(mMainActivity, new PermissionUtil.OnCheckPermissionListener() {
            @Override
            public void onResult(final String permission, final boolean isGrant) {
                mSRListener.onRecordResult(eventID, isGrant ? 0 : -17, String.format(warning, isGrant));
            }
        }, ANDROID_PERMISSION_PREFIX + permContent);
    }

    public static boolean isRecording()
    {
        return RecorderTypeMgr.isRecording();
    }

    public static boolean isRecorderDialogShow(){
        LogUtil.e(TAG, "IsRecorderDialogShow");
        return SrpUIController.getInstance().isShowed();
    }

    public static boolean isUIControlStatus(){
        boolean isControlUI = SrpUIController.getInstance().getUIControlStatus();
        LogUtil.e(TAG, "isUIControlStatus isControlUI = " + isControlUI);
        return isControlUI;
    }


    /**
     * Returns true once the start has been dispatched, not when recording has actually begun; the
     * outcome arrives later through the listener. Returns false on authorization failure, which is
     * also reported as event 1 with -1000, before init, or when RecorderTypeMgr refuses the start.
     */
    public static boolean startRecorder(){
        LogUtil.e(TAG, "StartRecorder");
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(1, -1000, "auth fail");
            LogUtil.e(TAG, "auth fail");
            return false;
        }
        if (mMainActivity == null)
            return false;
        if (RecorderTypeMgr.toggleVideoStart()) {
            mCurType = 1;
            if (mEnableActivityLayer){
				RecordControllerActivity.recordHandler(1, mMainActivity);			//start record
			}else{
				mScreenRecordMgr.prepareRecordEnv(1);			//start record
			}
			return true;
        }
        return false;
    }

    /**
     * Stops with reason 14 when RecorderTypeMgr accepts the end. The activity-layer path sends
     * code 103 and does not pass a reason.
     */
    public static void stopRecorder(){
        LogUtil.e(TAG, "StopRecorder");
        if (mMainActivity == null)
            return;
        if (RecorderTypeMgr.toggleVideoEnd()) {
			if (mEnableActivityLayer){
				RecordControllerActivity.recordHandler(103, mMainActivity);		//stop record
			}else{
            	mScreenRecordMgr.stopRecord(14);
			}
        }
    }

    /**
     * Same as stopRecorder() but passes the caller's reason to the manager; the lifecycle
     * callbacks use 15.
     */
    public static void stopRecorder(final int type){
        LogUtil.e(TAG, "StopRecorder, reason:" + type);
        if (mMainActivity == null)
            return;
        if (RecorderTypeMgr.toggleVideoEnd()) {
			if (mEnableActivityLayer){
				RecordControllerActivity.recordHandler(103, mMainActivity);		//stop record
			}else{
            	mScreenRecordMgr.stopRecord(type);
			}
		}
    }

    /**
     * Stores only the flag; getVideoQuality turns it into a size.
     */
    public static void setVideoQuality(int qualityFlag){
        LogUtil.e(TAG, "SetVideoQuality qualityFlag: " + qualityFlag);
        UserSettings.put(UserSettings.KEY_QUALITY_FLAG, qualityFlag);
    }


    public static void setAutoProfileLevel(boolean enabled)
    {
        UserSettings.put(UserSettings.KEY_AUTO_PROFILE_LEVEL, enabled);
    }

    /**
     * Returns {width, height} from VideoQuality for the stored flag, using flag 2 when none has
     * been set.
     */
    public static int[] getVideoQuality()
    {
        int qualityFlag = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoQuality vq = new VideoQuality(qualityFlag);
        int[] outParam = new int[] {vq.mVideoWidth, vq.mVideoHeight};
        return outParam;
    }

    public static void enableInGameAudio(boolean enable){
        LogUtil.e(TAG, "EnableInGameAudio enable: " + enable);
        UserSettings.put(UserSettings.KEY_OPEN_AUDIO, enable);
    }

    public static void enableBgmMix(boolean enable) {
        UserSettings.put(UserSettings.KEY_BGM_MIX_ENABLE, enable);
    }

    /**
     * Passes -1 as the event id; clipVideo runs the same generation with the caller's id.
     */
    public static void generateMomentsVideo(String videoEditInfo){
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(3, -1000, "auth fail");
            return;
        }
        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, videoEditInfo);
        }
    }

    /**
     * Ignored unless both sides are positive, so a cover size cannot be stored as zero or
     * negative.
     */
    public static void setCoverSize(int width, int height){
        LogUtil.e(TAG, "setCoverSize width: "+ width +" height: "+ height);
        if ((width > 0) && (height > 0)) {
            UserSettings.put(UserSettings.KEY_COVER_HEIGHT, height);
            UserSettings.put(UserSettings.KEY_COVER_WIDTH, width);
        }
    }

    public static void setCoverCompression(float compression){
        LogUtil.e(TAG, "setCoverCompression compression: "+ compression);
        // Clamped to 0.1 through 1.0: 0.05 is stored as 0.1, and 1.5 as 1.0.
        if(compression < 0.1f){
            compression = 0.1f;
        }

        if(compression > 1.0f){
            compression = 1.0f;
        }
        UserSettings.put(UserSettings.KEY_COVER_COMPRESSION, compression);
    }

    /**
     * Generates the JSON with covers; getVideoMd5 makes the same call with false.
     */
    public static void generateVideoCover(int eventID, String videoPathJson){
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }
        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPathJson, true);
        }
    }

    public static void setWatermark(String watermarkPath, float x, float y){
        UserSettings.put(UserSettings.KEY_WATER_MARK_SRC, watermarkPath);
        UserSettings.put(UserSettings.KEY_WATER_MARK_X, x);
        UserSettings.put(UserSettings.KEY_WATER_MARK_Y, y);
    }

    /**
     * Enters mode 2 only when RecorderTypeMgr accepts the start; an authorization failure is
     * reported as event 6 with -1000.
     */
    public static void showRecorderDialog(float x,float y){
        LogUtil.e(TAG, "ShowRecorderDialog x: "+x+" y: "+y);
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null)
                mSRListener.onRecordResult(6, -1000, "auth fail");
            return;
        }
        if (mMainActivity == null)
            return;
        if (RecorderTypeMgr.toggleVideoStart()) {
            if(mMainActivity == null)
                return;
            mCurType = 2;
            SrpUIController.getInstance().showRecordDialog(mMainActivity, true, x, y);
        }
    }

    public static void scaleRecorderDialog(float x, float y) {
        LogUtil.e(TAG, "scaleRecorderDialog x="+x+", y="+y);
        // Non-positive factors fall back to 1.0, so 0 or -2 become no scaling.
        if (x <= 0) {
            x = 1.0f;
        }

        if (y <= 0) {
            y = 1.0f;
        }
        UserSettings.put(UserSettings.KEY_SCALE_RECORD_DIALOG_X, x);
        UserSettings.put(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, y);
    }
    /**
     * Recording stops only when the dialog was actually dismissed. Unlike the no-argument
     * overload, mCurType stays 2 here, which lets onActivityStarted re-show the dialog after the
     * lifecycle closed it.
     */
    public static void closeRecorderDialog(final int reason){
        LogUtil.e(TAG, "CloseRecorderDialog");
        if(mMainActivity == null)
            return;
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (SrpUIController.getInstance().dismissRecordDialog()) {
				if (mEnableActivityLayer){
					RecordControllerActivity.recordHandler(103, mMainActivity);		//stop record
				}else{
                	mScreenRecordMgr.stopRecord(reason);
				}
            }
        }
    }

    /**
     * Resets mCurType to 6, so a later onActivityStarted will not re-show the dialog, and stops
     * with reason 14.
     */
    public static void closeRecorderDialog(){
        LogUtil.e(TAG, "CloseRecorderDialog");
        if(mMainActivity == null)
            return;
        if (RecorderTypeMgr.toggleVideoEnd()) {
            if (SrpUIController.getInstance().dismissRecordDialog()) {
                mCurType = 6;
				if (mEnableActivityLayer){
					RecordControllerActivity.recordHandler(103, mMainActivity);		//stop record
				}else{
                	mScreenRecordMgr.stopRecord(14);
				}
            }
        }
    }

    public static void updateRedDot(boolean isRedDot){
        LogUtil.e(TAG, "UpdateRedDot isRedDot: "+isRedDot);
        SrpUIController.getInstance().updateRecordRedDot(isRedDot);
    }

    /**
     * The lock is persisted as well as applied, so a dialog shown later also starts locked.
     */
    public static void lockRecorderPosition(){
        LogUtil.e(TAG, "LockRecorderPosition");
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, true);
        SrpUIController.getInstance().lockManualRecorderDialog();
    }

    public static void unLockRecorderPosition(){
        LogUtil.e(TAG, "UnLockRecorderPosition");
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, false);
        SrpUIController.getInstance().unLockManualRecorderDialog();
    }

    /**
     * Returns 0 on authorization failure, which also reports event 6 with -1000; otherwise the
     * free external space in MB, truncated to int.
     */
    public static int getFreeDiskSpace(){
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null)
                mSRListener.onRecordResult(6, -1000, "auth fail");
            return 0;
        }
        return (int)Utility.Space.getExternalAvailableSpaceInMB();
    }

    /**
     * When gallery support is off, success is reported without deleting anything. Otherwise a
     * return of -1 from GalleryUtils is reported as -1 and any other value as 0. albumName is only
     * logged.
     */
    public static void deleteVideoByAlbum(int eventID, String albumName, String srcUri)
    {
        LogUtil.e(TAG, "DeleteVideoByAlbum eventID: "+eventID+" albumName: "+albumName+" srcPath: "+srcUri);
        if (mMainActivity == null)
            return;
        if(!DefaultSettings.getInstance().getSupportGallery()){
            mSRListener.onRecordResult(eventID, 0,"deleteVideoByAlbum");
        }
        else {
            int ret = GalleryUtils.deleteVideoWithUri(mMainActivity, srcUri);
            if (ret != -1)
                mSRListener.onRecordResult(eventID, 0,"deleteVideoByAlbum");
            else
                mSRListener.onRecordResult(eventID, -1,"deleteVideoByAlbum");
        }
    }

    /**
     * The result arrives asynchronously from the media scan: 0 with the content URI as text, or
     * -911 with the path when the scan returns no URI.
     */
    public static void moveVideoToAlbum(final int eventID, final String albumName, final String srcPath)
    {
        LogUtil.e(TAG, "MoveVideoToAlbum eventID: "+eventID+" albumName: "+albumName+" srcPath: "+srcPath);
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }
        if (mMainActivity == null)
            return;
        final boolean isImage = false;
        mScreenRecordMgr.scanSavedMediaFile(eventID, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null)
                {
                    mSRListener.onRecordResult(eventID, 0, uri.toString());
                }
                else
                {
                    mSRListener.onRecordResult(eventID, -911, path);
                }
            }
        }, isImage);

    }

    /**
     * Same flow as moveVideoToAlbum, but the file is scanned as an image.
     */
    public static void moveImageToAlbum(final int eventID, final String albumName, final String srcPath)
    {
        LogUtil.e(TAG, "MovePictureToAlbum eventID: "+eventID+" albumName: "+albumName+" srcPath: "+srcPath);
        if (!PXAuthSdk.getInstance().verifyAuth()){
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }
        if (mMainActivity == null)
            return;
        final boolean isImage = true;
        mScreenRecordMgr.scanSavedMediaFile(eventID, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null)
                {
                    mSRListener.onRecordResult(eventID, 0, uri.toString());
                }
                else
                {
                    mSRListener.onRecordResult(eventID, -911, path);
                }
            }
        }, isImage);
    }

    /**
     * Builds the same JSON as generateVideoCover but without covers; no authorization check is
     * made here.
     */
    public static void getVideoMd5(int eventID, String videoPathJson)
    {
        LogUtil.e(TAG, "GetVideoMd5 eventID: "+eventID+" videoPathJson: "+videoPathJson);
        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPathJson, false);
        }
    }

    public static void getVideoInfo(int eventID, String videoPathJson){
        LogUtil.e(TAG, "GetVideoInfo eventID: "+eventID+" videoPathJson: "+videoPathJson);
        getVideoInfo(eventID, videoPathJson, true);
    }
    /**
     * Does nothing before init; results come back through the manager's listener.
     */
    public static void getVideoInfo(int eventID, String videoPathJson, boolean isNeedCover){
        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.generateVideoInfoJson(eventID, videoPathJson, isNeedCover);
        }
    }

    /**
     * Build values are read once and cached in the static fields. If a put throws, the exception
     * is logged and the JSON built so far is returned, so the result may lack some keys.
     */
    public static String getDeviceInfo(){
        JSONObject deviceInfo = new JSONObject();
        try {
            if (mModelName == null)
                mModelName = android.os.Build.MODEL;
            if (mSDKInt == 0)
                mSDKInt = android.os.Build.VERSION.SDK_INT;
            if (mManufacture == null)
                mManufacture = android.os.Build.MANUFACTURER;
            if (mBrand == null)
                mBrand = android.os.Build.BRAND;

            deviceInfo.put("SystemVersion", mSDKInt);
            deviceInfo.put("DeviceType", mModelName);
            deviceInfo.put("Manufacturer", mManufacture);
            deviceInfo.put("Brand", mBrand);
            deviceInfo.put("SdkVersion", BuildConfig.Version_Name);
        }catch (Exception e){
            LogUtil.e(TAG, e.getMessage());
        }
        return deviceInfo.toString();
    }
    public static void notifySpaceNotEnough() {
        LogUtil.e(TAG, "NotifySpaceNotEnough");
        if (mMainActivity == null)
        {
            LogUtil.e(TAG, "please invoke init first");
            return;
        }
        // Shows the localized tip in the recorder dialog as a warning of type 3.
        String spaceNotEnoughTips = mMainActivity.getResources().getString(R.string.psr_space_not_enough_tips);
        SrpUIController.getInstance().updateRecordDialogWarn(spaceNotEnoughTips, 3);
    }

    /**
     * Returns -1 before init; otherwise whatever descriptor GalleryUtils obtains for the URI.
     */
    public static int getFdFromUri(String videoUri)
    {
        if (mMainActivity == null)
        {
            LogUtil.e(TAG, "please initial first");
            return -1;
        }
        return GalleryUtils.accessVideoFromUri(mMainActivity, videoUri);
    }

    /**
     * Returns an empty string before init.
     */
    public static String getFilePathFromUri(String videoUri){
        if (mMainActivity == null)
        {
            LogUtil.e(TAG, "please initial first");
            return "";
        }
        return GalleryUtils.getFilePathByUri(mMainActivity, videoUri);
    }

    public static void setVideoOrientation(int videoOrientation){
        // Ignored while recording, so the orientation cannot change in the middle of a video.
        if(isRecording()){
            return;
        }
        LogUtil.i(TAG, "setVideoOrientation:"+videoOrientation);
        UserSettings.put(UserSettings.KEY_ORIENTATION_SUPPORT, videoOrientation);
    }

    /**
     * Checks authorization, then runs the merge on the UI thread; this call returns before the
     * merge is done.
     */
    public static void videoMerge(final int eventID, final String srcPath, final String videoHeader, final String imgTail){
        LogUtil.e(TAG, "VideoMerge eventID: "+eventID+" srcPath: "+srcPath+" videoHeader: "+videoHeader+" imgTail: "+imgTail);
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }
        if (mMainActivity == null)
            return;
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScreenRecordMgr.videoMergeInner(eventID, srcPath, videoHeader, imgTail);
            }
        });
    }

    /**
     * Runs the merge on the UI thread; isHeader picks whether the image goes at the start rather
     * than the end.
     */
    public static void videoMergeImage(final int eventID, final String srcPath, final String imgPath, final boolean isHeader){
        LogUtil.e(TAG, "videoMergeImage eventID: "+eventID+" srcPath: "+srcPath+" imgTail: " + imgPath + " isHeader: " + isHeader);
        if (mMainActivity == null)
            return;
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScreenRecordMgr.videoMergeImage(eventID, srcPath, imgPath, isHeader);
            }
        });
    }

    /**
     * Persisted and also cached in mEnableActivityLayer, which start, stop and close read
     * directly.
     */
    public static void enableActivityLayer(boolean enable){
        LogUtil.i(TAG, "EnableActivityLayer:"+enable);
        UserSettings.put(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, enable);
        mEnableActivityLayer = enable;
    }

    /**
     * Returns x and y of -1 before init; otherwise the dialog position from the UI controller, for
     * example {"x":0.5, "y":0.25}.
     */
    public static String getRecorderDialogPositionPercent() {
        String position = "{\"x\":-1, \"y\": -1}";
        if(mMainActivity != null) {
            PointF recordDialogPosition = SrpUIController.getInstance().getRecorderCurPosition();
            position = "{\"x\":" + recordDialogPosition.x + ", \"y\":" + recordDialogPosition.y + "}";
        }
        return position;
    }

    public static void clipVideo(int eventID, String videoEditJson)
    {
        LogUtil.e(TAG, "clipVideo eventID: "+eventID+" videoEditJson: "+videoEditJson);
        if (!PXAuthSdk.getInstance().verifyAuth()){
            if (mSRListener != null)
                mSRListener.onRecordResult(eventID, -1000, "auth fail");
            return;
        }

        if(mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(eventID, videoEditJson);
        }
    }

    public static void enableCodecHighProfile(boolean enable){
        LogUtil.i(TAG, "EnableCodecHighProfile " + enable);
        UserSettings.put(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, enable);
    }

    /**
     * Accepts 10 through 4096 inclusive and logs and ignores anything else. The value is stored
     * under KEY_CST_QUALITY combined with type, so each type keeps its own setting.
     */
    public static void setVideoQuality(int type, int quality){
        LogUtil.i(TAG, "SetVideoQuality type: " +type+ " quality: " +quality);
        if(quality > 4096 || quality < 10)
        {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
            return;
        }
        LogUtil.i(TAG, "setVideoQuality type:" + type +",quality:"+quality);
        UserSettings.put(UserSettings.KEY_CST_QUALITY + type, quality);
    }

    public static void setScreenResolution(int width, int height){
        LogUtil.i(TAG, "SetScreenResolution width: " + width + " height: " + height);
        if ((width > 0) && (height > 0)) {
            UserSettings.put(UserSettings.KEY_RESET_SCREEN_WIDTH, width);
            UserSettings.put(UserSettings.KEY_RESET_SCREEN_HEIGHT, height);
        }
    }

    /**
     * Stored through setVideoQuality(type, quality), so the same range of 10 to 4096 applies.
     */
    public static void setVideoResolution(int type, int resolution){
        LogUtil.i(TAG, "SetVideoResolution type: " +type+ " resolution: " +resolution);
        setVideoQuality(type, resolution);
    }

    public static void setVideoBitrate(int type, int bitrate){
        LogUtil.i(TAG, "SetVideoBitrate type: " +type+ " bitrate: " +bitrate);
        // Accepts 1,000,000 to 20,000,000 inclusive. The key is KEY_CST_BITRATE plus type.
        if(bitrate > 20000000 || bitrate < 1000000)
        {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
            return;
        }
        LogUtil.i(TAG, "setVideoBitrate type:" + type +",quality:"+bitrate);
        UserSettings.put(UserSettings.KEY_CST_BITRATE + type, bitrate);
    }

    /**
     * Accepts 25 through 120 inclusive; for example 24 or 144 is logged and ignored.
     */
    public static void setFrameRate(int frameRate){
        LogUtil.i(TAG, "SetFrameRate frameRate: " +frameRate);
        if(frameRate > 120 || frameRate < 25)
        {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
            return;
        }
        LogUtil.i(TAG, "setFrameRate frameRate:" + frameRate);
        UserSettings.put(UserSettings.KEY_CODEC_FRAME_RATE, frameRate);
    }

    public static void setUseScreenMaxSize(boolean enable){
        LogUtil.i(TAG, "SetUseScreenMaxSize" + enable);
        UserSettings.put(UserSettings.KEY_USE_SCREEN_MAX_SIZE, enable);
    }

    public static void setSystemAudioEnable(boolean isEnable){
        LogUtil.i(TAG, "SetSystemAudioEnable " + isEnable);
        UserSettings.put(UserSettings.KEY_SYSTEM_AUDIO, isEnable);
    }

    public static void onRecorderTrigger(boolean hasFocus){

    }

    public static void enableMediaPermissionCache(boolean isCached) {
        LogUtil.i(TAG, "EnableMediaPermissionCache " + isCached);
        UserSettings.put(UserSettings.KEY_REUSE_PROJECTION_PERM, isCached);
    }

    public static void updateTexture(long width,long height,ITextureReleasable renderContext){

    }

    public static void updateTexture(long width,long height,long renderContext){

    }

    public static void setAutoDetectedTimestamp(int duration, int firstFT, int secondFT, int thirdFT)
    {
        if(!(duration >= thirdFT && thirdFT > secondFT && secondFT > firstFT))
        {
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
        }
    }

    /**
     * Rate limiter shared by every caller through the static mLastFrameTime. The first call only
     * records the time and never drops. After that a frame is dropped if under 33 ms (33,000,000
     * ns) has passed. When a frame passes, the mark moves to now minus the time past a whole
     * 33 ms step, so a late frame lets the next one come sooner. Example: mark at 0 ms, frame at
     * 50 ms passes and the mark becomes 33 ms; a frame at 60 ms is then dropped (27 ms elapsed),
     * and one at 70 ms passes (37 ms) and moves the mark to 66 ms.
     */
    public static boolean isNeedToDropFrame(int fps)
    {
        boolean bDropFrame = false;
        long curTime = System.nanoTime();

        if(mLastFrameTime == 0)
        {
            mLastFrameTime = curTime;
        }
        else {
            long deltaTime = curTime - mLastFrameTime;
            long frameTime = 33000000;
            if (deltaTime < frameTime) {
                bDropFrame = true;
            } else {
                mLastFrameTime = curTime - (deltaTime % frameTime);
            }
        }

        return bDropFrame;
    }

    /**
     * Also changes onActivityStarted: while enabled, the dialog is not re-shown automatically.
     */
    public static void setLifeCycleBroadcastEnable(boolean isEnable){
        LogUtil.i(TAG, "SetLifeCycleBroadcastEnable " + isEnable);
        mIsActivityLifeCycleEnable = isEnable;
    }

    public static void keepRecordDialogOnBackground(boolean isKeep)
    {
        mKeepRecordDialogOnActivityStopped = isKeep;
    }

    public static void setWwiseListenerStatus(boolean isMultiple)
    {
        MMCodecSdk.getInstance().SetWwiseListenerStatus(isMultiple);
    }

    /**
     * Applied only after init; an earlier call is dropped.
     */
    public static void setMinAvailableSpaceMB(int minAvailableSpaceMB){
        LogUtil.i(TAG, "SetMinAvailableSpaceMB " + minAvailableSpaceMB);
        if (mScreenRecordMgr != null)
        {
            mScreenRecordMgr.setMinAvailableSpaceMB(minAvailableSpaceMB);
        }
    }

    public static void enableVariableIsRecording(boolean enable)
    {
        MMCodecSdk.getInstance().EnableVariableIsRecording(enable);
    }

    public static void enableMediaKeyProfile(boolean enable) {
        LogUtil.i(TAG, "EnableMediaKeyProfile:"+enable);
        UserSettings.put(UserSettings.KEY_SET_KEYPROFILE, enable);
    }

    /**
     * Ignored before init or while recording, so the source cannot change during a video.
     */
    public static void setCaptureSource(int captureSource)
    {
        LogUtil.i(TAG, "setCaptureSource:"+captureSource);
        if (mScreenRecordMgr != null && !isRecording())
        {
            mScreenRecordMgr.setCaptureSource(captureSource);
        }
    }

    /**
     * Returns 0 before init.
     */
    public static int getCaptureSource()
    {
        if (mScreenRecordMgr != null)
        {
            return mScreenRecordMgr.getCaptureSource();
        }
        return 0;
    }

    /**
     * Always persists the texture so a later recording picks it up, and pushes it to the manager
     * only while recording. It logs only when no texture id was stored before and the new id
     * differs from that stored value.
     */
    public static void setCaptureTexture(long textureID, int width, int height){
        long oldTextureId = UserSettings.getLong(UserSettings.KEY_CAPTURE_TEXTURE_ID, 0L);
        if (oldTextureId == 0L) {
            if (oldTextureId != textureID) {
                LogUtil.i(TAG, "setCaptureTexture: textureId=" + textureID + " width=" + width + " height=" + height);
            }
        }
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_ID, textureID);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_WIDTH, width);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_HEIGHT, height);
        if(isRecording())
        {
            mScreenRecordMgr.setCaptureTexture(textureID, width, height);
        }
    }

    public static void clearAllOnPostRender(){
        LogUtil.i(TAG, "clearAllOnPostRender");
        mScreenRecordMgr.clearAllOnPostRender();
    }

    public static void setCaptureTextureFlipY(boolean isFlipY){
        LogUtil.i(TAG, "setCaptureTextureFlipY:"+isFlipY);
        UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FLIP_Y, isFlipY);
    }

    /**
     * 0 stores 16 and 1 stores 17; any other value leaves the stored format unchanged.
     */
    public static void setCaptureTextureFormat(int CaptureTextureFormat){
        LogUtil.i(TAG, "setCaptureTextureFormat:"+CaptureTextureFormat);
        if (CaptureTextureFormat == 0) {
            UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT, 16);
        } else if (CaptureTextureFormat == 1) {
            UserSettings.put(UserSettings.KEY_CAPTURE_TEXTURE_FORMAT, 17);
        }
    }

    /**
     * 1 selects OpenGL and 0 selects Vulkan; other values leave the stored API unchanged.
     */
    public static void setGameUseRenderAPI(int RenderAPI){
        LogUtil.i(TAG, "setGameUseRenderAPI:"+RenderAPI);
        if (RenderAPI == 1) {
            UserSettings.put(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_OpenGL);
        } else if (RenderAPI == 0) {
            UserSettings.put(UserSettings.KEY_GAME_RENDER_API, RecorderTypeMgr.ENV_Vulkan);
        }
    }

    /**
     * 0 selects gamma and 1 selects linear; other values leave the stored space unchanged.
     */
    public static void setGameUseColorSpace(int ColorSpace) {
        LogUtil.i(TAG, "setGameUseColorSpace:" + ColorSpace);
        if (ColorSpace == 0) {
            UserSettings.put(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Gamma);
        } else if (ColorSpace == 1) {
            UserSettings.put(UserSettings.KEY_GAME_COLOR_SPACE, RecorderTypeMgr.ColorSpace_Linear);
        }
    }

    public static void setShareRenderContext(){
        LogUtil.i(TAG, "setShareRenderContext");
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.setShareRenderContext();
        }
    }

    /**
     * Forwards to the manager each time it is called; does nothing before init.
     */
    public static void onPostRender() {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.onPostRender();
        }
    }

    public static String pxaGetSdkVersion(){
        String version = PXAuthSdk.getInstance().getSDKVersion();
        LogUtil.i(TAG, "pxaGetSdkVersion version:"+version);
        return version;
    }

    /**
     * Returns the auth SDK's status code unchanged.
     */
    public static int pxaSetSecretKey(String SecretKey){
        int ret = PXAuthSdk.getInstance().setSecretKey(SecretKey);
        LogUtil.i(TAG, "pxaSetSecretKey ret:"+ret);
        return ret;
    }

    public static void pxaLogout(){
        PXAuthSdk.getInstance().verifyDestroy();
    }

    /**
     * Sets a static flag on GetScreenData, so it applies to every capture without going through
     * the manager.
     */
    public static void setScreenDrawFrameStatus(boolean dropFrame) {
        LogUtil.i(TAG, "setScreenDrawFrameStatus " + dropFrame);
        GetScreenData.dropFrame = dropFrame;
    }

    /**
     * Turns a media-store URI into a FileProvider URI for one target app. It reads the file path
     * from the URI, builds a FileProvider URI under authority, finds an ACTION_SEND handler whose
     * package equals albumUri, grants it read access and reports the URI. Any failure is reported
     * with -20; a null activity before init throws inside the try and is reported the same way.
     */
    public static void convertUri(int eventId, String systemUri, String authority, String albumUri) {
        if (!PXAuthSdk.getInstance().verifyAuth()) {
            LogUtil.e(TAG, "auth fail");
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -1000, "auth fail");
            }
            return;
        }

        Context context = mMainActivity;
        //android.provider.MediaStore.Images.ImageColumns.DATA: "_data"
        // Column to read from the cursor.
        String [] proj = {MediaStore.Images.Media.DATA};
        Uri galleryUri = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(systemUri), proj, null, null, null);
            String sysPath;
            // An empty or null cursor means the URI has no readable path; that is reported and the
            // method returns, with the cursor still closed in finally.
            if (cursor != null && cursor.moveToFirst()) {
                // Return the index of the given column name, or throw if the column doesn't exist.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                sysPath = cursor.getString(column_index);
                LogUtil.i(TAG, "convertUri: Get Media Path: " + sysPath + ". from Uri: " + systemUri);
            }
            else {
                LogUtil.e(TAG, "convertUri: Get Media Path from Uri:"+systemUri+"FAIL");
                if (mSRListener != null) {
                    mSRListener.onRecordResult(eventId, -20, "Get Media Path from Uri FAIL");
                }
                return;
            }

            //Create a file object from the media path
            File file = new File(sysPath);
            //Get the corresponding uri from FileProvider
            galleryUri = FileProvider.getUriForFile(context, authority, file);
            LogUtil.i(TAG, "convertUri: Get FileProvider Uri " + galleryUri);

        } catch (Exception e) {
            LogUtil.e(TAG, "convertUri: Convert Uri Error " + e.getMessage());
            e.printStackTrace();
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, -20, "Convert Uri FAIL");
            }
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The intent is never started; it only serves to find which installed activities accept a
        // shared image or video.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES,mimeTypes);
        intent.putExtra(Intent.EXTRA_STREAM, galleryUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String mPackageName = resolveInfo.activityInfo.packageName;
            // albumUri is compared with package names, so it must hold the target app's package
            // name.
            if (!Objects.equals(mPackageName, albumUri)) {
                continue;
            }
            // Read access goes to that package only, and only for this one URI.
            context.grantUriPermission(albumUri, galleryUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (mSRListener != null) {
                mSRListener.onRecordResult(eventId, 0, galleryUri.toString());
            }
            return;
        }
        // Reached when no matching activity belongs to the package albumUri names.
        LogUtil.e(TAG, "convertUri: Not Supported packageName "+ albumUri);
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventId, -20, "Not Supported packageName");
        }
    }

    public static void cleanWorkFolders(int pathType){
        LogUtil.e(TAG, "cleanWorkFolders");
        PathUtil.cleanWorkFolders(pathType);
    }

    /**
     * Applies the same level to the Java logger and to the codec SDK.
     */
    public static void setLoggerLevel(int level){
        LogUtil.setTraceLevel(level);
        MMCodecSdk.getInstance().SetLogLevel(level);
    }

    public static String getSDKVersion(){
        LogUtil.e(TAG, "getSDKVersion:6.9.7");
        return BuildConfig.Version_Name;
    }

    public static void showConsole()
    {
        // Passes mMainActivity as it is, which is null until initScreenRecord has run.
        SrpUIController.getInstance().showConsole(mMainActivity);
    }


    public static void setScreenSizeCheckEnabled(boolean isEnabled) {
        UserSettings.put(UserSettings.KEY_CHECK_SCREEN_SIZE, isEnabled);
    }

}
