/*
 * A singleton that holds the recorder SDK interface and at most one record dialog, one expand
 * dialog and one console container, and routes show, update, lock, position and dismiss calls to
 * whichever of them currently exists. The manager set by SetRecordManager is handed to each dialog
 * only when that dialog is created, so it should be set before the dialogs are first shown. The
 * control-UI flag and the position lock flag are shared state that the show, dismiss and lock
 * methods read or reset.
 */
package com.rallaria.pandora.srp.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.console.ConsoleContainer;
import com.rallaria.pandora.srp.ui.dialog.ExpandDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialogUI;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

public class SrpUIController {

    private static final String TAG = "PSR SrpUIManager";

    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    private static volatile SrpUIController sInstance = null;

    private SrpUIController() {

    }

    public static SrpUIController getInstance() {
        if (sInstance == null) {
            synchronized (SrpUIController.class) {
                if (sInstance == null) {
                    sInstance = new SrpUIController();
                }
            }
        }
        return sInstance;
    }


    private Handler mHandler = new Handler(Looper.getMainLooper());

    // 关键：管理SDK接口
    private static volatile IRecorderProtocol mRecorderMgr = null;

    private boolean mIsControlUI = true;
    private ExpandDialog mExpandDialog = null;
    private RecordDialog mRecordDialog = null;
    private ConsoleContainer mConsoleContainer = null;
    private boolean isLockPosition = false;

    /**
     * The manager goes into a static field, so dialogs built earlier keep the reference they were
     * given. The debug console opens only if the file <external
     * cache>/GameJoyRecorder/pixrecord_debug.cfg exists. Any exception here, such as a null
     * external cache dir, is logged and the manager stays set.
     */
    public void SetRecordManager(IRecorderProtocol mgr) {
        this.mRecorderMgr = mgr;

        // add service console
        try {
            Context cT = SRCommon.getGameActivity();
            if (cT != null) {
                String dir = cT.getExternalCacheDir().getAbsolutePath() + "/GameJoyRecorder";
                String configFile = dir + "/pixrecord_debug.cfg";
                File confFile = new File(configFile);
                if (confFile.exists()) {
                    getInstance().showConsole(cT);
                }
            }
        }catch (Exception e){
            LogUtil.e(TAG, "e : " + e.getMessage());
        }
    }

    /**
     * True while either dialog exists and is not finishing.
     */
    public boolean isShowed() {
        return (mRecordDialog != null && !mRecordDialog.isFinishing()) ||
                (mExpandDialog != null && !mExpandDialog.isFinishing());
    }

    /**
     * Reuses a live dialog as it is; only a newly built one takes the current control-UI flag and
     * manager.
     */
    public void showExpandDialog(Context context) {
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.show();
        } else {
            mExpandDialog = new ExpandDialog(context);
            mExpandDialog.setUIBtnControlVisibility(mIsControlUI);
            mExpandDialog.setRecordManager(mRecorderMgr);
            mExpandDialog.show();
        }
    }

    public boolean dismissExpandDialog() {
        // Reset to true even when there is no dialog to close, so the next expand dialog shows its
        // control button unless setUIControlStatus is called again.
        mIsControlUI = true;
        if (mExpandDialog != null) {
            mExpandDialog.finish();
            mExpandDialog = null;
            return true;
        }
        return false;
    }

    /**
     * Builds a dialog only when none exists and ctx is non-null, and returns whether it built one.
     * An existing dialog is kept even if it is finishing.
     */
    private boolean checkRecordDialog(final Context ctx) {
        if (mRecordDialog == null && ctx != null) {
            mRecordDialog = new RecordDialog(ctx, new RecordDialogUI.RecordStatusDialogListener() {
                @Override
                public void onStopRecordBtnClick() {
                    boolean isCombineRecord = UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false);
                    // With the activity-layer setting on, the stop goes through
                    // RecordControllerActivity; otherwise the SDK is stopped directly. In both
                    // cases the dialog then switches to encoding progress.
                    if (isCombineRecord) {
                        RecordControllerActivity.recordHandler(103, ctx);
                    } else {
                        mRecorderMgr.stopRecord(14);
                    }
                    SrpUIController.getInstance().showRecordDialogForEncoding();
                }

                @Override
                public void onPreviewBtnClick(String path) {
                    // Preview re-shows the dialog with isFirst false, using the context captured
                    // when the dialog was built.
                    SrpUIController.this.showRecordDialog(ctx, false);
                }
            });
            mRecordDialog.setRecordManager(mRecorderMgr);
            return true;
        }
        return false;

    }

    public void showRecordDialog(Context ctx, boolean isFirst) {
        // Passing -1 for both coordinates skips the position step in the four-argument overload.
        showRecordDialog(ctx,isFirst,-1,-1);
    }

    public void setUIControlStatus(boolean isControlUI) {
        mIsControlUI = isControlUI;
    }

    public void showRecordDialog(Context ctx, boolean isFirst, float x, float y) {
        // A finishing dialog is dropped only when ctx is non-null, so checkRecordDialog can build
        // a fresh one. With a null ctx the old dialog is kept.
        if (mRecordDialog == null || mRecordDialog.isFinishing()) {
            if (ctx != null) {
                mRecordDialog = null;
            }
            checkRecordDialog(ctx);
        }
        mRecordDialog.setShowType(isFirst);
        mRecordDialog.show();
        mRecordDialog.initRecord();
        // Both coordinates must be non-negative; for example (0.5, 0.5) moves the dialog, while
        // (-1, -1) keeps its current place.
        if (x >= 0 && y >= 0) {
            mRecordDialog.setPosition(x, y);
        }
    }

    public void showConsole(Context ctx) {
        // Created once; later calls do nothing until dismissConsole clears it.
        if (mConsoleContainer == null){
            mConsoleContainer = new ConsoleContainer(ctx);
            mConsoleContainer.show(ctx);
        }
    }

    public void dismissConsole() {
        if (mConsoleContainer != null) {
            mConsoleContainer.finish();
            mConsoleContainer = null;
        }
    }

    //添加录制弹窗在录制按键模式下的状态
    public void showRecordDialogForRecording(final Context ctx) {
        // Unlike showRecordDialog, this reuses an existing dialog even when it is finishing.
        checkRecordDialog(ctx);
        mRecordDialog.show();
        mRecordDialog.startRecord();
    }

    //录制弹窗进入合成过程中进度更新模式
    public void showRecordDialogForEncoding() {
        if (mRecordDialog != null) {
            mRecordDialog.startEncoding();
        }
    }

    //更新录制弹窗与展开弹窗的红点状态
    public void updateRecordRedDot(boolean isRed) {
        if (mRecordDialog != null) {
            mRecordDialog.updateRedDot(isRed);
        }

        if (mExpandDialog != null){
            mExpandDialog.updateRedDot(isRed);
        }

    }
    public void showRecordDialogForPreview(String path) {
        if (mRecordDialog != null) {
            mRecordDialog.startPreview(path);
        }

    }
    public void updateRecordDialogWarn(String content, int duration) {
        if (mRecordDialog != null) {
            mRecordDialog.updateWarningStatus(content, duration);
        }

    }
    public void updateRecordDialogPause() {
        if (mRecordDialog != null) {
            mRecordDialog.updatePauseStatus();
        }
    }
    public void updateRecordDialogResume() {
        if (mRecordDialog != null) {
            mRecordDialog.updateResumeStatus();
        }
    }

    public RecordDialog getRecordDialog(){
        return mRecordDialog;
    }

    /**
     * The expand dialog is dismissed only when there is no record dialog, and that call also
     * resets the control-UI flag.
     */
    public boolean dismissRecordDialog() {
        if (mRecordDialog != null) {
            mRecordDialog.finish();
            mRecordDialog = null;
            return true;
        }
        return dismissExpandDialog();
    }

    public boolean getUIControlStatus() {
        return mIsControlUI;
    }

    public void lockManualRecorderDialog() {
        // A second lock call does nothing until unLock runs. Only dialogs alive now are locked;
        // ones built later are not locked by this flag.
        if (isLockPosition) {
            return;
        }
        isLockPosition = true;
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            mRecordDialog.lockMove();
        }
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.lockMove();
        }
    }

    public void unLockManualRecorderDialog() {
        // Cleared first, so a later lock call applies again even if no dialog is alive now.
        isLockPosition = false;
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            mRecordDialog.unLockMove();
        }
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.unLockMove();
        }
    }

    /**
     * 设置当前弹窗的位置(摆放位置)
     * @param x ： 中心位置x坐标百分比(占0.0-1.0的百分比)值，例如正中间就是0.5  ｜ 小于0.0或者大于1.0表示相应设置无效
     * @param y ： 中心位置y坐标百分比(占0.0-1.0的百分比)值，例如正中间就是0.5  ｜ 小于0.0或者大于1.0表示相应设置无效
     */
    public void setRecorderPosition(float x, float y) {
        // Bounds are inclusive: (1.0, 0.0) is applied, while (1.2, 0.5) is logged and ignored. The
        // position goes to every live dialog.
        if (x >= 0 && x <= 1.0 && y >= 0 && y <= 1.0) {
            if (mRecordDialog != null && !mRecordDialog.isFinishing()){
                this.mRecordDialog.setPosition(x,y);
            }
            if (mExpandDialog != null && !mExpandDialog.isFinishing()){
                this.mExpandDialog.setPosition(x,y);
            }
        } else {
            LogUtil.e(TAG, "out of range, x : " + x + ",y : " + y);
        }
    }

    /**
     * 获取弹窗在屏幕的当前位置
     * @return PointF  返回值：录制弹窗当前的位置：如果返回值为(-1.0f,-1.0f) 则表示当前没有显示中的弹窗
     */
    public PointF getRecorderCurPosition() {
        // The record dialog takes priority; the expand dialog's position is returned only when no
        // record dialog is live.
        if (mRecordDialog != null && !mRecordDialog.isFinishing()){
           return mRecordDialog.getCurCenterPositionPercent();
        }
        if (mExpandDialog != null && !mExpandDialog.isFinishing()){
           return mExpandDialog.getCurCenterPositionPercent();
        }

        return new PointF(-1.0f,-1.0f);
    }
}
