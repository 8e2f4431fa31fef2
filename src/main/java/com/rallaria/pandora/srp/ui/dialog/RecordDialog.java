/*
 * Drives a floating record button through four statuses (INIT, RECORDING, ENCODING, PREVIEW) and
 * hands all drawing to a RecordDialogUI that it creates in its constructor. A status change sets
 * mStatus on the caller's thread and posts the drawing to the main thread. Progress, red-dot and
 * finish-notice updates go through a main-looper Handler. An observer is added on the
 * "RecordStatus" source at construction and removed in onDestroy. It answers event 1000 by moving
 * to preview and starting the finish notice, and event 1001 by going back to INIT.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecordDialog extends MovableClickFloatPanel {
    private String TAG = "PSR RecordDialog";

    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;
    private static final int WHAT_RECORD_FINISH = 2;
    private RecordDialogUI mRecordDialogUI;
    /**
     * Counts the WHAT_RECORD_FINISH ticks for which the status text has been kept visible.
     */
    private int mRecordFinishWarnCount = 0;
    /**
     * When true, onStart reports the show through mRecordMgr.
     */
    private boolean mIsFirstShow = false;

    /**
     * Static, so every RecordDialog instance shares one red-dot state.
     */
    private static boolean mIsRedDot = false;
    private Status mStatus = Status.INIT;
    private Status mPreviousStatus = Status.INIT;

    /**
     * Bound to the main looper, so each case touches views on the UI thread whichever thread
     * called sendMsg. msg.obj is cast and unboxed, so WHAT_PROGRESS needs an Integer and
     * WHAT_RED_DOT a Boolean; a null obj would throw.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    mRecordDialogUI.updateProgressWheel(progress);
                    break;
                case WHAT_RED_DOT:
                    boolean isShow = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + isShow);
                    mIsRedDot = isShow;
                    mRecordDialogUI.updateRedDot(mIsRedDot);
                    // Persisting the value lets updateStatus(INIT) read it back and redraw the dot
                    // after a recording.
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
                // Re-posts itself every 1000 ms and keeps the status view visible for three ticks,
                // then hides it. The counter is reset when the view is hidden, so later finish
                // events show it again.
                case WHAT_RECORD_FINISH:
                    if (mRecordDialogUI.getStatusView() == null) {
                        return;
                    }
                    if (mRecordFinishWarnCount >= 3) {
                        mRecordFinishWarnCount = 0;
                        mRecordDialogUI.updateInitRecordStatusView(false);
                        return;
                    }
                    if (mRecordDialogUI.getStatusView().getVisibility() != View.VISIBLE) {
                        mRecordDialogUI.updateInitRecordStatusView(true);
                    }
                    mRecordFinishWarnCount++;
                    mainHandler.sendEmptyMessageDelayed(WHAT_RECORD_FINISH, 1000);
                    break;
            }
        }
    };

    public enum Status {
        INIT,       // default
        RECORDING,  // recording
        ENCODING,   // encoding
        PREVIEW     // preview
    }

    private Observer mRecordStatusListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            if (event == null) return;
            if (event.what == 1000) {
                // The UI stores a null path and then calls updateStatus(PREVIEW). So the automatic
                // preview click that follows passes null to onPreviewBtnClick.
                startPreview(null);
                sendMsg(WHAT_RECORD_FINISH, null);
            } else if (event.what == 1001) {
                initRecord();
            }
        }
    };

    private void sendMsg(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mainHandler.sendMessage(msg);
    }

    /**
     * True means the observer is not registered. It starts true so the constructor's first
     * registerAllListener goes through. The two methods flip it, so repeated calls neither add the
     * observer twice nor remove it twice.
     */
    private boolean isRemove = true;

    private void removeAllListener() {
        if (isRemove) {
            return;
        }
        isRemove = true;
        EventCenter.removeObserver(mRecordStatusListener, new EventSource("RecordStatus"), 1000, 1001);
    }

    private void registerAllListener() {
        if (!isRemove) {
            return;
        }
        isRemove = false;
        EventCenter.addUIObserver(mRecordStatusListener, "RecordStatus", 1000, 1001);
    }

    public RecordDialog(Context context, RecordDialogUI.RecordStatusDialogListener listener) {
        super(context);
        mRecordDialogUI = new RecordDialogUI(this, context, listener);
        registerAllListener();
    }

    /**
     * Two calls with true in a row clear the flag instead of keeping it. From false, true gives
     * true; a second true gives false; a following false also gives false.
     */
    public void setShowType(boolean isFirst) {
        if (isFirst && mIsFirstShow) {
            mIsFirstShow = false;
        } else {
            mIsFirstShow = isFirst;
        }
    }

    public void initRecord() {
        updateStatus(Status.INIT);
    }

    public void startRecord() {
        updateStatus(Status.RECORDING);
    }

    public void startEncoding() {
        updateStatus(Status.ENCODING);
    }

    /**
     * Goes through the UI so the path is saved before the status becomes PREVIEW.
     */
    public void startPreview(String filePath) {
        mRecordDialogUI.startPreview(filePath);
    }

    public void updateWarningStatus(final String warnContent, final int longTime) {
        // Posted to the main thread because the UI swaps the start icon's image and replaces its
        // warning clock.
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mRecordDialogUI.updateWarningStatus(warnContent, longTime);
            }
        });
    }

    /**
     * Runs on the caller's thread and only shifts the UI's recording start time; nothing is
     * redrawn here.
     */
    public void updatePauseStatus() {
        mRecordDialogUI.updatePauseStatus();
    }

    public void updateResumeStatus() {
        mRecordDialogUI.updateResumeStatus();
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * mStatus is set at once so getStatus is current right away. The runnable draws the status
     * passed to this call, so quick successive calls draw each status in order.
     */
    public void updateStatus(final Status status) {
        mStatus = status;

        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (status != Status.INIT) {
                    mRecordDialogUI.setStartRecordView();
                } else {
                    mRecordDialogUI.setInitRecordView();
                }
                switch (status) {
                    case INIT:
                        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
                        mRecordDialogUI.updateRedDot(mIsRedDot);
                        break;
                    case RECORDING:
                        mRecordDialogUI.updateRecordingStatus();
                        break;
                    case PREVIEW:
                        mRecordDialogUI.updatePreviewStatus();
                        break;
                    case ENCODING:
                        Log.i(TAG, "mPreStatus:" + mPreviousStatus);
                        // ENCODING is drawn only straight after RECORDING. Returning here also
                        // skips the mPreviousStatus update below.
                        if (mPreviousStatus != Status.RECORDING) {
                            return;
                        }
                        mRecordDialogUI.updateEncodingStatus();
                        break;
                }
                mPreviousStatus = status;
            }
        });
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        setContentView(ResUtil.getLayoutId(getContext(),"psr_layout_float_record"));
        // The default manual-recorder position is used only when the stored icon position has -1
        // in a coordinate; otherwise the stored point wins.
        mRecordDialogUI.initPosition(DefaultSettings.getInstance().getDefaultManualRecorderPosition(), getRecordIconPositionByPreF());
        // A saved lock setting stops the panel from being dragged.
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockMove();
        }

        // Must come after setContentView, because the UI looks up its views inside the container
        // created from that layout.
        mRecordDialogUI.onViewCreated(getViewContainer());
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reports only while the first-show flag set by setShowType is on and a record manager is
        // present.
        if (mIsFirstShow && mRecordMgr != null) {
            mRecordMgr.dispatchResult(1, 1005, "float record dialog showed");
        }
    }

    public void updateRedDot(boolean redDot) {
        // The shared field is set at once so readers see it before the handler runs. The handler
        // then sets it again, draws the dot and saves it.
        mIsRedDot = redDot;
        sendMsg(WHAT_RED_DOT, redDot);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so the key never reaches the panel's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The UI's warning clock is cancelled before the event observer is detached.
        mRecordDialogUI.onDestroy();
        removeAllListener();
    }
}
