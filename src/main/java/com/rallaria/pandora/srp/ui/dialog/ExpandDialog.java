/*
 * Shows the expanded recording float panel: back, record, video-manager and UI-toggle buttons,
 * plus a progress wheel and a red-dot marker. onCreate builds the views from layout and id names
 * and applies saved settings for the red dot, position locking and scale. Updates from worker
 * threads go through sendMsg to a main-looper handler that drives the wheel and the red dot.
 * Pressing record registers an observer for record-status events 1002 and 1003, each of which
 * closes this panel and opens another dialog. onDestroy removes that observer.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ExpandDialog extends MovableClickFloatPanel implements android.view.View.OnClickListener {
    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;
    private String TAG = "PSR ExpandDialog";
    //progressbar
    private ProgressWheel mProgressWheel;
    //红点IconView
    private static boolean mIsRedDot = false;
    private ImageView mRedDot;
    //录制状态progressbar
    private ProgressBar mRecordStatusLoadProgress;
    //录制按钮
    private ImageView mBtn_record;
    private ImageView mBtn_ui_control;
    private TextView mText_ui_control;
    /**
     * Defaults to true and lives in the instance; onCreate reapplies it, which also reports it to
     * the UI controller.
     */
    private boolean mControlUI_Show_Status = true;
    private Context mContext;
    public ExpandDialog(Context context) {
        super(context);
        mContext = context;
    }


    /**
     * Bound to the main looper, so view updates posted from any thread run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_PROGRESS:
                    // msg.obj must hold an Integer, and 360 or more counts as complete: 180 shows
                    // the wheel at 180, while 360 hides it.
                    int progress = (int)msg.obj;
                    final int whole = 360;
                    LogUtil.i(TAG, "progress =" + progress);
                    if (mProgressWheel != null) {
                        if (progress >= whole){
                            mProgressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            mProgressWheel.setVisibility(View.VISIBLE);
                            mProgressWheel.setProgress(progress);
                        }
                    }
                    break;
                case WHAT_RED_DOT:
                    // msg.obj must hold a Boolean; the state is shown and then persisted.
                    boolean  redDot = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + redDot);
                    mIsRedDot = redDot;
                    if (mIsRedDot){
                        mRedDot.setVisibility(View.VISIBLE);
                    } else {
                        mRedDot.setVisibility(View.GONE);
                    }
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
                default:
                    break;
                
            }//switch end
        };
    };



    @Override
    protected void onCreate() {
        super.onCreate();
        final Context context = getContext();
        // Views are looked up by resource name through ResUtil, so the layout must define every id
        // named here; the record button, progress bar and red dot are dereferenced directly.
        setContentView(ResUtil.getLayoutId(context,"psr_layout_float_record_expand"));

        findViewById(ResUtil.getId(context, "ic_back")).setOnClickListener(this);
        mBtn_record = (ImageView) findViewById(ResUtil.getId(context, "btn_record"));
        mBtn_record.setOnClickListener(this);
        ImageView btn_viewManger = (ImageView) findViewById(ResUtil.getId(context, "btn_videomanager"));
        btn_viewManger.setOnClickListener(this);
        mRecordStatusLoadProgress = (ProgressBar) findViewById(ResUtil.getId(context, "record_loading_icon"));

        mProgressWheel = (ProgressWheel)findViewById(ResUtil.getId(context, "pb_progress"));
        
        //获取上次保存的红点状态
        mRedDot = (ImageView)findViewById(ResUtil.getId(context, "red_dot"));
        // Restores the persisted red-dot state before anything is posted to the handler.
        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
        if (mIsRedDot){
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.GONE);
        }
        mBtn_ui_control = (ImageView)findViewById(ResUtil.getId(context, "btn_ui_control"));
        if (mBtn_ui_control!=null)
            mBtn_ui_control.setOnClickListener(this);
        mText_ui_control = (TextView)findViewById(ResUtil.getId(context, "text_ui_control"));
        //隐藏加载状态，允许点击录制按钮
        setRecordStatusDialogLoading(false);

        //用户点击dialog外部后，是否finish
        setFinishOnTouchOutside(true);
        
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION,false))
            lockMove();

        setUIBtnControlVisibility(mControlUI_Show_Status);

        //按设置的缩放比例调整浮窗尺寸
        float SCALE_X=UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_X,1.0f);
        float SCALE_Y=UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_Y,1.0f);
        // Scaling applies when either factor differs from 1.0.
        if (SCALE_X!=1.0f||SCALE_Y!=1.0f){
            // The compound assignments truncate to int: a width of 300 with SCALE_X 1.5 becomes
            // 450, and a height of 101 with SCALE_Y 0.5 becomes 50. The children are then scaled
            // by the same factors through FloatPanelUtil, and the container is laid out again.
            RelativeLayout container= (RelativeLayout) findViewById(ResUtil.getId(context, "background"));
            ViewGroup.LayoutParams params= container.getLayoutParams();
            params.width *= SCALE_X;
            params.height *= SCALE_Y;
            container.setLayoutParams(params);
            FloatPanelUtil.scaleAllChildren(container,SCALE_X,SCALE_Y);
            container.requestLayout();
            container.invalidate();
        }
    }

    /**
     * Swaps the icon and label to offer the opposite action: while the UI is shown, the button
     * offers hiding it, and the reverse. The new state is stored and pushed to the UI controller
     * on every call, including the one from onCreate.
     */
    public void setUIBtnControlVisibility(boolean ControlUI_Show){

        if (ControlUI_Show){
            if (mBtn_ui_control!=null)
                mBtn_ui_control.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_hide_ui"));
            if (mText_ui_control!=null)
                mText_ui_control.setText(ResUtil.getString(mContext,"psr_title_float_window_hide_ui"));
        } else {
            if (mBtn_ui_control!=null)
                mBtn_ui_control.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_show_ui"));
            if (mText_ui_control!=null)
                mText_ui_control.setText(ResUtil.getString(mContext,"psr_title_float_window_show_ui"));
        }
        mControlUI_Show_Status = ControlUI_Show;
        SrpUIController.getInstance().setUIControlStatus(mControlUI_Show_Status);
    }

    public boolean getControlUIShowStatus() {
        return mControlUI_Show_Status;
    }

    public void show() {
        super.show();

    }


    /**
     * 设置录制状态加载中：加载时显示进度条并禁止点击录制按钮
     */
    public void setRecordStatusDialogLoading(boolean bool){
        // Relies on the views found in onCreate, so it must not be called before onCreate.
        int visibility=bool?View.VISIBLE:View.GONE;
        mRecordStatusLoadProgress.setVisibility(visibility);
        mBtn_record.setClickable(!bool);

    }

    @Override
    public void onClick(final View v) {
        // Every button except the UI-control one is disabled for 500 ms after a tap, so repeated
        // taps in that window are ignored, while the UI toggle reacts to each tap.
        int id = v.getId();
        if(id != ResUtil.getId(getContext(), "btn_ui_control")){
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }

        if(id == ResUtil.getId(getContext(), "ic_back")){
            finish();
            SrpUIController.getInstance().showRecordDialog(mContext,false);
        } else if(id == ResUtil.getId(getContext(), "btn_record")){
            // 监听录制状态
            EventCenter.addUIObserver(mRecordStateListener,"RecordStatus", 1002, 1003);
            
            // The observer is registered before recording starts, so status events raised during
            // the start call are already received. The saved activity-layer setting chooses
            // whether RecordControllerActivity or the record manager starts it, both with code 2.
            if (UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT,false)){
                RecordControllerActivity.recordHandler(2,mContext);
            }else{
                mRecordMgr.prepareRecordEnv(2);
            }
        } else if(id == ResUtil.getId(getContext(), "btn_videomanager")){
            mRecordMgr.dispatchResult(4, 0, "");
        } else if(id == ResUtil.getId(getContext(), "btn_ui_control")){

            // The new state is the inverse of the stored one. It is applied locally and then sent
            // as code 7, with "1" for shown and "0" for hidden.
            final boolean isControlUIShow = !getControlUIShowStatus();
            setUIBtnControlVisibility(isControlUIShow);

            mRecordMgr.dispatchResult(7,0, isControlUIShow?"1":"0");
        }

    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it never reaches the default handling; the panel closes only through
        // its own back button or the record-status events.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 只要按back键就消耗了
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 通过handler发消息，在子线程调用
     * @param what 0为进度，1为redDot
     * @param obj
     */
    public void sendMsg(int what, Object obj){
        // Any thread may call this because the message is handled on the main looper. A what of 0
        // expects an Integer and 1 a Boolean; other values are ignored.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }


    /**
     * 在非ui线程调用
     */
    public void updateRedDot(boolean redDot){
        // The static field is set at once, so readers see the new value before the handler runs;
        // the handler then sets it again, updates the view and persists it.
        mIsRedDot = redDot;
        sendMsg(WHAT_RED_DOT, mIsRedDot);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the red dot one last time and unregisters with the same source name and event
        // codes used when recording started, so no event reaches a destroyed panel.
        SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
        EventCenter.removeObserver(mRecordStateListener, new EventSource("RecordStatus"), 1002, 1003);
    }


    private Observer mRecordStateListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            // Null events are ignored. Both 1002 and 1003 close this panel: 1002 then opens the
            // recording dialog and 1003 the normal record dialog, while other codes do nothing.
            if (event == null) {
                return;
            }
            switch (event.what) {
                case 1002:
                    finish();
                    SrpUIController.getInstance().showRecordDialogForRecording(mContext);
                    break;
                case 1003:
                    finish();
                    SrpUIController.getInstance().showRecordDialog(mContext,false);
                    break;
            }
        }
    };
}
