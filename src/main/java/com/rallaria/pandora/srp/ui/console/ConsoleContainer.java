/*
 * Provides a full-screen overlay holding a draggable debug console that switches log level and
 * video quality, opens or closes the recorder float window, requests storage and microphone
 * permissions, and asks the UI controller to close it. The constructor inflates the layout and
 * wires every control. It then toggles size once, so the panel starts collapsed into a small round
 * button. show() attaches the overlay to a window manager, and finish() detaches it through that
 * same manager. Touches that begin outside the panel are forwarded to the game activity, so the
 * game stays usable beneath the overlay.
 */
package com.rallaria.pandora.srp.ui.console;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallaria.pandora.srp.R;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.SRCommon;

public class ConsoleContainer extends FrameLayout {

    private FrameLayout rootView;
    private ScrollView scrollContainer;
    private LinearLayout consoleTitle;
    private TextView toggleButton;

    /**
     * Panel margins and raw finger position captured on ACTION_DOWN; each ACTION_MOVE offsets the
     * margins by the finger's travel from this anchor.
     */
    private float initialX, initialY;
    private float initialTouchX, initialTouchY;
    /**
     * Set by show() and reused by finish(), so the overlay is removed from the same manager it was
     * added to. It stays null when show() was never called or found no manager, and then finish()
     * does nothing.
     */
    private WindowManager mWindowManager = null;

    /**
     * Starts true so that the toggle at the end of the constructor collapses the panel; after each
     * toggle it names the state the next toggle will leave.
     */
    private boolean isExpanded = true;
    /**
     * Decided once per gesture on ACTION_DOWN and kept for the events that follow, so a whole
     * gesture goes to a single target.
     */
    private boolean forwardingTouch = false;

    public ConsoleContainer(Context context) {
        super(context);
        // 加载布局
        View view = LayoutInflater.from(context).inflate(R.layout.psr_layout_console, this);

        view.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SrpUIController.getInstance().dismissConsole();
            }
        });
        // 设置布局大小，根据内容自适应
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT; // 左上角对齐
        view.setLayoutParams(params);

        // Must run after inflation because the helpers look up the inflated radio groups and
        // buttons; each helper skips any control the layout does not contain.
        addAllClick(this);
        
        rootView = view.findViewById(R.id.console_root);
        scrollContainer = view.findViewById(R.id.scroll_container);
        toggleButton = view.findViewById(R.id.btn_toggle);
        consoleTitle = view.findViewById(R.id.console_title);
        TextView scaleButton = view.findViewById(R.id.btn_scale);

        // 按钮点击监听器
        scaleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConsoleSize();
            }
        });
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConsoleSize();
            }
        });

        // 拖动控制台
        rootView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel moves by its margins inside this full-screen FrameLayout. For example,
                // a panel at leftMargin 40 and topMargin 30 dragged 25 px right and 10 px up gets
                // leftMargin 65 and topMargin 20, with fractions truncated by the int cast.
                // ACTION_DOWN returns true so the following moves keep arriving here; other
                // actions return false.
                LayoutParams params = (LayoutParams) rootView.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.leftMargin;
                        initialY = params.topMargin;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - initialTouchX;
                        float deltaY = event.getRawY() - initialTouchY;
                        float tempX = initialX + deltaX;
                        float tempY = initialY + deltaY;
                        params.leftMargin = (int) tempX;
                        params.topMargin = (int) tempY;
                        rootView.setLayoutParams(params);
                        return true;
                }
                return false;
            }
        });
        // Runs while isExpanded is still true, so the console first appears collapsed and expands
        // on the first tap of the toggle button.
        toggleConsoleSize();
    }

    public void show(Context ctx){

        // Covers the whole window so the drag margins can range over the screen, while
        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        // The game activity's window manager is preferred. The service from ctx is used only when
        // no activity or manager is available, and if neither exists the overlay is not added.
        Activity activity = SRCommon.getGameActivity();
        mWindowManager = activity != null ? activity.getWindowManager() : null;
        if (mWindowManager == null)
            mWindowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        if (mWindowManager!=null)
            mWindowManager.addView(this,params);
    }

    /**
     * Must follow a show() that found a manager; it removes the view from the manager saved there.
     */
    public void finish() {
        if (mWindowManager != null) {
            mWindowManager.removeView(this);
        }
    }

    /**
     * Gestures that start outside the panel are handed to the game activity underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Activity activity = SRCommon.getGameActivity();
        // Only ACTION_DOWN recomputes the choice, comparing raw screen coordinates with the
        // panel's on-screen bounds; later events of the gesture reuse it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            forwardingTouch = activity != null && !isPointInsideView(ev.getRawX(), ev.getRawY(), rootView);
        // The activity is fetched again on every event; if it is gone mid-gesture, the rest of the
        // gesture is handled by this overlay instead.
        if (forwardingTouch && activity != null)
            return activity.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private void addAllClick(View rootView){
        addLogClick();
        addQualityClick();
        addFloatWindowClick();
        addPermissionClick();
    }

    private void addLogClick(){
        
        RadioGroup radioGroup = findViewById(R.id.log_level_radio_group);
        if (radioGroup!=null)
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Radio buttons map to logger levels 0 to 5 in the order off, error, warning,
                    // info, debug, all; an unmatched id changes nothing.
                    if (checkedId == R.id.log_level_off) {
                        ScreenRecordAssistant.setLoggerLevel(0);
                    } else if (checkedId == R.id.log_level_error) {
                        ScreenRecordAssistant.setLoggerLevel(1);
                    } else if (checkedId == R.id.log_level_warning) {
                        ScreenRecordAssistant.setLoggerLevel(2);
                    } else if (checkedId == R.id.log_level_info) {
                        ScreenRecordAssistant.setLoggerLevel(3);
                    } else if (checkedId == R.id.log_level_debug) {
                        ScreenRecordAssistant.setLoggerLevel(4);
                    } else if (checkedId == R.id.log_level_all) {
                        ScreenRecordAssistant.setLoggerLevel(5);
                    }
                }
            });
    }
    
    private void addQualityClick(){
        RadioGroup radioGroup = findViewById(R.id.quality_radio_group);
        if (radioGroup!=null)
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Low, medium and high map to quality values 1, 2 and 3; no value is sent for
                    // any other id.
                    if (checkedId == R.id.quality_low) {
                        ScreenRecordAssistant.setVideoQuality(1);
                    } else if (checkedId == R.id.quality_medium) {
                        ScreenRecordAssistant.setVideoQuality(2);
                    } else if (checkedId == R.id.quality_high) {
                        ScreenRecordAssistant.setVideoQuality(3);
                    }
                }
            });
    }
    
    private void addFloatWindowClick(){
        Button btnOpenFloatWindow = findViewById(R.id.btn_open_float_window);
        Button btnCloseFloatWindow = findViewById(R.id.btn_close_float_window);
        if (btnOpenFloatWindow!=null)
            btnOpenFloatWindow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
                }
            });
        if (btnCloseFloatWindow!=null)
            btnCloseFloatWindow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.closeRecorderDialog();
                }
            });
    }
    
    private void addPermissionClick(){
        Button btn_request_album_permission = findViewById(R.id.btn_request_album_permission);
        Button btn_request_microphone_permission = findViewById(R.id.btn_request_microphone_permission);

        if (btn_request_album_permission!=null)
            btn_request_album_permission.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each permission button passes its own request code, 1000 for storage and
                    // 1001 for microphone, together with the permission name.
                    ScreenRecordAssistant.requestSDKPermission(1000,"WRITE_EXTERNAL_STORAGE");
                }
            });
        if (btn_request_microphone_permission!=null)
            btn_request_microphone_permission.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenRecordAssistant.requestSDKPermission(1001,"RECORD_AUDIO");
                }
            });
    }

    private void toggleConsoleSize() {

        // Builds a fresh background drawable on each call and applies it, together with the new
        // size, to the root panel.
        LayoutParams params = (LayoutParams) rootView.getLayoutParams();
        GradientDrawable backgroundDrawable = new GradientDrawable();

        if (isExpanded) {
            // 折叠控制台
            params.height = 100; // 设置折叠后的高度
            params.width = 100; // 设置折叠后的宽度

            consoleTitle.setVisibility(View.GONE);
            scrollContainer.setVisibility(View.GONE); // 隐藏内容区域
            toggleButton.setVisibility(View.VISIBLE); // 显示展开按钮

            backgroundDrawable.setCornerRadius(50);
            backgroundDrawable.setAlpha(255);
            backgroundDrawable.setColor(Color.WHITE);


        } else {
            // Expanded look: the panel wraps its content with the title and scroll area visible,
            // on a silver background at alpha 150 of 255; the last setCornerRadius call leaves a
            // radius of 6.
            params.width = LayoutParams.WRAP_CONTENT; // 宽度自适应
            params.height = LayoutParams.WRAP_CONTENT;
            consoleTitle.setVisibility(View.VISIBLE);
            scrollContainer.setVisibility(View.VISIBLE); // 显示内容区域
            toggleButton.setVisibility(View.GONE); // 隐藏展开按钮
            backgroundDrawable.setCornerRadius(0);
            backgroundDrawable.setColor(0xFFC0C0C0);
            backgroundDrawable.setAlpha(150);
            backgroundDrawable.setCornerRadius(6);
        }
        // 应用背景
        rootView.setBackground(backgroundDrawable);
        rootView.setLayoutParams(params);
        // Flipped last so that, inside the method, isExpanded still names the state being left.
        isExpanded = !isExpanded; // 切换状态
    }
    /**
     * Uses strict comparisons, so a touch exactly on the panel's left or top edge counts as
     * outside. For a panel at (100, 200) sized 300x400, x must lie strictly between 100 and 400
     * and y strictly between 200 and 600.
     */
    private boolean isPointInsideView(float x, float y, View view) {
        int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        int viewX = locations[0];
        int viewY = locations[1];

        return x > viewX && x < viewX + view.getWidth() && y > viewY && y < viewY + view.getHeight();
    }

}
