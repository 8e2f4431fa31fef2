/*
 * Owns the views of the floating record button and draws each recording state on them. It also
 * turns a tap on the button into the action for the current status. RecordDialog calls
 * onViewCreated once its layout exists. It then calls setInitRecordView or setStartRecordView,
 * followed by the update method for that status; clicks read the status back through
 * RecordDialog.getStatus. While recording, a one-second SimpleClock writes the elapsed time, or a
 * warning text, into the status TextView. A second clock decides on which ticks the warning is
 * shown. Pause and resume move mStartTime so paused time is left out of the shown duration.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.DateUtil;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.clock.Clock;
import com.rallaria.pandora.srp.util.clock.OnClockListener;
import com.rallaria.pandora.srp.util.clock.SimpleClock;

public class RecordDialogUI implements View.OnClickListener {
    private String TAG = "PSR RecordDialogUI";
    private Context mContext;
    private RecordDialog mFloatPanel;

    private volatile boolean mIsWarn = false;// maybe more thread operate it, so must set it 'volatile'
    /**
     * Number of ticks the warning clock has run since the last updateWarningStatus; it sets which
     * ticks show the warning.
     */
    private int mWarnTimeCount = 0;
    public long mStartTime;                 //start recording time
    /**
     * Written only on recording-clock ticks that show the duration, so getRecordInterval gives the
     * value at the last such tick and stays 0 before the first one.
     */
    private long mInterval = 0;             //kind of real time recording duration
    private long mLastClickTime = -1;

    private String mFilePath;
    private String mWarnMessage;

    private RoundProgressView mRoundProgressView;
    private ProgressWheel mProgressWheel;
    private RelativeLayout mRecordLayout;
    private ImageView mStartIcon;
    private ImageView mRedDotIcon;
    private ObjectAnimator mAlphaAnimator;
    private TextView mTxtStatus;

    private SimpleClock mClock;
    private SimpleClock mWarnClock;

    private boolean mIsInit = false;
    private RecordStatusDialogListener mListener;

    private static final int DEFAULT_MIN_DURATION = 2000;
    private int mMinDuration = 0;

    public interface RecordStatusDialogListener {

        /**
         * stop record dialog stop button clicked
         */
        void onStopRecordBtnClick();

        /**
         * preview button clicked
         * @param path  preview video path
         */
        void onPreviewBtnClick(String path);
    }

    public RecordDialogUI(RecordDialog floatPanel, Context context,
                             RecordDialogUI.RecordStatusDialogListener listener) {
        this.mContext = context;
        this.mFloatPanel = floatPanel;
        this.mListener = listener;
        // Reads the minimum duration from the default settings, with 2000 as the fallback.
        this.mMinDuration = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    public void onViewCreated(View mParent) {
        initView(mParent);
    }

    private void initView(View view) {
        mRecordLayout = (RelativeLayout) view.findViewById(ResUtil.getId(mContext,"record_layout"));
        mRecordLayout.setOnClickListener(this);
        mProgressWheel = (ProgressWheel) view.findViewById(ResUtil.getId(mContext,"pb_progress"));
        mStartIcon = (ImageView) view.findViewById(ResUtil.getId(mContext,"img_record_start"));
        mRedDotIcon = (ImageView) view.findViewById(ResUtil.getId(mContext,"red_dot"));
        mRoundProgressView = (RoundProgressView) view.findViewById(ResUtil.getId(mContext,"record_encoding_progress_bar"));
        mTxtStatus = (TextView) view.findViewById(ResUtil.getId(mContext,"txt_status"));
        // Set before the scaling step, so the views count as ready even when scaling returns
        // early.
        mIsInit = true;

        // set param
        float SCALE_X = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_X, 1.0f);
        float SCALE_Y = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, 1.0f);
        // Scaling is applied when either factor differs from 1.0.
        if (SCALE_X == 1.0F && SCALE_Y == 1.0F) {
            return;
        }
        ViewGroup.LayoutParams params = mRecordLayout.getLayoutParams();
        // Each compound assignment casts the float product back to int and drops the fraction. A
        // width of 101 with scale 0.5 becomes 50; a width of 100 with scale 1.25 becomes 125.
        params.width *= SCALE_X;
        params.height *= SCALE_Y;
        mRecordLayout.setLayoutParams(params);
        FloatPanelUtil.scaleAllChildren(mRecordLayout, SCALE_X, SCALE_Y);
        mRecordLayout.requestLayout();
        mRecordLayout.invalidate();
    }

    public TextView getStatusView() {
        return mTxtStatus;
    }

    /**
     * Lets setStartRecordView set up the recording look once. setInitRecordView clears it so the
     * next recording sets the look up again.
     */
    private boolean isStartRecordView = false;

    public void setInitRecordView() {
        if (!mIsInit) {
            return;
        }
        isStartRecordView = false;
        mRecordLayout.setBackgroundResource(android.R.color.transparent);
        mProgressWheel.setVisibility(View.VISIBLE);
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext,"psr_ic_record_front"));
        mStartIcon.setVisibility(View.VISIBLE);
        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);

        setRecordStatusViewRedDot(false);
        // The hidden text is reset to the finish notice. The WHAT_RECORD_FINISH loop in
        // RecordDialog only toggles visibility, so this is the text it shows.
        mTxtStatus.setText(ResUtil.getString(mContext,"psr_record_warn_finish")); //reset recording info text view
        mTxtStatus.setVisibility(View.GONE);
        stopAnimation();
    }

    public void setStartRecordView() {
        if (isStartRecordView) {
            return;
        }
        isStartRecordView = true;
        mRecordLayout.setBackgroundResource(ResUtil.getDrawableId(mContext, "psr_recording_background"));
        mProgressWheel.setVisibility(View.GONE);
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext,"psr_ic_recording"));
        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);
        setRecordStatusViewRedDot(true);
        mTxtStatus.setText("");
        mTxtStatus.setVisibility(View.VISIBLE);
    }

    private void setRecordStatusViewRedDot(boolean redDot) {
        int drawId = 0;
        if (redDot) {
            drawId = ResUtil.getDrawableId(mContext, "psr_reddot_bg");
        }
        // A drawable id of 0 clears the left drawable, which hides the red dot beside the text.
        mTxtStatus.setCompoundDrawablesWithIntrinsicBounds(drawId, 0, 0, 0);
    }

    public void updateProgressWheel(int ringAngle) {
        if (mProgressWheel != null) {
            // The value is read as degrees, and a full circle hides the wheel. 360 hides it; 359
            // keeps it visible with progress 359.
            if (ringAngle >= 360) {
                mProgressWheel.setVisibility(View.GONE);
            } else {
                mProgressWheel.setVisibility(View.VISIBLE);
                mProgressWheel.setProgress(ringAngle);
            }
        }
    }

    public void updateRedDot(boolean isRedDot) {
        if (mRedDotIcon != null) {
            mRedDotIcon.setVisibility(isRedDot ? View.VISIBLE : View.GONE);
        }
    }

    public void updateInitRecordStatusView(boolean visible) {
        if (mTxtStatus != null) {
            mTxtStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateStartRecordStatusView(String txt, boolean redDot) {
        // Visibility is set even for empty text, but the text and its red dot change only when the
        // text is non-empty.
        updateInitRecordStatusView(true);
        if (TextUtils.isEmpty(txt)){
            return;
        }

        mTxtStatus.setText(txt);
        setRecordStatusViewRedDot(redDot);
    }

    public void updateRecordingStatus() {
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        // The old clock is cancelled first so repeated RECORDING calls never leave two clocks
        // writing the text. mStartTime is reset on every call, so re-entering RECORDING restarts
        // the shown duration at zero.
        stopTimer();
        mStartTime = System.currentTimeMillis();
        mClock = SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock clock) {
                // Clock ticks need not arrive on the main thread. The status is therefore checked
                // here and again inside the posted runnable, since it can change in between.
                if (mFloatPanel.getStatus() != RecordDialog.Status.RECORDING) {
                    return false;
                }
                // The duration branch runs only when no warning is shown, so mInterval freezes
                // during warning ticks. For example, 65,300 ms since mStartTime gives mInterval
                // 65300, and 65 seconds go to DateUtil.
                String txt = mIsWarn && mWarnMessage != null ? mWarnMessage : DateUtil.getVideoRecordDuration((int) ((mInterval = System.currentTimeMillis() - mStartTime) / 1000));

                final String s = txt;
                SRCommon.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mFloatPanel.getStatus() == RecordDialog.Status.RECORDING) {
                            updateStartRecordStatusView(s, true);
                        }
                    }
                });
                return true;
            }
        });
        startAnimation();
    }

    private void startAnimation() {
        stopAnimation();
        // The icon fades from 1 to 0.2 over 1200 ms and back in reverse without end, so one full
        // pulse takes 2400 ms. Any earlier animator is stopped first, so only one runs at a time.
        mAlphaAnimator = ObjectAnimator.ofFloat(mStartIcon, "alpha", 1f, 0.2f);
        mAlphaAnimator.setDuration(1200L);
        mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAlphaAnimator.start();
    }

    private void stopAnimation() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.setRepeatCount(0);
            mAlphaAnimator.cancel();
            mAlphaAnimator.end();
            // Alpha is put back to fully opaque, whatever value the animation stopped on.
            mStartIcon.setAlpha(1f);
        }
    }

    public void updatePreviewStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        // After 100 ms this simulates a tap on the button. If the status is still PREVIEW then,
        // the listener gets onPreviewBtnClick with the saved path. The tap also disables the
        // button for 500 ms.
        SRCommon.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onClick(mRecordLayout);
            }
        }, 100);

    }

    public void updateEncodingStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        // While encoding, the icon is hidden and the status text shows the encoding tip without
        // the red dot.
        mStartIcon.setVisibility(View.GONE);
        updateStartRecordStatusView(ResUtil.getString(mContext, "psr_encoding_tips"), false);
    }

    public void startPreview(String path) {
        mFilePath = path;
        mFloatPanel.updateStatus(RecordDialog.Status.PREVIEW);
    }

    public void updateWarningStatus(String warn, final int lengthShort) {
        mWarnMessage = warn;
        mWarnTimeCount = 0;
        // Setting the flag at once means the next recording tick already shows the message. The
        // old warning clock is cancelled so that only one clock toggles the flag.
        mIsWarn = true;
        if (mWarnClock != null && !mWarnClock.isCanceled()) {
            mWarnClock.cancel();
        }
        // The warning icon is replaced only when setStartRecordView or setInitRecordView sets a
        // new image.
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_recording_no_enough"));
        mWarnClock = SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock clock) {
                // lengthShort must be non-zero, since % by 0 throws. With 3, counts 0, 1, 2, 3, 4
                // give true, false, false, true, false, so the message appears on one tick in
                // three.
                mIsWarn = mWarnTimeCount % lengthShort == 0 ? true : false;
                mWarnTimeCount++;
                return true;
            }
        });
    }

    private long mPauseTimePoint = -1;

    public void updatePauseStatus() {
        // Only the first pause is stored, so a second pause call cannot push the pause start
        // later.
        if (mPauseTimePoint == -1) {// avoid multi call
            mPauseTimePoint = System.currentTimeMillis();
        }
    }

    public void updateResumeStatus() {
        if (mPauseTimePoint != -1) {// dismiss mistake multi call
            // With start at 10,000, pause at 15,000 and resume at 18,000, start becomes 13,000. At
            // 20,000 the shown time is then 7 s rather than 10 s.
            mStartTime = mStartTime + (System.currentTimeMillis() - mPauseTimePoint);
            mPauseTimePoint = -1;//reset
        }
    }

    public long getRecordInterval() {
        return mInterval;
    }

    private void stopTimer() {
        if (mClock != null) {
            SimpleClock.cancel(mClock);
        }
    }

    protected void initPosition(PointF minimizePosition, Point backupPosition) {
        float x = minimizePosition.x;
        float y = minimizePosition.y;
        WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams l = mFloatPanel.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // A stored position is used whenever both its coordinates differ from -1, and the minimize
        // position is then ignored.
        if (backupPosition.x != -1 && backupPosition.y != -1) {
            if (backupPosition.equals(0, 0)) {
                l.x = 0;
                l.y = 0;
            } else {
                l.x = backupPosition.x;
                l.y = backupPosition.y;
            }
            return;
        }
        // Each coordinate is read one of three ways: a negative value pins it to the left or
        // bottom edge, 0 to 1 is a screen fraction marking the panel's centre, and above 1 is a
        // pixel offset. With a width of 1080, x = 0.5 and a measured width of 200, l.x = 540 - 100
        // = 440.
        if (x < 0) {
            l.x = 0;
        } else if (x <= 1) {
            l.x = (int) (metrics.widthPixels * x - mFloatPanel.getViewContainer().getMeasuredWidth() / 2);
            if (l.x < 0) {
                l.x = 0;
            }
        } else {
            l.x = (int) x;
        }

        if (y < 0) {
            // A negative y puts the panel flush with the bottom: screen height minus the
            // container's measured height.
            l.y = metrics.heightPixels - mFloatPanel.getViewContainer().getMeasuredHeight();
        } else if (y <= 1) {
            l.y = (int) (metrics.heightPixels * y - mFloatPanel.getViewContainer().getMeasuredHeight() / 2);
            if (l.y < 0) {
                l.y = 0;
            }
        } else {
            l.y = (int) y;
        }
    }

    @Override
    public void onClick(final View v) {
        // Disabling the view for 500 ms drops repeated taps and guards against a double stop or
        // double preview.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);

        int recordLayoutId = ResUtil.getId(mContext,"record_layout");

        if (v.getId() == recordLayoutId) {
            // ENCODING has no case, so a tap while encoding only disables the button briefly.
            switch (mFloatPanel.getStatus()) {
                case INIT:
                    SrpUIController.getInstance().dismissRecordDialog();
                    SrpUIController.getInstance().showExpandDialog(mContext);
                    break;
                case RECORDING:
                    // The clock and pulse stop before the listener is told; the status stays
                    // RECORDING until something calls updateStatus.
                    SimpleClock.cancel(mClock);
                    stopAnimation();
                    if (mListener != null) {
                        mListener.onStopRecordBtnClick();
                    }
                    break;
                case PREVIEW:
                    if (mListener != null) {
                        mListener.onPreviewBtnClick(mFilePath);
                    }
                    break;
            }
        }
    }

    public void onDestroy() {
        // Only the warning clock is cancelled here; the recording clock is stopped by stopTimer or
        // by a tap during recording.
        if (mWarnClock != null) {
            mWarnClock.cancel();
        }
    }

}
